/*
 * Posts to /category without a session and rebuilds categoryArrayList from the reply's data array
 * before listeners are told.
 */
package com.braneza.ecmobile.model;

import android.content.Context;

import com.braneza.BeeFramework.model.BaseModel;
import com.braneza.ecmobile.protocol.CATEGORY;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Loads the goods categories. */
public class AdvanceSearchModel extends BaseModel {

	public ArrayList<CATEGORY> categoryArrayList = new ArrayList<CATEGORY>();

	public AdvanceSearchModel(Context context) {
		super(context);
	}

	public void getCategory() {
		post("/category", new HashMap<String, Object>(), null, false, new Reply() {
			@Override
			public void read(JSONObject jo) throws JSONException {
				JSONArray data = jo.optJSONArray("data");
				// Cleared before filling, so a reload replaces the old list rather than appending
				// to it.
				categoryArrayList.clear();
				// A reply without a data array leaves the list empty.
				for (int i = 0; data != null && i < data.length(); i++) {
					CATEGORY category = new CATEGORY();
					category.fromJson(data.getJSONObject(i));
					categoryArrayList.add(category);
				}
			}
		});
	}
}

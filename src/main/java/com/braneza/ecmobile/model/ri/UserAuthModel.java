/*
 * Fetches, submits and deletes the signed-in user's verification record, with every request sent
 * with the session. Only the fetch reads anything into the model; the other two just notify
 * listeners on success.
 */
package com.braneza.ecmobile.model.ri;

import android.content.Context;

import com.braneza.BeeFramework.model.BaseModel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The signed-in user's employee verification record. */
public class UserAuthModel extends BaseModel {

	/** The user's record, or an empty object when there is none. */
	public JSONObject userAuthInfo = new JSONObject();

	public UserAuthModel(Context context) {
		super(context);
	}

	public void getAuthByUserId() {
		post("/authentic/getAuthByUserId", new HashMap<String, Object>(), null, true, new Reply() {
			@Override
			public void read(JSONObject jo) throws JSONException {
				UserAuthResponse response = new UserAuthResponse();
				response.fromJson(jo);
				// A reply with null data still resets the record to an empty object, so readers
				// never get null.
				userAuthInfo = response.data != null ? response.data : new JSONObject();
			}
		});
	}

	/** Submits the record for review; an empty srcPath keeps the photo already stored. */
	public void addAuth(String area, String empNo, String empName, String srcPath) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("area", area);
		params.put("empNo", empNo);
		params.put("empName", empName);
		Map<String, Object> files = new HashMap<String, Object>();
		// Example: null or "" adds no file and posts only area, empNo and empName.
		if (srcPath != null && srcPath.length() > 0) {
			files.put("authimg", new File(srcPath));
		}
		post("/authentic/addAuthAndroid", params, files, true, null);
	}

	public void deleteAuthByAuthId(int authid) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("authid", authid);
		// No reply reader; listeners learn of success only through OnMessageResponse.
		post("/authentic/deleteAuth", params, null, true, null);
	}
}

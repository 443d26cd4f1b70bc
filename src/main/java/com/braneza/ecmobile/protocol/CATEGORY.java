/*
 * Holds a category's id and name read from JSON, where missing keys read as "".
 */
package com.braneza.ecmobile.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/** A goods category. */
public class CATEGORY {
	public String id;
	public String name;

	public void fromJson(JSONObject jsonObject) throws JSONException {
		// A null object leaves both fields as they were.
		if (jsonObject != null) {
			id = jsonObject.optString("id");
			name = jsonObject.optString("name");
		}
	}
}

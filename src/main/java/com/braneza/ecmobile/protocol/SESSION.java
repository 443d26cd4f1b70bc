package com.braneza.ecmobile.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/** The signed-in user's session, sent with the requests made for that user. */
public class SESSION {
	public String uid;
	public String sid;

	public void fromJson(JSONObject jsonObject) throws JSONException {
		if (jsonObject != null) {
			uid = jsonObject.optString("uid");
			sid = jsonObject.optString("sid");
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("uid", uid);
		localItemObject.put("sid", sid);
		return localItemObject;
	}
}

/*
 * A response envelope holding a parsed STATUS and the reply's "data" object, with a toJson that
 * writes back only the parts that are set.
 */
package com.braneza.ecmobile.model.ri;

import com.external.activeandroid.Model;
import com.braneza.ecmobile.protocol.STATUS;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseComm extends Model{
	
	public STATUS status;
	public JSONObject data;
	
	

	public void fromJson(JSONObject jsonObject) throws JSONException {
		if (jsonObject != null) {
			
			STATUS status = new STATUS();
			// A missing "status" passes null into STATUS.fromJson.
			status.fromJson(jsonObject.optJSONObject("status"));
			this.status = status;
			
			// This throws when "data" is missing or not an object. Status has already been
			// assigned by then, so it stays set after the exception.
			this.data = jsonObject.getJSONObject("data");
		
		}
	}

	public JSONObject toJson() throws JSONException {

		JSONObject localItemObject = new JSONObject();// outer most
														// {}

		if (this.status != null) {
			localItemObject.put("status", this.status.toJson());
		}

		if (this.data != null) {
			localItemObject.put("data", this.data);
		}

		return localItemObject;

	}

	
}

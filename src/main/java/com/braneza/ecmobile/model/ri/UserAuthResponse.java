/*
 * A response envelope like ResponseComm, except that "data" arrives as an array and only its first
 * element is kept. toJson writes that element back as a single object, not an array.
 */
package com.braneza.ecmobile.model.ri;

import com.external.activeandroid.Model;
import com.braneza.ecmobile.protocol.STATUS;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAuthResponse extends Model{
	
	public STATUS status;
	public JSONObject data;
	
	

	public void fromJson(JSONObject jsonObject) throws JSONException {
		if (jsonObject != null) {
			
			STATUS status = new STATUS();
			status.fromJson(jsonObject.optJSONObject("status"));
			this.status = status;
			
			JSONArray subItemArray = jsonObject.optJSONArray("data");
			// JSONArray.isNull returns true for an index with no value, so an empty array leaves
			// data unchanged. A first element that is not an object makes getJSONObject throw.
			if(subItemArray != null && !subItemArray.isNull(0)){
				this.data = subItemArray.getJSONObject(0);
			}
		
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

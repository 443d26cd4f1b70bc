/*
 * A request envelope whose parameter map is written flat into the top level of a JSON object, plus
 * a "session" object when one is set. fromJson reads the parameters back from a nested "reqParams"
 * object instead, and it always builds a SESSION.
 */
package com.braneza.ecmobile.model.ri;

import com.external.activeandroid.Model;
import com.braneza.ecmobile.protocol.SESSION;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestComm extends Model{
	public Map<String, Object> reqParams;
	public SESSION session;

	public void fromJson(JSONObject jsonObject) throws JSONException {
		if (jsonObject != null) {
			Map<String, Object> reqParamMap = new HashMap<String, Object>(); 
			// getJSONObject throws JSONException when "reqParams" is absent or not an object, so
			// the whole read fails in that case.
			JSONObject reqParamJson = jsonObject.getJSONObject("reqParams"); 
			if(reqParamJson != null){
				 Iterator<String> keys = reqParamJson.keys();  
				 while(keys.hasNext()) {  
					 String key = keys.next();  
					 reqParamMap.put(key, reqParamJson.get(key)); 	
				 }  
			}
			
			this.reqParams = reqParamMap;

			SESSION session = new SESSION();
			// optJSONObject yields null when there is no "session" key, and a new SESSION is still
			// assigned.
			session.fromJson(jsonObject.optJSONObject("session"));
			this.session = session;
		}
	}
	
	public JSONObject toJson() throws JSONException {

		JSONObject localItemObject = new JSONObject();// outer most
														// {}

		if (this.reqParams != null) {
			for (Map.Entry<String, Object> reqParam : this.reqParams.entrySet()) {
				// Each parameter becomes a top-level key. Because the session is put afterwards,
				// it replaces any parameter that is also named "session".
				localItemObject.put(reqParam.getKey(), reqParam.getValue());
			}
		}

		if (this.session != null) {
			localItemObject.put("session", this.session.toJson());
		}

		return localItemObject;

	}
}

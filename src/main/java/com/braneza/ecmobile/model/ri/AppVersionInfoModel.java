/*
 * Asks the /riAppVersionInfo endpoint for version data for one app type and copies selected fields
 * into appVersionInfo. The request goes out as form parameters that include "apptype" and a "json"
 * field holding the serialized RequestComm. A progress dialog is shown while the call runs. The
 * base model's callback runs for every reply, while OnMessageResponse runs only after a successful
 * status.
 */
package com.braneza.ecmobile.model.ri;

import android.content.Context;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.braneza.BeeFramework.model.BaseModel;
import com.braneza.BeeFramework.model.BeeCallback;
import com.braneza.BeeFramework.view.MyProgressDialog;
import com.braneza.ecmobile.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersionInfoModel extends BaseModel {

	/**
	 * The map is reused across calls, and keys are overwritten rather than cleared, so values from
	 * an earlier reply remain when a later reply has no data object.
	 */
	public Map<String, Object> appVersionInfo;
	final String TAG = getClass().getSimpleName();
	
	public AppVersionInfoModel(Context context) {
		super(context);
		appVersionInfo = new HashMap<String, Object> ();
	}
	
	public void getAppVersionInfo(int appType) {
		RequestComm request = new RequestComm();
		
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				// Base handling runs before any parsing, so it also sees failed or empty replies.
				AppVersionInfoModel.this.callback(url, jo, status);
				try {						
					ResponseComm response = new ResponseComm();

					// This throws JSONException when "data" is missing or not an object. The catch
					// below then skips OnMessageResponse.
					response.fromJson(jo);
					// When jo is null, fromJson does nothing and status stays null, but the null
					// check on jo short-circuits before status is read.
					if(jo != null && response.status.succeed == 1){
						JSONObject versionInfo = response.data;
						if(versionInfo != null){
							// Missing keys fall back to 0 for numbers and the empty string for
							// text.
							appVersionInfo.put("appType", versionInfo.optInt("appType",0));
							appVersionInfo.put("versionCode", versionInfo.optInt("versionCode",0));
							appVersionInfo.put("description", versionInfo.optString("description",""));
							appVersionInfo.put("url_server", versionInfo.optString("url_server",""));
							appVersionInfo.put("versionName",versionInfo.optString("versionName",""));
							appVersionInfo.put("publishDate", versionInfo.optString("publishDate",""));
						}
						Log.i(TAG, "appVersionInfo:"+appVersionInfo);
						
						AppVersionInfoModel.this.OnMessageResponse(url, jo, status);
					}						
				} catch (JSONException e) {
					Log.i(TAG,"getAppVersionInfo JSONException-1" + e);
				}			

			}
		};
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("apptype", appType);
		// The same map serves as reqParams and as the outgoing form. toJson runs before "json" is
		// added, so with appType 2 the form becomes {apptype=2, json={"apptype":2}}. No session is
		// set, so no session key appears.
		request.reqParams = params;

	
		try {
			params.put("json", request.toJson().toString());
		} catch (JSONException e) {
			// If serialization fails, the request is still sent, without the "json" field.
			Log.i(TAG,"getAppVersionInfo JSONException-2" + e);
		}
		
		cb.url("/riAppVersionInfo").type(JSONObject.class).params(params);
		
		// present the progress dialog if you need; 
	    // please refer to the official docs of Android Query project
		String text = mContext.getResources().getString(R.string.hold_on);
		MyProgressDialog pd = new MyProgressDialog(mContext,text);
		// The dialog is tied to this ajax call through AQuery's progress support.
		aq.progress(pd.mDialog).ajax(cb);
	}
	
}

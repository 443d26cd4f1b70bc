/*
 * Sends form posts through AQuery to paths under the server URL and routes each reply through one
 * chain. First callback shows a toast when the reply is missing or its status succeed is not 1. On
 * success, the request's Reply reads the JSON into the subclass's public fields, and only after
 * that is every registered BusinessResponse listener told. Requests made with a session take uid
 * and sid from the "userInfo" preferences that sign-in writes.
 */
package com.braneza.BeeFramework.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.braneza.BeeFramework.view.MyProgressDialog;
import com.braneza.ecmobile.R;
import com.braneza.ecmobile.model.ri.RequestComm;
import com.braneza.ecmobile.protocol.SESSION;
import com.braneza.ecmobile.protocol.STATUS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the models: sends requests through AQuery and hands successful replies to its
 * listeners.
 */
public class BaseModel implements BusinessResponse {

	/** Reads a successful reply into the model before its listeners hear of it. */
	public interface Reply {
		void read(JSONObject jo) throws JSONException;
	}

	protected Context mContext;
	protected AQuery aq;
	/**
	 * Listeners in registration order; addResponseListener adds each one at most once, so a screen
	 * that registers again is still told only once per reply.
	 */
	private final ArrayList<BusinessResponse> businessResponseArrayList = new ArrayList<BusinessResponse>();

	public BaseModel(Context context) {
		mContext = context;
		aq = new AQuery(context);
	}

	public void addResponseListener(BusinessResponse listener) {
		if (!businessResponseArrayList.contains(listener)) {
			businessResponseArrayList.add(listener);
		}
	}

	/** The first step of every reply: a failed one is shown to the user. */
	public void callback(String url, JSONObject jo, AjaxStatus status) {
		if (jo == null) {
			showToast(mContext.getString(R.string.network_error));
			return;
		}
		// A reply without a status object leaves succeed at 0, so it counts as failed; optString
		// gives "" for an absent error_desc, which falls back to the request_failed text.
		STATUS result = status(jo);
		if (result.succeed != 1) {
			String error = result.error_desc;
			showToast(error != null && error.length() > 0 ? error : mContext.getString(R.string.request_failed));
		}
	}

	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException {
		// Iterates a copy, so a listener registered during dispatch causes no
		// ConcurrentModificationException and waits for the next reply; a JSONException from one
		// listener stops the rest.
		for (BusinessResponse listener : new ArrayList<BusinessResponse>(businessResponseArrayList)) {
			listener.OnMessageResponse(url, jo, status);
		}
	}

	/**
	 * Posts reqParams (and the signed-in user's session when withSession) as the "json" form field
	 * beside the plain fields and files; on success, reply reads it and the listeners are told.
	 */
	public void post(String path, Map<String, Object> reqParams, Map<String, Object> files,
			boolean withSession, final Reply reply) {
		RequestComm request = new RequestComm();
		request.reqParams = reqParams;
		if (withSession) {
			// Missing preferences give an empty uid and sid rather than null.
			SharedPreferences shared = mContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
			request.session = new SESSION();
			request.session.uid = shared.getString("uid", "");
			request.session.sid = shared.getString("sid", "");
		}
		// reqParams must not be null, since the copy constructor reads it; files are merged after
		// it, so a file under the same key replaces a plain field, and "json" is put last so it
		// wins over both.
		Map<String, Object> params = new HashMap<String, Object>(reqParams);
		if (files != null) {
			params.putAll(files);
		}
		try {
			params.put("json", request.toJson().toString());
		} catch (JSONException e) {
			// If building the JSON fails, the request still goes out, only without the json field.
			Log.i("BaseModel", "post " + path + ":" + e);
		}
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				// Runs first, so the failure toast shows even when the reply reader or a listener
				// later throws.
				BaseModel.this.callback(url, jo, status);
				try {
					if (jo != null && status(jo).succeed == 1) {
						if (reply != null) {
							// Read before the listeners are told, so they find the model's fields
							// already updated; a JSONException here skips the listeners and is
							// only logged.
							reply.read(jo);
						}
						BaseModel.this.OnMessageResponse(url, jo, status);
					}
				} catch (JSONException e) {
					Log.i("BaseModel", url + ":" + e);
				}
			}
		};
		cb.url(path).type(JSONObject.class).params(params);
		// A fresh non-cancelable dialog for each request, which AQuery shows while the call runs.
		MyProgressDialog pd = new MyProgressDialog(mContext, mContext.getString(R.string.hold_on));
		aq.progress(pd.mDialog).ajax(cb);
	}

	private static STATUS status(JSONObject jo) {
		STATUS status = new STATUS();
		try {
			status.fromJson(jo.optJSONObject("status"));
		} catch (JSONException e) {
			Log.i("BaseModel", "status:" + e);
		}
		return status;
	}

	private void showToast(String msg) {
		Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}

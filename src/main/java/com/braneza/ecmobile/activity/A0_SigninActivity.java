/*
 * Checks that both fields are filled, posts the name and password to /user/signin without a
 * session, and on a successful reply stores the returned session and user details in "userInfo"
 * and closes. The stored uid and sid are what BaseModel.post later sends for requests made with a
 * session.
 */
package com.braneza.ecmobile.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.braneza.BeeFramework.activity.BaseActivity;
import com.braneza.BeeFramework.model.BaseModel;
import com.braneza.BeeFramework.model.BusinessResponse;
import com.braneza.ecmobile.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Signs the user in and keeps the user in the "userInfo" preferences. */
public class A0_SigninActivity extends BaseActivity implements BusinessResponse {

	private EditText name;
	private EditText password;
	private BaseModel model;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a0_signin);
		name = (EditText) findViewById(R.id.login_name);
		password = (EditText) findViewById(R.id.login_password);
		model = new BaseModel(this);
		findViewById(R.id.login_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the name is trimmed; the password is sent exactly as typed, spaces
				// included.
				String userName = name.getText().toString().trim();
				String userPassword = password.getText().toString();
				if (userName.length() == 0 || userPassword.length() == 0) {
					Toast toast = Toast.makeText(A0_SigninActivity.this, R.string.login_empty, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					// Returns before any request, so an empty field never reaches the server.
					return;
				}
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("name", userName);
				params.put("password", userPassword);
				model.post("/user/signin", params, null, false, null);
				// Because of the contains check in addResponseListener, repeated taps do not
				// register this screen twice.
				model.addResponseListener(A0_SigninActivity.this);
			}
		});
	}

	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException {
		// Called only for replies whose succeed is 1. A missing data, user or session object
		// throws JSONException, which BaseModel catches and logs, so nothing is stored and the
		// screen stays open.
		JSONObject data = jo.getJSONObject("data");
		JSONObject user = data.getJSONObject("user");
		SharedPreferences.Editor editor = getSharedPreferences("userInfo", MODE_PRIVATE).edit();
		editor.putString("uid", data.getJSONObject("session").getString("uid"));
		editor.putString("sid", data.getJSONObject("session").getString("sid"));
		editor.putString("user_name", user.optString("name"));
		editor.putString("mobile_phone", user.optString("mobile_phone"));
		// commit writes synchronously, so the session is saved before the screen finishes.
		editor.commit();
		finish();
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}
}

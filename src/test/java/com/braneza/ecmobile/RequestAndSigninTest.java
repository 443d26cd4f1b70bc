/*
 * Exercises the request model layer and the sign-in screen against the test server.
 * AppVersionInfoModel is asked for version info, and the tests check what lands in its
 * appVersionInfo map, how often listeners are called, and which toast a failed or unreachable
 * request shows. The sign-in test checks what is written to the userInfo preferences after a
 * refused and a successful sign-in.
 */
package com.braneza.ecmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.androidquery.callback.AjaxStatus;
import com.braneza.BeeFramework.model.BusinessResponse;
import com.braneza.ecmobile.activity.A0_SigninActivity;
import com.braneza.ecmobile.model.ri.AppVersionInfoModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RequestAndSigninTest extends AppTestCase {

	/**
	 * Holds the URL of each listener call, so a test can count the calls and check the endpoint.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final BusinessResponse listener = new BusinessResponse() {
		@Override
		public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) {
			heard.add(url);
		}
	};

	@Test
	public void versionQueryFillsTheModelAndTellsTheListenerOnce() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		final AppVersionInfoModel model = new AppVersionInfoModel(activity);
		model.getAppVersionInfo(2);
		// The same listener is added twice, after the request has been sent. The reply still
		// reaches it, and the single entry in heard shows that a listener added twice is called
		// once.
		model.addResponseListener(listener);
		model.addResponseListener(listener);
		waitFor(() -> !heard.isEmpty());
		assertEquals(4, model.appVersionInfo.get("versionCode"));
		assertEquals("1.3.0", model.appVersionInfo.get("versionName"));
		assertEquals(server.base + "/ri/download/kangzhuan.apk", model.appVersionInfo.get("url_server"));
		assertTrue(heard.get(0).endsWith("/riAppVersionInfo"));
		assertEquals(1, heard.size());
	}

	@Test
	public void failedReplyTellsTheUserAndNoListener() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AppVersionInfoModel model = new AppVersionInfoModel(activity);
		// The server has no version info for version 9, so the reply is a failure that only shows
		// a toast.
		model.getAppVersionInfo(9);
		model.addResponseListener(listener);
		waitFor(() -> "没有该应用的版本信息".equals(ShadowToast.getTextOfLatestToast()));

		String address = System.getProperty("ecmobile.server");
		// Nothing listens on port 1 of localhost, so the request gets the network-error toast. The
		// request reads ecmobile.server when it is sent, and the finally block restores the
		// address so later tests reach the server.
		System.setProperty("ecmobile.server", "http://127.0.0.1:1/ri");
		try {
			model.getAppVersionInfo(2);
			waitFor(() -> "网络异常,请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("ecmobile.server", address);
		}
		assertTrue(heard.isEmpty());
		assertTrue(model.appVersionInfo.isEmpty());
	}

	@Test
	public void signInStoresTheUserAndARefusalStoresNothing() throws Exception {
		final A0_SigninActivity signin = Robolectric.setupActivity(A0_SigninActivity.class);
		SharedPreferences userInfo = app.getSharedPreferences("userInfo", Context.MODE_PRIVATE);

		signin.findViewById(R.id.login_login).performClick();
		// Empty fields are refused without a request, since this toast is checked with no wait.
		assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());

		((EditText) signin.findViewById(R.id.login_name)).setText("lisi");
		((EditText) signin.findViewById(R.id.login_password)).setText("wrong");
		signin.findViewById(R.id.login_login).performClick();
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused sign-in stores no uid.
		assertEquals("", userInfo.getString("uid", ""));
		assertTrue(!signin.isFinishing());

		((EditText) signin.findViewById(R.id.login_password)).setText("123456");
		signin.findViewById(R.id.login_login).performClick();
		waitFor(() -> signin.isFinishing());
		assertEquals("2", userInfo.getString("uid", ""));
		assertEquals("13800000002", userInfo.getString("mobile_phone", ""));
		// The stored sid must match the session the server recorded for user 2 at sign-in.
		assertEquals(server.sessions.get("2"), userInfo.getString("sid", ""));
	}
}

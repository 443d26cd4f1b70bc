/*
 * Robolectric tests of the about screen and the report service, run against the server fixture of
 * AppTestCase. They cover the version label, the update check with its dialog, a rejected
 * download, download and storage failures, the two web pages and the service's version report.
 * Tests wait on toasts, dialogs and log lines with waitFor, since the work they check runs off the
 * test thread.
 */
package com.braneza.ecmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import com.braneza.BeeFramework.service.Ri_TaskTimerService;
import com.braneza.ecmobile.activity.BannerWebActivity;
import com.braneza.ecmobile.activity.HelpWebActivity;
import com.braneza.ecmobile.activity.ri.AboutKanZhuanActivity;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class AboutTest extends AppTestCase {

	/**
	 * The path the update download is expected to write to.
	 */
	private static final File APK = new File("/sdcard/temppath/kangzhuan.apk");
	private AboutKanZhuanActivity about;

	@Before
	public void openAbout() {
		// the device's storage
		new File("/sdcard").mkdir();
		// Deleted before each test, so the existence check after a download reflects only that
		// test.
		APK.delete();
		// Storage is mounted before the activity is created; failedDownloadAndMissingStorageSaySo
		// switches it to removed itself.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		about = Robolectric.setupActivity(AboutKanZhuanActivity.class);
	}

	private Dialog checkForUpdate() throws Exception {
		about.findViewById(R.id.kz_checkupdate).performClick();
		// Waits for a dialog that has a positive button, so only the update dialog satisfies it,
		// not some other dialog shown first.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.positive) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void showsTheVersionAndBackCloses() {
		assertEquals("版本:1.2.0", ((TextView) about.findViewById(R.id.kz_versionname)).getText().toString());
		about.findViewById(R.id.top_view_back).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void newerVersionOpensTheUpdateDialogAndLaterClosesIt() throws Exception {
		Dialog dialog = checkForUpdate();
		// The title and message come from the fixture's newer version entry.
		assertEquals("请升级APP至版本1.3.0", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
		assertEquals("修复了已知问题", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
		assertEquals("下次再说", ((TextView) dialog.findViewById(R.id.negative)).getText().toString());
		dialog.findViewById(R.id.negative).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void sameVersionSaysItIsTheLatest() throws Exception {
		// Setting versionCode to 3, the same inner version that serviceReportsTheAppVersion
		// reports, leaves nothing newer, so only the toast appears.
		server.versions.getJSONObject(0).put("versionCode", 3);
		about.findViewById(R.id.kz_checkupdate).performClick();
		waitFor(() -> "已经是最新版本！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void downloadedPackageSignedOtherwiseIsDeleted() throws Exception {
		checkForUpdate().findViewById(R.id.positive).performClick();
		// The latest dialog is now the download's; the package is then rejected because its
		// signature does not match, which deletes the file, keeps the directory and starts no
		// installer.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> "安装包校验失败，请重新下载".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File("/sdcard/temppath").isDirectory());
		assertFalse(APK.exists());
		assertTrue(shadowOf(about).getNextStartedActivity() == null);
	}

	@Test
	public void failedDownloadAndMissingStorageSaySo() throws Exception {
		Dialog dialog = checkForUpdate();
		// Port 1 on loopback has no listener, so the download fails; the url is changed after the
		// dialog is shown, so it is read at click time.
		about.appVersionInfo.put("url_server", "http://127.0.0.1:1/kangzhuan.apk");
		dialog.findViewById(R.id.positive).performClick();
		waitFor(() -> "下载网络异常,请检查网络".equals(ShadowToast.getTextOfLatestToast()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// The same dialog is clicked again, this time with storage removed.
		dialog.findViewById(R.id.positive).performClick();
		waitFor(() -> "SD卡不可用,请检查SD卡".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void agreementAndFeedbackOpenTheirPages() throws Exception {
		about.findViewById(R.id.kz_agreement).performClick();
		Intent agreement = shadowOf(about).getNextStartedActivity();
		assertEquals(HelpWebActivity.class.getName(), agreement.getComponent().getClassName());
		// HelpWebActivity turns id 6 into the help URL, so the check below expects serverUrl() to
		// be the fixture's base plus /ri.
		assertEquals(6, agreement.getIntExtra("id", 0));
		HelpWebActivity help = Robolectric.buildActivity(HelpWebActivity.class, agreement).setup().get();
		assertEquals("用户协议", ((TextView) help.findViewById(R.id.top_view_text)).getText().toString());
		assertEquals(server.base + "/ri/mobile/help.php?id=6",
				shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());

		about.findViewById(R.id.kz_feedback).performClick();
		Intent feedback = shadowOf(about).getNextStartedActivity();
		assertEquals(BannerWebActivity.class.getName(), feedback.getComponent().getClassName());
		BannerWebActivity page = Robolectric.buildActivity(BannerWebActivity.class, feedback).setup().get();
		assertEquals("帮助与反馈", ((TextView) page.findViewById(R.id.top_view_text)).getText().toString());
		// The feedback page has a fixed address rather than one under serverUrl().
		assertEquals("http://www.shop.example/ri/mobile/home.php?act=message",
				shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		page.findViewById(R.id.top_view_back).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void serviceReportsTheAppVersion() throws Exception {
		// The fake device id is set before the service is created, so it appears in the report.
		shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
				.setDeviceId("860000000000001");
		// Only create() runs, so the report is started by creation alone, without a start command.
		ServiceController<Ri_TaskTimerService> service = Robolectric.buildService(Ri_TaskTimerService.class).create();
		waitFor(() -> !server.reports.isEmpty());
		Map<String, String> report = server.reports.get(0);
		assertEquals("860000000000001", report.get("deviceId"));
		assertEquals("3", report.get("appverInner"));
		assertEquals("1.2.0", report.get("appver"));
		// The service logs the server's reply body under its tag.
		waitFor(() -> logged("{\"status\":{\"succeed\":1},\"data\":{\"received\":true}}"));

		// A connectivity broadcast must reach the service's receiver, which logs "mReceiver".
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> logged("mReceiver"));

		service.destroy();
		// The private timer field is read by reflection. Timer.schedule throws
		// IllegalStateException once the timer is cancelled, so fail is reached only if destroy
		// left it running.
		Timer timer = ReflectionHelpers.getField(service.get(), "timer");
		try {
			timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			fail("the report timer outlives the service");
		} catch (IllegalStateException cancelled) {
		}
	}

	/**
	 * True when any log line under the service's tag exactly equals msg.
	 */
	private static boolean logged(String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ri_TaskTimerService")) {
			if (item.msg.equals(msg)) {
				return true;
			}
		}
		return false;
	}
}

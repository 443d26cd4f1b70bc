/*
 * An About screen that shows the installed version name and has buttons for an update check, a
 * user-agreement page and a help/feedback web page. The update check asks AppVersionInfoModel for
 * version info, and the reply arrives in OnMessageResponse. That method compares the server's
 * versionCode with the installed one, then either offers an update dialog or shows an up-to-date
 * toast. Accepting the update downloads the APK on a background thread to a fixed path, shows
 * progress in a ProgressDialog and posts the outcome to handler on the main thread. installApk
 * passes a downloaded file to the installer only if its package name and signing certificates
 * match this app's; a mismatching file is deleted.
 */
package com.braneza.ecmobile.activity.ri;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.braneza.BeeFramework.activity.BaseActivity;
import com.braneza.BeeFramework.model.BusinessResponse;
import com.braneza.BeeFramework.view.MyDialog;
import com.braneza.ecmobile.R;
import com.braneza.ecmobile.activity.BannerWebActivity;
import com.braneza.ecmobile.activity.HelpWebActivity;
import com.braneza.ecmobile.model.ri.AppVersionInfoModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutKanZhuanActivity extends BaseActivity implements OnClickListener,BusinessResponse{

	final String TAG = getClass().getSimpleName();
	
	
	
	/**
	 * These are message codes for handler; they only need to be distinct from each other.
	 */
	public static final int DOWNLOAD_SUCCESS = 200;
	public static final int DOWNLOAD_FAIL = 201;
	public static final int SD_NOTFOUNT = 202;
	private ImageView top_view_back;
	private TextView top_view_text;
	
	private TextView kz_versionname;
	private Button kz_checkupdate;
	private Button kz_agreement;
	private Button kz_feedback;

	private AppVersionInfoModel appVersionInfoModel;
	public Map<String, Object> appVersionInfo;

	private ProgressDialog pBar;

	/**
	 * A single fixed target, so each download overwrites the last one, and installApk reads this
	 * same path.
	 */
	private static String downloadFilePath="/sdcard/temppath/kangzhuan.apk";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ri_aboutkanzhuan_activity);
		
		
		top_view_back = (ImageView)findViewById(R.id.top_view_back);
		top_view_text = (TextView)findViewById(R.id.top_view_text);
		top_view_text.setText("关于康转");
		
		
		top_view_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}

		});
		
		kz_versionname = (TextView)findViewById(R.id.kz_versionname);
		kz_checkupdate = (Button)findViewById(R.id.kz_checkupdate);
		kz_agreement = (Button)findViewById(R.id.kz_agreement);
		kz_feedback = (Button)findViewById(R.id.kz_feedback);
		// getAppInfo returns null if the lookup fails, and the label then reads "版本:null".
		kz_versionname.setText("版本:"+getAppInfo());
		appVersionInfoModel = new AppVersionInfoModel(this);
		//检测更新
		kz_checkupdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The result comes back through OnMessageResponse, which reads it from
				// appVersionInfoModel.appVersionInfo.
				appVersionInfoModel.getAppVersionInfo(2);
				appVersionInfoModel.addResponseListener(AboutKanZhuanActivity.this);
			}
		});
		
		//用户协议
		kz_agreement.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(AboutKanZhuanActivity.this, HelpWebActivity.class);
				it.putExtra("id", 6);
				it.putExtra("title", "用户协议");
				startActivity(it);
				
			}
		});
		
		
		//帮助与反馈
		kz_feedback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent it = new Intent(AboutKanZhuanActivity.this, BannerWebActivity.class);
				String url = "http://www.shop.example/ri/mobile/home.php?act=message";
				it.putExtra("url", url);
				it.putExtra("title", "帮助与反馈");
				startActivity(it);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				
			}
		});
		
		
		
	}

	
	/**
	 * 获取App版本信息
	 * */
	private String getAppInfo() {
		String verName = null;
		try {
			String pkName = this.getPackageName();
			verName = this.getPackageManager().getPackageInfo(pkName, 0).versionName;
		} catch (Exception e) {
		}
		return verName;
	}
	
	/**
	 * Returns true only when the server code is strictly greater than the installed one. For
	 * example, installed 12 and server 13 gives true, while 12 against 12 gives false. If the
	 * lookup fails, code stays -1, so any server code of 0 or more asks for an update.
	 */
	private boolean checkAppVersion(int versionCodeNow) {
		int code = -1;
		boolean needUpdate = false;
		try {
			String pkName = this.getPackageName();
			PackageInfo packageInfo = this.getPackageManager()
					.getPackageInfo(pkName, 0);
			code = packageInfo.versionCode;
		} catch (Exception e) {
			Log.i(TAG, "checkAppVersion:"+versionCodeNow);
		}
		if (code < versionCodeNow) {
			needUpdate = true;
		}
		return needUpdate;
	}
	
	
	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status)
			throws JSONException {
		
		// Only the version-info reply is handled, matched by URL suffix. A null or empty map shows
		// nothing at all.
		if (url.endsWith("/riAppVersionInfo")) {
			appVersionInfo = appVersionInfoModel.appVersionInfo;
			if (appVersionInfo != null && !appVersionInfo.isEmpty()) {
				// The cast unboxes the value, so versionCode must be stored as an Integer.
				int versionCode = (Integer) appVersionInfo.get("versionCode");
				// 检查apk版本
				if (checkAppVersion(versionCode)) {
					// 检测到新版本
					showUpdateDialog();
				} else {
					showToast("已经是最新版本！");
				}
			}
		}
		
	}

	/**
	 * 初始化有新版本更新 Dialog
	 * */
	private void showUpdateDialog() {
		Log.i(TAG, "init update Dialog");
		// This expects the map to hold "versionName", "description" and, for the download button,
		// "url_server".
		String dTitle = "请升级APP至版本" + appVersionInfo.get("versionName").toString();
		String dMsg = appVersionInfo.get("description").toString();
		final MyDialog mDialog = new MyDialog(AboutKanZhuanActivity.this, dTitle, dMsg);
		mDialog.positive.setText("立即更新");
		mDialog.negative.setText("下次再说");
		mDialog.show();
		mDialog.positive.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The download starts only when external storage is mounted; otherwise SD_NOTFOUNT
				// goes through handler to show a message.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					downFile(appVersionInfo.get("url_server").toString());
				} else {
					Message msg = new Message();
					msg.what = SD_NOTFOUNT;
					handler.sendMessage(msg);
				}
			}
		});

		mDialog.negative.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
	}
	
	/**
	 * 下载apk
	 * */
	private void downFile(final String fileUrl) {
		Log.i(TAG, "download apk:"+fileUrl);
		pBar = new ProgressDialog(AboutKanZhuanActivity.this);
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pBar.setCancelable(true);
		pBar.setCanceledOnTouchOutside(false);
		pBar.setTitle("正在下载");
		pBar.setMessage("请稍候...");
		pBar.setProgress(0);
		pBar.show();
		new Thread(new Runnable() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(fileUrl);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					// The content length becomes the bar's maximum. process, the running byte
					// total, is updated after each chunk of up to 1024 bytes.
					int length = (int) entity.getContentLength();
					pBar.setMax(length);
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						Log.i(TAG, "downloadFilePath:"+downloadFilePath);
						File file = new File(
								downloadFilePath);

						if (!file.exists()) {
							// mkdir creates only the immediate parent directory of the target
							// path.
							file.getParentFile().mkdir();
						}
						fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int ch = -1;
						int process = 0;
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							process += ch;
							pBar.setProgress(process);
						}
						is.close();

					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					// The outcome is posted to handler so that dismissing the dialog and starting
					// the install run on the main thread.
					Message msg = new Message();
					msg.what = DOWNLOAD_SUCCESS;
					handler.sendMessage(msg);
				} catch (IOException e) {
					// Only IOException becomes DOWNLOAD_FAIL.
					Log.i(TAG, "IOException:"+e);
					Message msg = new Message();
					msg.what = DOWNLOAD_FAIL;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * 显示短暂提示信息
	 * */
	private void showToast(String msgText) {
		Toast mToast = Toast.makeText(AboutKanZhuanActivity.this, msgText,
				Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}

	/**
	 * Created while the activity is constructed, so it handles messages on the main thread that
	 * the download thread posts to.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_FAIL:
				pBar.dismiss();
				Toast
						.makeText(AboutKanZhuanActivity.this, "下载时网络异常",
								Toast.LENGTH_SHORT).show();
				showToast("下载网络异常,请检查网络");
				break;
			case DOWNLOAD_SUCCESS:
				pBar.dismiss();
				Log.i(TAG, "download apk success");
				installApk();
				break;
			case SD_NOTFOUNT:
				Toast.makeText(AboutKanZhuanActivity.this,
						"SD卡不可用，请插入SD卡", Toast.LENGTH_SHORT)
						.show();
				showToast("SD卡不可用,请检查SD卡");
				break;
			}
		}
	};
	
	
	private void installApk() {
		Log.i(TAG, "install apk");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the installer open as its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File file = new File(downloadFilePath);
		if (file.exists()) {
			Log.i(TAG, file.length()+"");
			// This check runs before any install. A failing file is deleted so that the next
			// attempt downloads it afresh.
			if (!isSignedLikeThisApp(file)) {
				file.delete();
				showToast("安装包校验失败，请重新下载");
				return;
			}
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
		}
		startActivity(intent);
	}

	/**
	 * Returns true only when the archive parses, both packages have at least one signature, the
	 * package names are equal and the signature sets are equal. Any exception returns false.
	 */
	private boolean isSignedLikeThisApp(File file) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			if (!getPackageName().equals(archive.packageName)) {
				return false;
			}
			// Comparing as sets ignores order and duplicates. For example, archive {A,B} and
			// installed {B,A} match, while {A} and {A,B} do not.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			Log.i(TAG, "isSignedLikeThisApp:" + e);
			return false;
		}
	}



	/**
	 * Left empty; each button sets its own listener in onCreate.
	 */
	@Override
	public void onClick(View v) {
		
	}

	



}

/*
 * Once created, the service registers a receiver for connectivity-change broadcasts and starts a
 * timer. The timer sends an HTTP GET to the report address immediately and then every 30 seconds,
 * and logs the response body. The query string carries the device id and the app's version code
 * and name. generatorUrl builds that address on the timer thread, and an empty result skips the
 * request for that run. onDestroy undoes both setups in turn: it unregisters the receiver and
 * cancels the timer.
 */
package com.braneza.BeeFramework.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.braneza.ecmobile.EcmobileApp;
import com.ta.utdid2.android.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class Ri_TaskTimerService extends Service {
	
	private static final String TAG = "Ri_TaskTimerService";
	
	
	private static final long THIRTY_SECONDS = 1000 * 30;
	
	/**
	 * Read once when the class is initialized, so every request in this process uses the same base
	 * address.
	 */
	private static final String REPORT_URL = EcmobileApp.reportUrl();
	
	/**
	 * Created in onCreate and cancelled in onDestroy; cancelling stops later runs, but a run
	 * already in progress finishes.
	 */
	private Timer timer;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		//注册广播接收
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);
		
		
		// The task runs on the Timer's single background thread, so the blocking network call
		// stays off the main thread. With schedule's fixed-delay timing, a slow request pushes the
		// next run back rather than overlapping it.
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			public void run() { 
				try {
					String link = generatorUrl(REPORT_URL);
					// generatorUrl returns an empty string when any lookup throws, so that run
					// sends nothing.
					if(!StringUtils.isEmpty(link)){
				      URL url = new URL(link);
				      HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
				      // A read timeout of 3 s and a connect timeout of 5 s bound each attempt; a
				      // timeout throws and ends only this run.
				      urlConn.setReadTimeout(3000);
				      urlConn.setConnectTimeout(5000);
				      InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
				      BufferedReader buffer = new BufferedReader(in);
				      String inputLine = "";
				      String resultStr = "";
				      while ((inputLine = buffer.readLine()) != null){
				    	  resultStr += inputLine;
				      }
				      in.close();
				      urlConn.disconnect();
				      Log.i(TAG, resultStr);
					}
			    } catch (Exception e) {
			    	// Any failure here is printed and swallowed, and the timer keeps running, so
			    	// the next attempt comes 30 s later.
			    	System.out.println("serviceimpl" + e);
			    }
			}
		};
		//每隔30秒执行任务
		timer.schedule(timerTask, 0,THIRTY_SECONDS);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		//解注射接收器
		unregisterReceiver(mReceiver);
		timer.cancel();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Only logs the broadcast; it is registered in onCreate, so it must be unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "mReceiver");
		}
	};


	/**
	 * Example: base "U", device id "123", versionCode 5 and versionName "1.2" give
	 * "U?deviceId=123&appverInner=5&appver=1.2". If any lookup throws, the method returns "".
	 */
	private final String generatorUrl(String url) {
		String result = "";
		try {
		TelephonyManager  mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = mTelephonyMgr.getDeviceId();
		PackageInfo packageInfo = getPackageManager().getPackageInfo(
				getPackageName(), PackageManager.GET_CONFIGURATIONS);
		int appverInner = packageInfo.versionCode;
		String appver = packageInfo.versionName;
		result = url  
				+ "?deviceId=" + imei 
				+ "&appverInner=" + appverInner+ "&appver=" + appver;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
}

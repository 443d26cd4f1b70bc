package com.braneza.ecmobile;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class EcmobileApp extends Application {

	/** Options every list passes to the image loader. */
	public static DisplayImageOptions options;

	/**
	 * The server's base address: requests, goods pictures and verification photos live under it.
	 * Set the system property ecmobile.server to point the app at another server.
	 */
	public static String serverUrl() {
		return System.getProperty("ecmobile.server", "http://203.0.113.10/ri");
	}

	/** Where Ri_TaskTimerService reports the app version (system property ecmobile.report). */
	public static String reportUrl() {
		return System.getProperty("ecmobile.report", "http://203.0.113.10:8088/code/versyn/versionUpdate.do");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}

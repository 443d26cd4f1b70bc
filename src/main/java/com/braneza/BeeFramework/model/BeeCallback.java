package com.braneza.BeeFramework.model;

import com.androidquery.callback.AjaxCallback;
import com.braneza.ecmobile.EcmobileApp;

/** An AQuery callback whose url is a path on the app's server. */
public class BeeCallback<T> extends AjaxCallback<T> {

	@Override
	public AjaxCallback<T> url(String path) {
		return super.url(EcmobileApp.serverUrl() + path);
	}
}

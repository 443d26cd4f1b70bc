package com.braneza.ecmobile.activity;

import com.braneza.ecmobile.EcmobileApp;

/** Shows the server's help page of the "id" extra under the "title" extra; back closes. */
public class HelpWebActivity extends BannerWebActivity {

	@Override
	protected String pageUrl() {
		return EcmobileApp.serverUrl() + "/mobile/help.php?id=" + getIntent().getIntExtra("id", 0);
	}
}

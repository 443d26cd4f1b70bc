/*
 * The launcher screen: it shows the posting fragment, routes three buttons to their screens, and
 * starts the background report service.
 */
package com.braneza.ecmobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.braneza.BeeFramework.activity.BaseActivity;
import com.braneza.BeeFramework.service.Ri_TaskTimerService;
import com.braneza.ecmobile.R;
import com.braneza.ecmobile.activity.ri.AboutKanZhuanActivity;
import com.braneza.ecmobile.activity.ri.AddPublishFragment;
import com.braneza.ecmobile.activity.ri.PublishActivity;
import com.braneza.ecmobile.activity.ri.Ri_UserAuthActivity;

/** The launcher: the posting form, and the screens nothing else opens. */
public class EcmobileMainActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// On a recreate the FragmentManager restores the fragment itself; adding it again would
		// stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.fragment_container, new AddPublishFragment()).commit();
		}
		findViewById(R.id.main_my_publish).setOnClickListener(this);
		findViewById(R.id.main_my_auth).setOnClickListener(this);
		findViewById(R.id.main_about).setOnClickListener(this);
		// Runs on every create; starting a service that is already running does not make a second
		// instance.
		startService(new Intent(this, Ri_TaskTimerService.class));
	}

	@Override
	public void onClick(View v) {
		// Each id maps to one screen; any other view is ignored.
		switch (v.getId()) {
		case R.id.main_my_publish:
			startActivity(new Intent(this, PublishActivity.class));
			break;
		case R.id.main_my_auth:
			startActivity(new Intent(this, Ri_UserAuthActivity.class));
			break;
		case R.id.main_about:
			startActivity(new Intent(this, AboutKanZhuanActivity.class));
			break;
		default:
			break;
		}
	}
}

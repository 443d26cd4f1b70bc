package com.braneza.BeeFramework.activity;

import android.app.Activity;

/** Base of every screen. */
public class BaseActivity extends Activity {
}

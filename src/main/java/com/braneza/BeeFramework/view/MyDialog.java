package com.braneza.BeeFramework.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.braneza.ecmobile.R;

/** A dialog with a title, a message and two buttons whose words and actions the caller sets. */
public class MyDialog extends Dialog {
	public Button positive;
	public Button negative;

	public MyDialog(Context context, String title, String message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_dialog);
		((TextView) findViewById(R.id.dialog_title)).setText(title);
		((TextView) findViewById(R.id.dialog_message)).setText(message);
		positive = (Button) findViewById(R.id.positive);
		negative = (Button) findViewById(R.id.negative);
	}
}

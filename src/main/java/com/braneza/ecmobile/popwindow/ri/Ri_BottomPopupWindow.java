/*
 * Inflates a layout into a full-width popup that sits at the bottom, wires the given item ids to
 * one click listener, and closes on a tap outside; subclasses only pick the layout and the ids.
 */
package com.braneza.ecmobile.popwindow.ri;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

/** A popup at the bottom of the screen whose items call one listener; a tap outside closes it. */
public class Ri_BottomPopupWindow {

	private final PopupWindow window;

	public Ri_BottomPopupWindow(Activity context, int layout, OnClickListener itemsOnClick, int... itemIds) {
		View content = View.inflate(context, layout, null);
		for (int id : itemIds) {
			// Every id must exist in the layout, otherwise findViewById returns null and this line
			// throws.
			content.findViewById(id).setOnClickListener(itemsOnClick);
		}
		// Focusable, so the popup takes key and touch input while shown.
		window = new PopupWindow(content, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		window.setOutsideTouchable(true);
		// A background drawable is set so that outside touches dismiss the popup; being
		// transparent, it leaves the layout's own background visible.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		window.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		window.dismiss();
	}
}

package com.braneza.ecmobile.popwindow.ri;

import android.app.Activity;
import android.view.View.OnClickListener;

import com.braneza.ecmobile.R;

/** Bottom popup that chooses a picture from the camera or the gallery. */
public class Ri_SelectPicPopupWindow extends Ri_BottomPopupWindow {

	public Ri_SelectPicPopupWindow(Activity context, OnClickListener itemsOnClick) {
		super(context, R.layout.ri_select_pic_popup, itemsOnClick, R.id.cameral, R.id.select_gallery);
	}
}

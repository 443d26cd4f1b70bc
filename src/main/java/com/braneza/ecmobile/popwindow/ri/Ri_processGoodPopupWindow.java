package com.braneza.ecmobile.popwindow.ri;

import android.app.Activity;
import android.view.View.OnClickListener;

import com.braneza.ecmobile.R;

/** Bottom popup of an on-sale goods: edit, take off sale, delete. */
public class Ri_processGoodPopupWindow extends Ri_BottomPopupWindow {

	public Ri_processGoodPopupWindow(Activity context, OnClickListener itemsOnClick) {
		super(context, R.layout.ri_process_good_popup, itemsOnClick, R.id.good_edit, R.id.good_offsale,
				R.id.goods_delete);
	}
}

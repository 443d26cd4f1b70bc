/*
 * Shows one row per name from the given array, as plain text items.
 */
package com.braneza.ecmobile.adapter.ri;

import android.content.Context;
import android.widget.ArrayAdapter;

/** A row per plant name. */
public class LocationListAdapter extends ArrayAdapter<String> {

	public LocationListAdapter(String[] locations, Context context) {
		super(context, android.R.layout.simple_list_item_1, locations);
	}
}

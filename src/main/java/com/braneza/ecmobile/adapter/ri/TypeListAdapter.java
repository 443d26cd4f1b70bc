/*
 * Shows one plain text row per category name.
 */
package com.braneza.ecmobile.adapter.ri;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.braneza.ecmobile.protocol.CATEGORY;

import java.util.List;

/** A row per category, showing its name. */
public class TypeListAdapter extends ArrayAdapter<String> {

	public TypeListAdapter(List<CATEGORY> categories, Context context) {
		// Names are copied once, in list order, so position i is categories.get(i); later changes
		// to the list do not show until a new adapter is built.
		super(context, android.R.layout.simple_list_item_1);
		for (CATEGORY category : categories) {
			add(category.name);
		}
	}
}

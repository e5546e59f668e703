package com.drataza.cinexplayer.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter that shows each string as one line, in the platform's spinner and drop-down
 * rows.
 */
public class SimpleDropdownAdapter extends ArrayAdapter<String> {

	public SimpleDropdownAdapter(Context context, String[] items) {
		super(context, android.R.layout.simple_spinner_item, items);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}

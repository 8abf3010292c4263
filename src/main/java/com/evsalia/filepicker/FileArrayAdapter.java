/*
 * Turns a list of FileOption values into list rows. Each row is inflated from one layout, or a
 * recycled row is reused, and its icon, name and description views are then filled from the option
 * at that position.
 */
package com.evsalia.filepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrarix.svscanner.R;

import java.util.List;

/**
 * Shows each option as a row of its icon, its name and its description.
 */
public class FileArrayAdapter extends ArrayAdapter<FileOption> {

	public FileArrayAdapter(Context context, List<FileOption> objects) {
		super(context, R.layout.evsalia_filepicker_row, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Inflating only when convertView is null lets a scrolled-away row be refilled instead
			// of rebuilt; attachToRoot false leaves adding the row to the list itself.
			v = LayoutInflater.from(getContext()).inflate(R.layout.evsalia_filepicker_row, parent, false);
		}
		FileOption o = getItem(position);
		((ImageView) v.findViewById(R.id.evsalia_filepicker_rowIcon)).setImageResource(o.getImageId());
		((TextView) v.findViewById(R.id.evsalia_filepicker_rowName)).setText(o.getName());
		((TextView) v.findViewById(R.id.evsalia_filepicker_rowDescription)).setText(o.getDescription());
		return v;
	}
}

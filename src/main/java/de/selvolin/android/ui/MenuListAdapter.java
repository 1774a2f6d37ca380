/*
 * Adapts a list of strings for a spinner menu whose last entry may be a hint. getCount hides that
 * entry, and getView shows the hint text in dark gray when asked for the last backing position.
 * getDropDownView fills only positions below the reduced count, so the hint never appears in the
 * drop-down.
 */
package de.selvolin.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.selvolin.android.baumkontrolle.R;

public class MenuListAdapter extends ArrayAdapter<String> {

	private final LayoutInflater mInflater;

	private final String hint;

	public MenuListAdapter(Context context, String hint) {
		super(context, R.layout.spinner_menu);
		this.hint = hint;
		this.mInflater = (LayoutInflater) context
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		if (hint != null) {
			// don't increase the amount of visible entries because of the hint. And
			// yes, hint has to be as last element of the list
			return super.getCount() - 1;
		} else {
			return super.getCount();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		if (convertView == null) {
			view = mInflater.inflate(R.layout.spinner_menu, parent, false);
		} else {
			view = convertView;
		}
		// Checks against the full backing count rather than getCount, so the hidden hint position
		// still renders.
		if ((position < 0) || (position >= (super.getCount()))) {
			// position out of range; don't render this
			return view;
		}
		TextView tv = (TextView) view;
		tv.setText(getItem(position));
		// Example: with four backing strings and a hint, getCount is 3 and position 3 shows the
		// hint instead of its own string.
		if (hint != null && position == super.getCount() - 1) {
			tv.setTextColor(Color.DKGRAY);
			tv.setText(hint);
		} else {
			tv.setTextColor(Color.BLACK); // hard code this
		}

		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.spinner_menu_item, parent, false);
		} else {
			view = convertView;
		}

		if (position >= 0 && position < getCount()) {
			TextView tv = (TextView) view;
			String item = getItem(position);
			tv.setText(item);
		}

		return view;
	}

}

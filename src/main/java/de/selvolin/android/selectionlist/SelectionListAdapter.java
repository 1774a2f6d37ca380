package de.selvolin.android.selectionlist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter that can carry a trailing hint item which is stored in the list but not counted,
 * so it never appears as a selectable row.
 */
public class SelectionListAdapter extends ArrayAdapter<SelectionListItem> {

	private final int textViewLayoutResource;
	private final LayoutInflater mInflater;
	private boolean hasHint = false;
	private ColorStateList tvNormalColors;
	private Typeface tvNormalTypeface;
	/** For two-line rows (text1/text2): value in text2 and short value in text1 instead of the reverse. */
	public boolean mReverseTextViews = false;

	public SelectionListAdapter(Context context, int textViewLayoutResource) {
		super(context, textViewLayoutResource);
		this.textViewLayoutResource = textViewLayoutResource;
		this.mInflater = (LayoutInflater) context
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public SelectionListAdapter(Context context, boolean hasHint,
	    int textViewLayoutResource) {
		this(context, textViewLayoutResource);
		this.hasHint = hasHint;
	}

	@Override
	public int getCount() {
		// With a hint the underlying list must hold at least one element, otherwise the count
		// becomes -1.
		if (hasHint) {
			// don't increase the amount of visible entries because of the
			// hint. And yes, hint has to be as last element of the list
			return super.getCount() - 1;
		} else {
			return super.getCount();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listItemContainer;
		if (convertView == null) {
			listItemContainer = mInflater.inflate(textViewLayoutResource, parent,
			    false);
			// Default colors and typeface are captured from the first freshly inflated row so
			// active items can be restored after a recycled view was greyed out.
			tvNormalColors = getValueTextView(listItemContainer).getTextColors();
			tvNormalTypeface = getValueTextView(listItemContainer).getTypeface();
		} else {
			listItemContainer = convertView;
		}
		// don't forget to copy over the state!
		listItemContainer.setEnabled(parent.isEnabled());
		// patch for the case the amount of entries changes because of hint
		if ((position < 0) || (position >= (super.getCount()))) {
			// position out of range; don't render this
			return listItemContainer;
		}

		TextView listItemTextView = getValueTextView(listItemContainer);
		SelectionListItem item = getItem(position);
		String text = item.toString();
		listItemTextView.setText(text);
		TextView shortValueTextView = (TextView) listItemContainer.findViewById(mReverseTextViews ? android.R.id.text1 : android.R.id.text2);
		if (shortValueTextView != null && shortValueTextView != listItemTextView) {
			shortValueTextView.setText(item.getShortValue());
		}

		if (item.isActive()) {
			listItemTextView.setTextColor(tvNormalColors);
			listItemTextView.setTypeface(tvNormalTypeface);
		} else {
			listItemTextView.setTextColor(Color.LTGRAY);
			listItemTextView.setTypeface(null, Typeface.ITALIC);
		}

		// different handling for "hint" item
		if (hasHint && position == getCount()) {
			if (!listItemTextView.isEnabled()) {
				// show hint upon disabling but no text
				listItemTextView.setText("");
			}
			listItemTextView.setTextColor(Color.LTGRAY); // TODO extract value
		}
		return listItemContainer;
	}

	/** The row itself when it is a TextView, else its text view for the value. */
	private TextView getValueTextView(View row) {
		if (row instanceof TextView) {
			return (TextView) row;
		}
		return (TextView) row.findViewById(mReverseTextViews ? android.R.id.text2 : android.R.id.text1);
	}
}

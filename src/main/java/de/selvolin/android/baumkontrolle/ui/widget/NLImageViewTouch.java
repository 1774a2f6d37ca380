/*
 * An image view that adds no behaviour; both constructors only forward to AppCompatImageView, so
 * layout XML can inflate it.
 */
package de.selvolin.android.baumkontrolle.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class NLImageViewTouch extends AppCompatImageView {

	public NLImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NLImageViewTouch(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

}

// Stand-in for EmptyStateRecyclerView (com.tylersuehr.esr): a state display drawing a title and a subtitle
// in the middle of the list.
package com.tylersuehr.esr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;

public class TextStateDisplay {
	private final String mTitle;
	private final String mSubtitle;
	private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mSubtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextStateDisplay(Context context, String title, String subtitle) {
		mTitle = title;
		mSubtitle = subtitle;
		// Text sizes, colors and typeface are fixed here, while the library's display has setters
		// for them.
		float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, context.getResources().getDisplayMetrics());
		mTitlePaint.setTextAlign(Paint.Align.CENTER);
		mTitlePaint.setTextSize(18 * sp);
		mTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
		mTitlePaint.setColor(Color.DKGRAY);
		mSubtitlePaint.setTextAlign(Paint.Align.CENTER);
		mSubtitlePaint.setTextSize(14 * sp);
		mSubtitlePaint.setColor(Color.GRAY);
	}

	void onDrawState(EmptyStateRecyclerView rv, Canvas canvas) {
		float x = rv.getWidth() / 2f;
		float y = rv.getHeight() / 2f;
		canvas.drawText(mTitle, x, y, mTitlePaint);
		canvas.drawText(mSubtitle, x, y + mSubtitlePaint.getTextSize() * 1.5f, mSubtitlePaint);
	}
}

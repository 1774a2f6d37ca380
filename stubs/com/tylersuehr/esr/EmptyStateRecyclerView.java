// Stand-in for EmptyStateRecyclerView (com.tylersuehr.esr): a RecyclerView that shows the display set for the
// invoked state (0 loading, 1 empty, 2 error) in place of the list, and the list in state 3 (data).
package com.tylersuehr.esr;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

public class EmptyStateRecyclerView extends RecyclerView {
	private static final byte STATE_OK = 3;
	private final Map<Byte, TextStateDisplay> mStateDisplays = new HashMap<>();
	private byte mState = STATE_OK;

	public EmptyStateRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStateDisplay(byte state, TextStateDisplay display) {
		mStateDisplays.put(state, display);
		invalidate();
	}

	public void invokeState(byte state) {
		mState = state;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		TextStateDisplay display = mStateDisplays.get(mState);
		if (mState != STATE_OK && display != null) {
			display.onDrawState(this, canvas);
		} else {
			super.dispatchDraw(canvas);
		}
	}
}

package de.obdalia.pinnedsectionlistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

/**
 * ListView whose section rows stay pinned at the top while their section scrolls under them; the
 * next section row pushes the pinned one out. A shadow (attributes shadow, shadow_height) is drawn
 * below the pinned row.
 */
public class PinnedSectionListView extends ListView {

    /**
     * Adapter that tells which of its view types are section rows.
     */
    public static interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private final Drawable mShadowDrawable;
    private final int mShadowHeight;
    private View mPinnedView = null;
    private int mPinnedPosition = -1;

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinnedSectionListView);
        Drawable shadow = a.getDrawable(R.styleable.PinnedSectionListView_shadow);
        // Missing attributes fall back to the default_shadow_height dimension and the
        // default_shadow drawable.
        mShadowHeight = a.getDimensionPixelSize(R.styleable.PinnedSectionListView_shadow_height,
                getResources().getDimensionPixelSize(R.dimen.default_shadow_height));
        a.recycle();
        mShadowDrawable = shadow != null ? shadow : ContextCompat.getDrawable(context, R.drawable.default_shadow);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Data or size may have changed: the pinned row is bound again on the next draw.
        mPinnedPosition = -1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // The pinned row is drawn after the children so that it lies on top of them.
        int section = findPinnedSection();
        if (section < 0) {
            return;
        }
        View pinned = bindPinnedView(section);
        int top = getPaddingTop();
        int offset = 0;
        int first = getFirstVisiblePosition();
        // Positions between the pinned one and the first visible row are never section rows, so
        // only visible children reach getChildAt.
        for (int i = section + 1 - first; i < getChildCount(); i++) {
            if (isPinned(first + i)) {
                int bottom = top + pinned.getHeight();
                if (getChildAt(i).getTop() < bottom) {
                    // The next section row pushes the pinned one up. With no top padding, a height
                    // of 40 and a next top of 25 give an offset of -15.
                    offset = getChildAt(i).getTop() - bottom;
                }
                break;
            }
        }

        canvas.save();
        // Clipping keeps the pushed-up row out of the padding.
        canvas.clipRect(getPaddingLeft(), top, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.translate(getPaddingLeft(), top + offset);
        pinned.draw(canvas);
        if (mShadowDrawable != null) {
            mShadowDrawable.setBounds(0, pinned.getHeight(), pinned.getWidth(), pinned.getHeight() + mShadowHeight);
            mShadowDrawable.draw(canvas);
        }
        canvas.restore();
    }

    /**
     * Position of the section row to pin, or -1 when none is needed: no section adapter, or the
     * section row of the first visible row is itself fully visible.
     */
    private int findPinnedSection() {
        if (!(getAdapter() instanceof PinnedSectionListAdapter) || getChildCount() == 0) {
            return -1;
        }
        int first = getFirstVisiblePosition();
        // A section row that is the first visible row and fully shown needs no pinned copy.
        if (isPinned(first) && getChildAt(0).getTop() >= getPaddingTop()) {
            return -1;
        }
        for (int position = first; position >= 0; position--) {
            if (isPinned(position)) {
                return position;
            }
        }
        return -1;
    }

    private boolean isPinned(int position) {
        PinnedSectionListAdapter adapter = (PinnedSectionListAdapter) getAdapter();
        // Positions past the adapter's count are never pinned.
        return position < adapter.getCount() && adapter.isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private View bindPinnedView(int position) {
        // A fresh view, built without a convertView, is made only when the position changes or
        // layoutChildren has reset it.
        if (position != mPinnedPosition || mPinnedView == null) {
            View view = getAdapter().getView(position, null, this);
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // A positive layout height is used exactly; otherwise the view takes its natural
            // height.
            int heightSpec = (lp != null && lp.height > 0)
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            mPinnedView = view;
            mPinnedPosition = position;
        }
        return mPinnedView;
    }
}

// Stand-in for StfalconImageViewer (com.stfalcon.imageviewer): full-screen dialog showing the image at the
// start position, filled by the image loader.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.List;

public class StfalconImageViewer<T> {
	private final Builder<T> mBuilder;

	private StfalconImageViewer(Builder<T> builder) {
		mBuilder = builder;
	}

	public void show() {
		Context context = mBuilder.mContext;
		Dialog dialog = new Dialog(context, mBuilder.mHiddenStatusBar
				? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar);
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (mBuilder.mBackgroundColorRes != 0) {
			imageView.setBackgroundColor(context.getResources().getColor(mBuilder.mBackgroundColorRes, context.getTheme()));
		}
		// Only the start image is shown, with no paging or zoom, and an empty list throws here,
		// while the library logs a warning and shows nothing.
		mBuilder.mImageLoader.loadImage(imageView, mBuilder.mImages.get(mBuilder.mStartPosition));
		dialog.setContentView(imageView);
		dialog.show();
	}

	public static class Builder<T> {
		private final Context mContext;
		private final List<T> mImages;
		private final ImageLoader<T> mImageLoader;
		private int mStartPosition;
		/**
		 * This is false until set here, while the library hides the status bar by default.
		 */
		private boolean mHiddenStatusBar;
		private int mBackgroundColorRes;

		public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
			mContext = context;
			mImages = images;
			mImageLoader = imageLoader;
		}

		public Builder<T> withStartPosition(int position) {
			mStartPosition = position;
			return this;
		}

		public Builder<T> withHiddenStatusBar(boolean hidden) {
			mHiddenStatusBar = hidden;
			return this;
		}

		public Builder<T> withBackgroundColorResource(int colorRes) {
			mBackgroundColorRes = colorRes;
			return this;
		}

		public StfalconImageViewer<T> build() {
			return new StfalconImageViewer<>(this);
		}
	}
}

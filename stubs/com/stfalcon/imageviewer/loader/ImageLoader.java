// Stand-in for StfalconImageViewer (com.stfalcon.imageviewer): fills an image view with one image.
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

public interface ImageLoader<T> {
	void loadImage(ImageView imageView, T image);
}

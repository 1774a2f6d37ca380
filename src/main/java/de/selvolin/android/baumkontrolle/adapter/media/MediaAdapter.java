/*
 * Supplies a ViewPager with one zoomable image view per ImageData. Each view shows a placeholder
 * while a BitmapWorkerTask loads its bitmap in the background, using the feature's "Guid". Tapping
 * a page opens a full-screen StfalconImageViewer over the same image list, starting at that page.
 * The screen size is measured once in the constructor and limits how large pager bitmaps are
 * decoded. addImage fills the list, and getCount and getImageData read it.
 */
package de.selvolin.android.baumkontrolle.adapter.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.ui.widget.NLImageViewTouch;
import de.selvolin.android.feature.Feature;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MediaAdapter extends PagerAdapter {
    /**
     * Display size in pixels, read once at construction.
     */
    Point mFullSize;
    ArrayList<ImageData> mImages;
    /**
     * Held weakly so the adapter does not keep the context alive on its own; every use
     * dereferences it with get().
     */
    WeakReference<Context> mContext;

    public MediaAdapter(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        mContext = new WeakReference<Context>(context);
        mImages = new ArrayList<ImageData>();
        mFullSize = new Point();
        display.getSize(mFullSize);
    }

    public void addImage(String filename, Feature feature) {
        ImageData newImg = new ImageData();
        newImg.mPath = filename;
        // setFeature reads the EXIF date from mPath, which is why the path is assigned first.
        newImg.setFeature(feature);

        mImages.add(newImg);
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        // instantiateItem returns the view itself as the page key, so an identity check is enough
        // to match them.
        return v == obj;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final NLImageViewTouch imageView = new NLImageViewTouch(mContext.get(), null);
        int padding = mContext.get().getResources().getDimensionPixelSize(R.dimen.padding_medium);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full-screen viewer decodes each image by its feature ID at a 2500 by 2500
                // target, larger than the pager pages use.
                ImageLoader<ImageData> imageLoader = new ImageLoader<ImageData>() {
                    @Override
                    public void loadImage(ImageView imageView, ImageData image) {
                        Bitmap bmp = BitmapWorkerTask.decodeSampledBitmapFromID(mContext.get(), image.getID(), "Guid", 2500, 2500, true);
                        imageView.setImageBitmap(bmp);
                    }
                };

                StfalconImageViewer.Builder<ImageData> builder = new StfalconImageViewer.Builder<>(mContext.get(), mImages, imageLoader);
                // The captured page index makes the viewer open on the tapped image rather than
                // the first one.
                StfalconImageViewer<ImageData> imageViewer = builder.withStartPosition(position)
                        .withHiddenStatusBar(true)
                        .withBackgroundColorResource(R.color.white)
                        .build();
                imageViewer.show();
            }
        });

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        imageView.setLayoutParams(lp);
        Drawable placeholder = ResourcesCompat.getDrawable(mContext.get().getResources(), R.drawable.image_placeholder, null);

        // Both target dimensions use the shorter screen side; on a 1080 by 2340 screen, for
        // example, the bitmap is sized for a 1080 square.
        BitmapWorkerTask task = new BitmapWorkerTask(mContext.get(), imageView, placeholder, mImages.get(position).getFeature().getString("Guid"), "Guid",
                Math.min(mFullSize.x, mFullSize.y), Math.min(mFullSize.x, mFullSize.y), true);
        // The view is attached to the container before the load task starts, so the result has a
        // view in place to go into.
        container.addView(imageView, 0);
        task.execute();
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem returned for this page.
        container.removeView((NLImageViewTouch) object);
    }

    public ImageData getImageData(int position) {
        // Negative or too-large positions return null instead of throwing.
        if (position < 0)
            return null;

        if (position >= mImages.size())
            return null;

        return mImages.get(position);
    }
}

package de.selvolin.android.baumkontrolle.adapter.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import de.selvolin.android.Constants;
import de.selvolin.android.baumkontrolle.dao.media.MediaDao;

import java.lang.ref.WeakReference;

/**
 * Loads the image of one D_Attachment row in the background, down-sampled to about the requested
 * size, and shows it in the ImageView; the placeholder shows until then.
 */
public class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
    private static final Uri ATTACHMENT_URI = Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/table/" + MediaDao.MEDIA_TABLE);

    private final Context mContext;
    private final WeakReference<ImageView> mImageView;
    private final String mId;
    private final String mIdAttribute;
    private final int mReqWidth;
    private final int mReqHeight;
    private final boolean mFullImage;

    /**
     * @param fullImage true decodes the stored image (Data), false its thumbnail, or the image when
     *                  the row has no thumbnail
     */
    public BitmapWorkerTask(Context ctx, ImageView imageView, Drawable placeholder, String id, String idAttribute,
                            int reqWidth, int reqHeight, boolean fullImage) {
        // The application context keeps the task from holding an activity while it runs.
        mContext = ctx.getApplicationContext();
        // The view may be gone by the time the image is decoded.
        mImageView = new WeakReference<ImageView>(imageView);
        mId = id;
        mIdAttribute = idAttribute;
        mReqWidth = reqWidth;
        mReqHeight = reqHeight;
        mFullImage = fullImage;
        imageView.setImageDrawable(placeholder);
        // A recycled list row may start another load; only the latest one may set its image.
        imageView.setTag(id);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return decodeSampledBitmapFromID(mContext, mId, mIdAttribute, mReqWidth, mReqHeight, mFullImage);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = mImageView.get();
        // A different tag means the view was reused for another row, so this result is dropped.
        if (bitmap != null && imageView != null && mId.equals(imageView.getTag())) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns null when the row or its image does not exist.
     */
    public static Bitmap decodeSampledBitmapFromID(Context ctx, String id, String idAttribute, int reqWidth, int reqHeight, boolean fullImage) {
        byte[] data = fullImage ? null : loadImageData(ctx, id, idAttribute, MediaDao.MEDIA_ATTR_THUMBNAIL);
        if (data == null) {
            data = loadImageData(ctx, id, idAttribute, MediaDao.MEDIA_ATTR_DATA);
        }
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the size, so the full image is never held in memory just to
        // measure it.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // Returns null when the bytes are not an image BitmapFactory can decode.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static byte[] loadImageData(Context ctx, String id, String idAttribute, String column) {
        Cursor cursor = ctx.getContentResolver().query(ATTACHMENT_URI, new String[] { column }, idAttribute + " = ?", new String[] { id }, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first matching row is used.
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Largest power of two that keeps both sides at least the requested size, e.g. 4000x3000 for
     * 256x256 gives 8 (500x375).
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        // Half sides are compared, so inSampleSize stays 1 for images under twice the requested
        // size. For example, 300x300 for a request of 256x256 stays at 1.
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}

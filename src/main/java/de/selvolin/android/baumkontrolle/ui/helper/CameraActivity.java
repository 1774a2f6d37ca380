package de.selvolin.android.baumkontrolle.ui.helper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import de.selvolin.android.baumkontrolle.dao.media.MediaDao;
import de.selvolin.android.baumkontrolle.ui.general.BackPressAnimationActivity;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.ui.GUISupport;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base of the screens that take (camera) or pick (gallery) a picture for a tree. The picture is
 * kept as file images/&lt;Name&gt; and stored as a D_Attachment row of the tree (Data and Thumbnail
 * as JPEG); m_newInsertedMediaId is the Guid of that row once the result came back.
 */
public class CameraActivity extends BackPressAnimationActivity {

    /** keeps a row well below the 2 MB cursor window that reads it back */
    private static final int IMAGE_SIZE = 1600;
    private static final int THUMBNAIL_SIZE = 256;
    private static final String STATE_REQUEST_CODE = "CameraActivity.requestCode";
    private static final String STATE_TREE_ID = "CameraActivity.treeId";
    private static final String STATE_FILE = "CameraActivity.file";

    protected String m_newInsertedMediaId = null;

    private int mMediaRequestCode = -1;
    private String mMediaTreeId;
    private File mMediaFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the camera app may push this activity out of memory
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_FILE)) {
            mMediaRequestCode = savedInstanceState.getInt(STATE_REQUEST_CODE);
            mMediaTreeId = savedInstanceState.getString(STATE_TREE_ID);
            mMediaFile = new File(savedInstanceState.getString(STATE_FILE));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMediaFile != null) {
            outState.putInt(STATE_REQUEST_CODE, mMediaRequestCode);
            outState.putString(STATE_TREE_ID, mMediaTreeId);
            outState.putString(STATE_FILE, mMediaFile.getAbsolutePath());
        }
    }

    public void startCamera(int requestCode, String treeId) {
        prepareMedia(requestCode, treeId);
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mMediaFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, requestCode);
    }

    public void startPicturePicker(int requestCode, String treeId) {
        prepareMedia(requestCode, treeId);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Bild auswählen"), requestCode);
    }

    private void prepareMedia(int requestCode, String treeId) {
        m_newInsertedMediaId = null;
        mMediaRequestCode = requestCode;
        mMediaTreeId = treeId;
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.GERMANY).format(new Date()) + ".jpg";
        mMediaFile = new File(GeneralUtils.getPictureSaveFolder(this, true, false), name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mMediaFile == null || requestCode != mMediaRequestCode) {
            return;
        }
        File file = mMediaFile;
        mMediaFile = null;
        if (resultCode != RESULT_OK) {
            file.delete();
            return;
        }
        try {
            // a picked picture is copied, so that it is kept like a taken one
            if (!file.exists() && data != null && data.getData() != null) {
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    FileUtils.copyInputStreamToFile(in, file);
                }
            }
            Map<String, Object> values = getImageValues(loadImage(file));
            values.put(MediaDao.MEDIA_ATTR_TREE_ID, mMediaTreeId);
            values.put(MediaDao.MEDIA_ATTR_NAME, file.getName());
            values.put(MediaDao.MEDIA_ATTR_EXTENSION, "jpg");
            values.put(MediaDao.MEDIA_ATTR_DATATYPE, "image/jpeg");
            values.put("RecordState", 0);
            values.put("LastChange", new Date());
            m_newInsertedMediaId = new LocalFeatureProvider().insert(this, MediaDao.MEDIA_TABLE, values);
        } catch (IOException e) {
            // m_newInsertedMediaId stays null
        }
        if (m_newInsertedMediaId == null) {
            GUISupport.notifyError(this, "Das Bild konnte nicht gespeichert werden.");
        }
    }

    /**
     * The picture upright and down-sampled to about IMAGE_SIZE px.
     */
    private static Bitmap loadImage(File file) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= IMAGE_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (image == null) {
            throw new IOException("no image: " + file);
        }
        Matrix rotation = new Matrix();
        rotation.postRotate(new ExifInterface(file.getAbsolutePath()).getRotationDegrees());
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), rotation, true);
    }

    /**
     * The D_Attachment image columns for the picture: Data (at most IMAGE_SIZE px) and Thumbnail
     * (at most THUMBNAIL_SIZE px), both JPEG.
     */
    public static Map<String, Object> getImageValues(Bitmap image) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put(MediaDao.MEDIA_ATTR_DATA, toJpeg(image, IMAGE_SIZE));
        values.put(MediaDao.MEDIA_ATTR_THUMBNAIL, toJpeg(image, THUMBNAIL_SIZE));
        return values;
    }

    private static byte[] toJpeg(Bitmap image, int maxSize) {
        float scale = Math.min(1f, (float) maxSize / Math.max(image.getWidth(), image.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }
}

/*
 * Pairs one image file path with its Feature record, reading the ID, name, comments and binary
 * data from the feature's attributes. When no feature is set, the getters return "" or null
 * instead. setFeature also reads and caches the display date from the file's EXIF data, so mPath
 * must be set before it is called. setInfo writes the comment back into the feature and raises
 * mChanged only when the text actually differs.
 */
package de.selvolin.android.baumkontrolle.adapter.media;

import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import de.selvolin.android.feature.Feature;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageData {
    public String mPath = "";
    private Feature mFeature = null;
    private String mCreatedDate = null;
    public boolean mChecked = false;
    /**
     * Set to true by setInfo when the comment changes; nothing in this class resets it.
     */
    public boolean mChanged = false;
    public byte[] m_data = null;


    public String getID() {
        if (mFeature == null)
            return "";

        return mFeature.getID();
    }

    public String getName() {
        if (mFeature == null)
            return "";

        return mFeature.getString("Name");
    }

    public String getInfo() {
        if (mFeature == null)
            return "";

        return mFeature.getString("Comments");
    }


    public byte[] getData() {
        if (mFeature == null)
            return null;

        return (byte[]) mFeature.getAttribute("Data");
    }

    public void setInfo(String value) {
        if (mFeature == null)
            return;

        // With a stored comment, any different value counts as a change; with none stored, only a
        // non-empty value does, so setting "" on a missing comment leaves mChanged false.
        if ((mFeature.getAttribute("Comments") != null)) {
            String comment = mFeature.getAttribute("Comments").toString();
            if (!value.equals(comment))
                mChanged = true;
        } else {
            if (!TextUtils.isEmpty(value))
                mChanged = true;
        }
        mFeature.setAttribute("Comments", value);
    }

    public Feature getFeature() {
        return mFeature;
    }

    public String getDate() {

        // null means the EXIF data has not been read yet; a file without an EXIF date caches "",
        // so the file is opened only once.
        if (mCreatedDate == null) {
            try {
                ExifInterface ef = new ExifInterface(mPath);
                mCreatedDate = ef.getAttribute(ExifInterface.TAG_DATETIME);
                if (mCreatedDate != null) {
                    // Converts the EXIF "yyyy:MM:dd HH:mm:ss" text to a day-month-year string and
                    // drops the time of day.
                    SimpleDateFormat dateTimeFormatOrig = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
                    SimpleDateFormat dateTimeFormatnew = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

                    Date date = dateTimeFormatOrig.parse(mCreatedDate);
                    mCreatedDate = dateTimeFormatnew.format(date);

                }
                if (mCreatedDate == null)
                    mCreatedDate = "";

            } catch (Exception e) {
                // Any read or parse failure gives "" for this call.
                return "";
            }
        }
        return mCreatedDate;
    }

    /**
     * Stores the feature and immediately reads the EXIF date from mPath, so the date is cached
     * before the image is displayed.
     */
    public void setFeature(Feature value) {
        mFeature = value;
        // force create date
        getDate();
    }

}

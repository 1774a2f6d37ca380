/*
 * A key/text pair passed as a parcelable list to the number picker dialog: mKey is the number
 * reported and matched against the current value, mValue the text shown on the wheel. Parcel
 * writing and reading keep the same order, int then string.
 */
package de.selvolin.android.baumkontrolle.ui.widget;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A PickerItem is a key/value pair to be used with the number picker dialog
 */
public class PickerItem implements Parcelable 
{
	//key
	public int mKey;
	//human readable text
	public String mValue;
	
	 public static final Parcelable.Creator<PickerItem> CREATOR = new Parcelable.Creator<PickerItem>() {
	        @Override
	        public PickerItem createFromParcel(Parcel in) {
	            return new PickerItem(in);
	        }

	        @Override
	        public PickerItem[] newArray(int size) {
	            return new PickerItem[size];
	        }
	    };
	    
	    /**
	     * Must read the fields in the same order writeToParcel writes them.
	     */
	    private PickerItem(Parcel in) {
	    	mKey = in.readInt();
	    	mValue = in.readString();
	    }

	    public PickerItem(int key, String value)	{
	    	this.mKey = key;
	    	this.mValue = value;
	    }

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mKey);
			dest.writeString(mValue);
		}
}

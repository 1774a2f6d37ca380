/*
 * Array-backed feature that stores schema attributes in an Object array sized by the schema's
 * attribute count. It also keeps a lazily created map of extra attributes outside the schema. A
 * modified flag is derived from a count of set calls, so filling each empty slot once does not
 * mark the feature changed. setModified clears both the flag and the count.
 */
package de.selvolin.android.feature;

import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Basic implementation of a Feature.
 */
public class BasicFeature extends AbstractBasicFeature implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = BasicFeature.class.getSimpleName();
	/**
	 * The feature's attributes.
	 */
	private Object[] attributes;

	/**
	 * Number of indexed setAttribute calls since the last setModified. It is compared against the
	 * attribute count.
	 */
	private short modCount = 0;
	private boolean modified = false;
	private Map<String, Object> extraAttributes;

	/**
	 * Creates a Feature with the given id and all attributes set to null.
	 * 
	 * @param id
	 */
	public BasicFeature(String id, FeatureSchema featureSchema) {
		super(id, featureSchema);
		this.attributes = new Object[featureSchema.getAttributeCount()];

	}

	/**
	 * Creates a Feature with attributes set to null.
	 */
	public BasicFeature(FeatureSchema featureSchema) {

		this(FeatureUtil.createDefaultFeatureId(), featureSchema);
	}

	/**
	 * The new array is kept by reference, and modCount is left untouched. The feature is marked
	 * modified when the length differs, or when any previously non-null slot now holds a different
	 * reference; equal but distinct objects count as changes.
	 */
	public void setAttributes(Object[] attributes) {
		Object[] attributesOld = this.attributes;
		this.attributes = attributes;
		if (attributes != null) {
			if (attributesOld.length != attributes.length) {
				this.modified = true;
			} else {
				for (int i = 0; i < attributes.length; i++) {
					if (attributesOld[i] != null
							&& attributesOld[i] != attributes[i]) {
						this.modified = true;
						break;
					}
				}
			}
		}
	}

	public void setAttribute(int attributeIndex, Object newAttribute) {

		// Index -1 marks a name the schema did not resolve. The call is logged and dropped.
		if (attributeIndex == -1) {
			Log.d(TAG, "Attrib ute nicht vorhanden: " + newAttribute);
			return;
		}
		this.modCount++;
		// With 3 attributes, the first three sets into empty slots leave modified false. A fourth
		// set, where modCount 4 > 3, or any overwrite of a non-null slot marks the feature
		// modified.
		if (this.attributes[attributeIndex] != null
				|| this.modCount > this.attributes.length) {
			this.modified = true;

		}
		this.attributes[attributeIndex] = newAttribute;
	}

	public Object getAttribute(int i) {
		// Index -1 reads as null, matching the setter, which ignores it.
		if (i == -1) {
			return null;
		}
		return attributes[i];
	}

	/**
	 * The internal array itself is returned, so writes through it bypass modified tracking.
	 */
	public Object[] getAttributes() {
		return attributes;
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Setzt das Modified-Flag und den Aenderungszaehler zurueck.
	 * 
	 * @param modified
	 *            the modified to set
	 */
	public void setModified(boolean modified) {
		this.modified = modified;
		// Resetting the counter means the next round of first-time sets is again not counted as a
		// change.
		this.modCount = 0;
	}

	public void setExtraAttribute(String key, Object value) {
		if (extraAttributes == null) {
			// The map is created only for a non-null value, so a null set before the map exists is
			// dropped. Once the map exists, nulls are stored.
			if (value != null) {
				extraAttributes = new HashMap<String, Object>();
				extraAttributes.put(key, value);
			}
		} else {
			extraAttributes.put(key, value);
		}
	}

	public Object getExtraAttribute(String key) {
		if (extraAttributes != null) {
			return extraAttributes.get(key);
		}
		return null;
	}

	public String getExtraAttributeAsString(String key) {
		Object extra = getExtraAttribute(key);
		if (extra != null) {
			return extra.toString();
		}
		return null;
	}
	
}

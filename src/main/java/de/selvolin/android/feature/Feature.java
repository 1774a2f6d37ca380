package de.selvolin.android.feature;

import com.vividsolutions.jts.geom.Geometry;

import java.util.Date;

/**
 * A row of a table or view: an id (the Guid), attributes described by a {@link FeatureSchema}
 * and extra attributes that are not stored.
 */
public interface Feature {

	void setSchema(FeatureSchema schema);

	FeatureSchema getSchema();

	/**
	 * The Guid of the row.
	 */
	String getID();

	String getCode();

	Date getDate(String attributeName);

	/**
	 * The index is a position in the schema. FeatureSchema.getAttributeIndex gives -1 for an
	 * unknown name.
	 */
	void setAttribute(int attributeIndex, Object newAttribute);

	void setAttribute(String attributeName, Object newAttribute);

	Object getAttribute(int attributeIndex);

	Object getAttribute(String attributeName);

	Object[] getAttributes();

	String getString(int attributeIndex);

	String getString(String attributeName);

	int getInteger(String attributeName);

	double getDouble(String attributeName);

	boolean hasGeometry();

	Geometry getGeometry();

	Feature clone(boolean deep);

	/**
	 * Kept beside the schema attributes and not stored.
	 */
	void setExtraAttribute(String key, Object value);

	Object getExtraAttribute(String key);
}

/*
 * Abstract feature that holds an id and a schema, and leaves indexed attribute storage to a
 * subclass through getAttribute(int) and setAttribute(int, Object). Name-based accessors resolve
 * each name to an index through the schema, then read the value and convert it to a String, int,
 * double or Date, with fallbacks for null or mismatched types. Static helpers copy any Feature
 * into a new BasicFeature and order features by geometry, then id, then hash code.
 */
package de.selvolin.android.feature;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.util.Assert;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Basic implementation of a Feature.
 */
public abstract class AbstractBasicFeature implements Feature, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The feature's schema.
	 */
	private FeatureSchema schema;

	private String id;

	private final int code = -1;

	/**
	 * Creates a Feature with the given id and schema.
	 * 
	 * @param _id
	 */
	public AbstractBasicFeature(String _id, FeatureSchema featureSchema) {
		id = _id;
		this.schema = featureSchema;
	}

	@Override
	public void setSchema(FeatureSchema schema) {
		this.schema = schema;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getCode() {
		// Any exception while looking up "code" yields null, the same result as a missing or null
		// value.
		try {
			Object o = getAttribute("code");
			if (o == null) {
				return null;
			}
			if (o instanceof String) {
				return ((String) o).toString();
			}
			return o.toString();
		} catch (Exception e) {
		}
		return null;

	}

	/**
	 * A Date value is returned as is; otherwise its string form is parsed with the first pattern,
	 * then the second. If both fail and the value is null, the cast below gives null; any other
	 * unparseable value throws there and ends in the current time.
	 */
	public Date getDate(String attrs) {
		Object odate = getAttribute(attrs);
		if (odate instanceof Date) {
			return (Date) odate;
		}
		// Only non-Date values reach this point, so the dd.MM.yyyy formatting in getString(int)
		// never feeds these parsers.
		String dateStr = getString(attrs);
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm.SSS");
		try {
			return format1.parse(dateStr);
		} catch (Exception e) {
			try {
				return format2.parse(dateStr);
			} catch (Exception e1) {

				try {
					return (Date) getAttribute(attrs);
				} catch (Exception e2) {
				}

				return new Date();
			}

		}

	}

	/**
	 * Replaces the id and returns the previous one, so the caller can still find the feature under
	 * its old key.
	 */
	public String modifyIdTo(String newId) {
		String oldId = id;
		this.id = newId;
		return oldId;
	}

	public void setAttribute(String attributeName, Object newAttribute) {
		// If the schema maps the name to -1, BasicFeature's indexed setter logs it and ignores the
		// call.
		setAttribute(schema.getAttributeIndex(attributeName), newAttribute);
	}

	public void setGeometry(Geometry geometry) {
		setAttribute(schema.getGeometryIndex(), geometry);
	}

	public Object getAttribute(String name) {
		return getAttribute(schema.getAttributeIndex(name));
	}

	/**
	 * @return the attribute value as a <tt>String</tt> (via toString) or an
	 *         empty string if the value is null
	 */
	public String getString(int attributeIndex) {
		// A null value gives an empty string, and a Date is formatted as dd.MM.yyyy HH:mm:ss in
		// the default locale, so string results never show Date.toString().
		Object result = getAttribute(attributeIndex);

		if (result != null) {
			if (result instanceof Date) {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"dd.MM.yyyy HH:mm:ss", Locale.getDefault());
				return sdf.format(result);
			}
			return result.toString();
		}

		return "";
	}

	public int getInteger(String attributeName) {
		return getInteger(schema.getAttributeIndex(attributeName));
	}

	public int getInteger(int attributeIndex) {
		Object result = getAttribute(attributeIndex);
		if (result == null) {
			return 0;
		} else {
			// A Number is truncated by intValue, so 3.9 gives 3. Any other value is parsed from
			// its text, which throws NumberFormatException for text such as "abc". A null value
			// gives 0.
			try {
				return ((Number) result).intValue();
			} catch (Exception e) {

			}
			return Integer.parseInt(result.toString());
		}
	}

	public double getDouble(String attributeName) {
		return getDouble(schema.getAttributeIndex(attributeName));
	}

	public double getDouble(int attributeIndex) {
		Object result = getAttribute(attributeIndex);
		if (result == null) {
			return 0;
		} else {
			// A null value gives 0, but a value that is not a Number throws ClassCastException.
			return ((Number) result).doubleValue();
		}
	}

	public String getString(String attributeName) {
		return getString(schema.getAttributeIndex(attributeName));
	}

	public boolean hasGeometry() {
		try {
			Object lat = getAttribute("GpsLatitude");
			Object lon = getAttribute("GpsLongitude");
			Object geo = getAttribute("GroupGeometry");
			// If Type is null, unboxing it throws NullPointerException, and the catch turns that
			// into false.
			int type = (Integer) getAttribute("Type");
			// type 0 is located by GPS coordinates, other types by a group geometry
			if (type == 0) {
				return lat != null && lon != null;
			} else {
				return geo != null;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public Geometry getGeometry() {
		int geometryIndex = schema.getGeometryIndex();
		// A negative geometry index means the schema has no geometry, so the result is null
		// instead of an array lookup.
		return (geometryIndex >= 0) ? (Geometry) getAttribute(schema
				.getGeometryIndex()) : null;
	}

	public FeatureSchema getSchema() {
		return schema;
	}

	public Object clone() {
		// The no-argument clone is deep, so the geometry is copied too.
		return clone(true);
	}

	public Feature clone(boolean deep) {
		return clone(this, deep);
	}

	/**
	 * Clones the given Feature into a new BasicFeature.
	 * 
	 * @param f
	 *            the Feature to clone
	 * @param deep
	 *            whether the geometry is cloned as well
	 */
	public static BasicFeature clone(Feature f, boolean deep) {
		// The clone shares the source's schema instance. Every Geometry-typed column is filled
		// from f.getGeometry() and cloned only when deep; all other values are copied by
		// reference.
		BasicFeature clone = new BasicFeature(f.getID(), f.getSchema());
		for (int i = 0; i < f.getSchema().getAttributeCount(); i++) {
			if (Geometry.class.isAssignableFrom(f.getSchema()
					.getAttributeClass(i))) {
				Geometry geometry = null;
				geometry = f.getGeometry();
				if (geometry != null) {
					geometry = deep ? (Geometry) geometry.clone() : geometry;
				}
				clone.setAttribute(i, geometry);
			} else {
				clone.setAttribute(i, f.getAttribute(i));
			}
		}
		return clone;
	}

	public int compareTo(Feature o) {
		return compare(this, o);
	}

	/**
	 * Geometry decides the order only when both features have one. Otherwise the order falls back
	 * to id string order, then to the hash code difference.
	 */
	public static int compare(Feature a, Feature b) {
		if (a == b) {
			return 0;
		}
		Geometry ga = a.getGeometry();
		Geometry gb = b.getGeometry();
		if (ga != null && gb != null) {
			int geoCompare = ga.compareTo(gb);
			if (geoCompare != 0) {
				return geoCompare;
			}
		}
		if (!a.getID().equals(b.getID())) {
			return a.getID().compareTo(b.getID());
		}
		if (a.hashCode() != b.hashCode()) {
			return a.hashCode() - b.hashCode();
		}
		// Reaching here means two distinct features tie on geometry, id and hash code. JTS Assert
		// throws at this point, so the return below is not reached.
		Assert.shouldNeverReachHere();
		return -1;
	}

}

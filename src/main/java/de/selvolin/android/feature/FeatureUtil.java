package de.selvolin.android.feature;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.util.Assert;

import de.selvolin.android.geom.util.JTSSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Static helpers for features; attribute lookups by name try the exact name, then lowercase, then
 * uppercase.
 */
public class FeatureUtil {

	/**
	 * Creates a modified Feature out of the given geometry, using the specified
	 * FeatureType.
	 * 
	 * @param g
	 *            A geometry. WARNING: the method does not check if the
	 *            geometry's type agrees with the geometry attribute type of
	 *            fType.
	 * @param fType
	 *            A FeatureType that must have a geometry-primitive attribute.
	 * @return A feature with FeatureType = fType and Geometry = g.
	 */
	public static Feature toFeature(Geometry g, FeatureSchema fType) {
		BasicFeature f = new BasicFeature(fType);
		f.setGeometry(g);
		// Marked modified so the feature counts as changed, unlike features built by
		// createFeature.
		f.setModified(true);
		return f;
	}

	public static String createDefaultFeatureId() {
		return "fid-" + UUID.randomUUID();
	}

	public static List<Geometry> toGeometries(Collection<Feature> features) {
		ArrayList<Geometry> res = new ArrayList<Geometry>();
		Iterator<Feature> i = features.iterator();
		while (i.hasNext()) {
			Feature feature = i.next();
			res.add(feature.getGeometry());
		}
		return res;
	}

	public static void copyAttributes(Feature srcFeature, Feature distFeature) {
		// Indices come from the source schema, so the target must have at least as many attributes
		// in the same order.
		for (int i = 0; i < srcFeature.getSchema().getAttributeCount(); i++) {
			distFeature.setAttribute(i, srcFeature.getAttribute(i));
		}
	}

	public static boolean areAllNonSpatialAttributesNull(Feature feature) {
		for (int i = 0; i < feature.getSchema().getAttributeCount(); i++) {
			// Geometry-typed attributes are skipped; a feature with only a geometry counts as all
			// null.
			if (!Geometry.class
					.isAssignableFrom(feature.getSchema().getAttributeClass(i))) {
				if (feature.getAttribute(i) != null)
					return false;
			}
		}
		return true;
	}

	public static boolean hasAttribute(Feature f, String strAttName) {
		boolean hasAttribute = false;
		// Check case sensitive
		if (f.getSchema().hasAttribute(strAttName)) {
			hasAttribute = true;
		} else {
			// If not found check to lowercase
			if (f.getSchema().hasAttribute(strAttName.toLowerCase())) {
				hasAttribute = true;
			} else {
				// It not found at all check to uppercase.
				if (f.getSchema().hasAttribute(strAttName.toUpperCase())) {
					hasAttribute = true;
				}
			}
		}
		return hasAttribute;
	}

	/**
	 * Provides the attribute value.
	 * 
	 * @param f
	 *            The feature.
	 * @param strAttName
	 *            The attribute name.
	 * @return The attribute value.
	 */
	public static Object getAttribute(Feature f, String strAttName) {
		Object result = null;
		// Check case sensitive
		if (f.getSchema().hasAttribute(strAttName)) {
			result = f.getAttribute(strAttName);
		} else {
			// If not found check to lowercase
			String attLowerCase = strAttName.toLowerCase();
			if (f.getSchema().hasAttribute(attLowerCase)) {
				result = f.getAttribute(attLowerCase);
			} else {
				// It not found at all check to uppercase.
				String attUpperCase = strAttName.toUpperCase();
				if (f.getSchema().hasAttribute(attUpperCase)) {
					result = f.getAttribute(attUpperCase);
				} else {
					// Unlike hasAttribute, an unknown name throws here; callers that tolerate a
					// missing attribute must check hasAttribute first.
					throw new IllegalArgumentException("Unknown feature attribute " + strAttName + ".");
				}
			}
		}
		return result;
	}

	/**
	 * Get a boolean value from an attribute.
	 * 
	 * @param f
	 *            The feature.
	 * @param strAttName
	 *            The attribute name.
	 * @return The attribute value for the name or false if not found or value
	 *         not valid.
	 */
	public static boolean getBooleanAttribute(Feature f, String strAttName) {
		boolean result = false;
		// Any exception, including an unknown attribute, yields false.
		try {
			Object objValue = getAttribute(f, strAttName);
			if (objValue == null) {
				result = false;
			} else {
				if (objValue instanceof Boolean) {
					result = (Boolean) objValue;
				} else if (objValue instanceof Number) {
					// The value is truncated to int first, so 0.5 gives false and 2.0 gives true;
					// negative numbers give false.
					int numInt = ((Number) objValue).intValue();
					result = numInt > 0 ? true : false;
				} else {
					// Simple string compare, nothing else.
					result = objValue.toString().equalsIgnoreCase("true");
				}
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	
	/**
	 * Gets a String representation of the attribute.
	 * @param f       The feature.
	 * @param attributeName The attribute name.
	 * @return The string value of the attribute.
	 */
	public static String getString(Feature f, String attributeName) {
		// Throws for an unknown attribute; only a null value becomes the empty string.
		final Object result = getAttribute(f, attributeName);
		if (result != null) {
			return result.toString();
		} else {
			return "";
		}
	}

	/**
	 * Provides the class for the attribute name.
	 * 
	 * @param fType
	 *            The featureschema.
	 * @param strAttName
	 *            The attribute name.
	 * @return The class for the attribute name.
	 */
	public static Class<?> getAttributeClass(FeatureSchema fType, String strAttName) {
		Class<?> result = null;
		// Check case sensitive
		if (fType.hasAttribute(strAttName)) {
			result = fType.getAttributeClass(strAttName);
		} else {
			// If not found check to lowercase
			String attLowerCase = strAttName.toLowerCase();
			if (fType.hasAttribute(attLowerCase)) {
				result = fType.getAttributeClass(attLowerCase);
			} else {
				// It's not found at all . check to uppercase.
				result = fType.getAttributeClass(strAttName.toUpperCase());
			}
		}
		return result;
	}

	/**
	 * Returns the lowercased id of the feature without a leading table name,
	 * e.g. Table.Id becomes id. If no table name is part of the id, the
	 * complete lowercased id is returned.
	 * 
	 * @param f
	 *            The feature.
	 * @return The id without the table name. If no table name is set we return
	 *         the normal feature id.
	 */
	public static String getFeatureIDWithoutTable(Feature f) {
		// The id is lowercased before the table prefix is cut, so "Table.Id" gives "id"; a null id
		// fails here, not in the overload.
		return getFeatureIDWithoutTable(f.getID().toLowerCase());
	}

	/**
	 * 'Table'.'id' is the format for an id. getFeatureIDWithoutTable returns
	 * the part after the first dot if one is found. Otherwise the id itself
	 * is returned, or null if the id is null.
	 * 
	 * @param strID
	 *            The id. Can be 'Table'.'id' or only 'id'.
	 * @return The id without the table name. If no table name is set we return
	 *         the normal feature id.
	 */
	public static String getFeatureIDWithoutTable(String strID) {
		if (strID == null) {
			return null;
		}
		// Only the first dot counts: "a.b.c" gives "b.c".
		int intDot = strID.indexOf(".");
		if (intDot > -1) {
			return strID.substring(intDot + 1);
		} else {
			return strID;
		}
	}

	public static Feature createFeature(FeatureSchema fType) {
		try {
			return createFeature(fType, null, null);
		} catch (Exception e) {
			Assert.shouldNeverReachHere(e.getMessage());
			return null;
		}
	}

	public static Feature createFeature(FeatureSchema fType, Geometry geom) {
		try {
			return createFeature(fType, null, geom);
		} catch (Exception e) {
			Assert.shouldNeverReachHere(e.getMessage());
			return null;
		}
	}
	public static Feature createFeature(FeatureSchema fType, String newFid, Geometry geom) {  
		try {
			// A null id is replaced by "fid-" plus a random UUID, so ids from this path never
			// collide in practice.
			String s = (newFid == null) ? createDefaultFeatureId() : newFid;
			final BasicFeature bf = new BasicFeature(s, fType);
			final Object[] arrData = buildEmptyObjectArray4FeatureType(fType, geom);
			bf.setAttributes(arrData);
			return bf;
		} catch (Exception e) {
			Assert.shouldNeverReachHere(e.getMessage());
			return null;
		}
	}

	private static Object[] buildEmptyObjectArray4FeatureType(FeatureSchema ft, Geometry geom) {
		final Object[] arrObj = new Object[ft.getAttributeCount()];
		for (int i = 0; i < arrObj.length; i++) {
			// Only attribute classes that are Geometry or a subclass of it get a geometry.
			if (Geometry.class.isAssignableFrom(ft.getAttributeClass(i))) {
				// When geom is null, each geometry attribute gets an empty geometry of its
				// declared class instead of null.
				arrObj[i] = getGeometryOrEmptyGeometry(geom, ft.getAttributeClass(i));
			} else {
				arrObj[i] = null;
			}
		}
		return arrObj;
	}

	private static Geometry getGeometryOrEmptyGeometry(Geometry geom, Class geomClass) {
		if (geom != null) {
			return geom;
		}
		return JTSSupport.createEmptyGeom(geomClass);
	}

	/**
	 * Returns the string representation of an attribute.
	 * 
	 * @param f
	 *            The feature.
	 * @param attrName
	 *            The attribute name.
	 * @return The string representation of the value, or null if the value
	 *         is null.
	 */
	public static String toString(Feature f, String attrName) {
		String strResult = null;
		final Object attrValue = getAttribute(f, attrName);
		if (attrValue != null) {
			strResult = attrValue.toString();
		}
		return strResult;
	}

	public static class IDComparator implements Comparator<Feature> {
		public int compare(Feature f1, Feature f2) {
			// Ordering by id only; null ids throw.
			return f1.getID().compareTo(f2.getID());
		}
	}
}

/*
 * Describes a feature's attributes as two parallel lists of names and classes, plus a
 * name-to-position map for lookup and the position of the first geometry attribute. addAttribute
 * keeps all of these in step, so an index from getAttributeIndex addresses both lists.
 */
package de.selvolin.android.feature;

import com.vividsolutions.jts.geom.Geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Names and classes of the attributes of a feature, in order, and the name of its table.
 * An unknown attribute name has the index -1.
 */
public class FeatureSchema implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * Stays -1 until a Geometry attribute is added.
	 */
	private int geometryIndex = -1;
	private final List<String> attributeNames = new ArrayList<String>();
	private final List<Class<?>> attributeClasses = new ArrayList<Class<?>>();
	private final Map<String, Integer> attributeIndexes = new HashMap<String, Integer>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The first geometry attribute added becomes the geometry of the feature.
	 */
	public void addAttribute(String attributeName, Class<?> attributeClass) {
		// A null class is never taken as geometry. For example, adding "Guid" (String) and then
		// "Shape" (Polygon) sets the index to 1, and a later geometry attribute leaves it at 1.
		if (geometryIndex < 0 && attributeClass != null && Geometry.class.isAssignableFrom(attributeClass)) {
			geometryIndex = attributeNames.size();
		}
		// The index is the list size before the add. A repeated name points the map at its newest
		// position, while both lists keep the old entry as well.
		attributeIndexes.put(attributeName, attributeNames.size());
		attributeNames.add(attributeName);
		attributeClasses.add(attributeClass);
	}

	public int getAttributeCount() {
		return attributeNames.size();
	}

	public int getAttributeIndex(String attributeName) {
		Integer index = attributeIndexes.get(attributeName);
		return index == null ? -1 : index;
	}

	public boolean hasAttribute(String attributeName) {
		return attributeIndexes.containsKey(attributeName);
	}

	public String getAttributeName(int attributeIndex) {
		return attributeNames.get(attributeIndex);
	}

	public Class<?> getAttributeClass(int attributeIndex) {
		return attributeClasses.get(attributeIndex);
	}

	public Class<?> getAttributeClass(String attributeName) {
		// The name must exist: an unknown name gives index -1, and List.get(-1) throws
		// IndexOutOfBoundsException.
		return getAttributeClass(getAttributeIndex(attributeName));
	}

	public int getGeometryIndex() {
		return geometryIndex;
	}
}

/*
 * Plain container pairing a Mapbox Point with its PointAnnotation, GeoJSON Feature, a JSON
 * primitive and the app's feature object; only the one-argument constructor sets a field.
 */
package de.selvolin.android.map;

import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation;

public class TreeData {
	public JsonPrimitive m_data;
	public PointAnnotation m_symbol;
	public Feature m_feature;
	public Point m_point;

	public de.selvolin.android.feature.Feature m_tcFeature; 
	
	public TreeData() {};
	public TreeData(Point pt) {
		m_point = pt;
	};
}

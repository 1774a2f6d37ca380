/*
 * Groups a list of TreeData entries with a string, a GeoJSON Feature and the app's feature object
 * given at construction; getTreePoints copies each entry's point into a new list in list order,
 * nulls included.
 */
package de.selvolin.android.map;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;

import java.util.ArrayList;

public class TreeGroupData {
	public String m_data;
	public Feature m_feature;
	public ArrayList<TreeData> m_points = new ArrayList<>();
	public TreeGroupData(de.selvolin.android.feature.Feature f) {
		m_tcFeature = f;
	}

	de.selvolin.android.feature.Feature m_tcFeature;
	
	public ArrayList<Point> getTreePoints() {
		ArrayList<Point> all = new ArrayList<>();
		for (int i=0;i<m_points.size();i++) {
			all.add(m_points.get(i).m_point);
		}
		return all;
	}
}

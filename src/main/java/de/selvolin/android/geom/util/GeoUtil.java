/*
 * Static helpers for JTS geometry: turning coordinate arrays and envelopes into envelopes and
 * rectangular polygons, measuring distance, polyline length and ring area, collecting vertices
 * inside a search window, picking the nearest coordinate, and testing for height values.
 * Distances, lengths and areas use only x and y. area uses the shared static factory, while
 * toPolygon creates its own.
 */
package de.selvolin.android.geom.util;

import com.vividsolutions.jts.algorithm.PointLocator;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryComponentFilter;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Location;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class GeoUtil {
	private static final GeometryFactory geofac = new GeometryFactory();

	/**
	 * Expects x1, y1, x2, y2 order, and Envelope sorts each pair, so [5, 1, 2, 4] gives x 2..5 and
	 * y 1..4. Null or any other length returns null.
	 */
	public static Envelope coordsAsEnvelope(double[] coords) {
		Envelope result = null;
		if (coords != null && coords.length == 4) {
			result = new Envelope(coords[0], coords[2], coords[1], coords[3]);
		}

		return result;
	}
	
	public static Geometry toGeometry(Envelope env, double grow) {
		Geometry result = null;
		if (env != null) {

			// The margin is grow times the longer side, added on every side: a 10 by 4 envelope
			// with grow 0.1 expands by 1 to 12 by 6. The passed envelope itself is modified.
			if (grow != 0) {
				double h = env.getHeight();
				double w = env.getWidth();
				double l = h;
				if (w > h)
					l = w;

				double expandBy = l * grow;
				env.expandBy(expandBy);
			}

			double minX = env.getMinX();
			double minY = env.getMinY();
			double maxX = env.getMaxX();
			double maxY = env.getMaxY();
			result = toPolygon(minX, minY, maxX, maxY);
		}
		return result;
	}

	/**
	 * The ring runs counter-clockwise from the lower-left corner and repeats it as a fifth point,
	 * because JTS rings must be closed.
	 */
	public static Polygon toPolygon(double minX, double minY, double maxX, double maxY) {
		Coordinate c1 = new Coordinate(minX, minY);
		Coordinate c2 = new Coordinate(maxX, minY);
		Coordinate c3 = new Coordinate(maxX, maxY);
		Coordinate c4 = new Coordinate(minX, maxY);
		Coordinate c5 = new Coordinate(minX, minY);
		Coordinate[] coo = new Coordinate[] { c1, c2, c3, c4, c5 };

		GeometryFactory geomfac = new GeometryFactory();
		LinearRing lr = geomfac.createLinearRing(coo);
		return geomfac.createPolygon(lr, null);
	}

	
    public static double distance( Coordinate p1, Coordinate p2 ) {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        return Math.sqrt(dx * dx + dy * dy);
    }
    /**
     * Returns an array of length two, containing the total length at position 0 and the last segment at position 1.
     * @return Array of double that contains the total length and the length of the last segment at  a index 1.
     */
    public static double[] length(Coordinate[] coords) {
        // Fewer than two coordinates leave both values 0. For (0,0), (3,4), (3,10) the segments
        // are 5 and 6, giving [11, 6].
        double[] result = new double[]{ 0, 0 };
        for ( int i = 0; i < coords.length -1; i++ ) {
            result[1] = distance(coords[i],coords[i+1]);
            result[0] += result[1];
        }

        return result;
    }
    
    public static double area(Coordinate[] coords){
        double result = 0;
        int l = coords.length;
        // A ring needs at least three points, so fewer give 0. A 2 by 2 square given as its four
        // corners has area 4.
        if (l>2){
            // close the ring by repeating the first coordinate
            Coordinate[] coords2 = Arrays.copyOf(coords, l+1);
            coords2[l] = coords[0];
            LinearRing lr = geofac.createLinearRing(coords2);
            Polygon p = geofac.createPolygon(lr,null);
            result = p.getArea();
        }
        return result;
    }
	
    public static Collection<Coordinate> vertices(Geometry geometry, final Geometry searchWindow, final boolean skipClosingVertex){
        final ArrayList<Coordinate> result = new ArrayList<Coordinate>();
        final PointLocator pointLocator = new PointLocator();
        // apply visits the geometry and every nested component. Collections and polygons are
        // skipped because their members and rings are visited separately, which keeps a vertex
        // from being checked twice through its parent.
        geometry.apply(new GeometryComponentFilter() {
            @Override
            public void filter(Geometry geometry) {
                if (geometry instanceof GeometryCollection)
                    return;
                if (geometry instanceof Polygon)
                    return;

                Coordinate[] component = geometry.getCoordinates();
                for (int i = 0; i < component.length; i++) {
                    // skip the closing vertex that repeats the first one
                    if (skipClosingVertex && component.length > 1 && i == component.length-1 && component[i].equals(component[0]) )
                        continue;
                    
                    // Vertices on the window's boundary count as inside.
                    if (pointLocator.locate(component[i], searchWindow) != Location.EXTERIOR)
                        result.add(component[i]);
                }
            }
        });
        return result;
    }
    
    public static Coordinate closest(Collection<Coordinate> coords, Coordinate point){
        Coordinate result = null;
        for (Coordinate coo : coords){
            // Strict less-than keeps the earlier of two equally close coordinates, and an empty
            // collection returns null.
            if (result == null || point.distance(coo) < point.distance(result))
                result =coo; 
        }
        return result;
    }
    
	public static boolean hasGeometryZCoordinates(GeometryCollection geometry, boolean checkIfOneOccurence) {
		boolean hasZCoordinate = false;
		// without checkIfOneOccurence every coordinate must define a height, otherwise one is enough
		for (Coordinate coord : geometry.getCoordinates()) {
			// A NaN z means no height. Without the flag, the first such coordinate returns false;
			// an empty collection returns false in both modes.
			boolean hasZnow = !Double.valueOf(coord.z).isNaN();
			if (!hasZnow && !checkIfOneOccurence)
				return false;
			else if (hasZnow)
				hasZCoordinate = true;
		}

		return hasZCoordinate;
	}
	
}

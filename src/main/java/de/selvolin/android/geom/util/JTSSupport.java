package de.selvolin.android.geom.util;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.operation.linemerge.LineMerger;
import com.vividsolutions.jts.util.Assert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A collection of static functions for working with JTS geometries
 * 
 */
public class JTSSupport {
    private static final GeometryFactory facGeom = new GeometryFactory();
    
    /**
     * Transform a Collection<LineString> into a LineString Array
     * @param c Collection<LineString> to transform
     * @return Array of linestrings
     */
    public static LineString[] buildLineStringArray(final Collection<?> c) {
        // Throws ArrayStoreException if c holds anything other than LineStrings.
        return c.toArray(new LineString[]{});
    }
    
    /**
     * Creates an empty geometry from the specified geometry class
     * @param geomClass
     * @return
     */
    public static Geometry createEmptyGeom(Class<?> geomClass) {
        // A null class is treated as Geometry, which falls through to an empty Point.
        if (null == geomClass) geomClass = Geometry.class; 
        
        if (geomClass.equals(Point.class))
            return facGeom.createPoint((Coordinate)null);

        if (geomClass.equals(MultiPoint.class))
            return facGeom.createMultiPoint((Point[])null);

        if (geomClass.equals(LineString.class))
            return facGeom.createLineString((Coordinate[])null);

        if (geomClass.equals(MultiLineString.class))
            return facGeom.createMultiLineString(null);

        if (geomClass.equals(Polygon.class))
            return facGeom.createPolygon(null, null);

        if (geomClass.equals(MultiPolygon.class))
            return facGeom.createMultiPolygon(null);

        if (geomClass.equals(GeometryCollection.class))
            return facGeom.createGeometryCollection(null);
        
        // Any class not matched above, including Geometry itself, yields an empty Point.
        return facGeom.createPoint((Coordinate)null);
    }

	/**
	 * This function "flattens" the Geometry, i.e. it converts the Geometry in a 2D geometry
	 * 
	 * @param geom Geometry to be changed
	 */
	public static void to2D(Geometry geom) {
		// This relies on getCoordinates returning the geometry's own Coordinate objects, so that
		// setting z changes the geometry. Any cached envelope is not touched.
		Coordinate[] arrCoord = geom.getCoordinates();
		for (Coordinate e : arrCoord) {
			to2D( e );
		}
	}
	
    /**
     * Sets the Z component for all coordinates of the Geometry with the
     * value of 0 if they are NaN or if they do have a Z component, left
     * them as they are.
     * 
     * @param geom Geometry to be changed
     */
    public static void to3D(Geometry geom) {
        Coordinate[] arrCoord = geom.getCoordinates();
        for (Coordinate e : arrCoord) {
            to3D( e );
        }
    }
	
	/**
	 * Sets the Z component for the coordinate with the
	 * value of 0 if they are NaN or if they do have a Z component, left
	 * them as they are.

	 * @param coord Coordinate to be changed
	 */
	public static void to3D(Coordinate coord) {
	    // Only a missing (NaN) z is replaced. An existing z value, including 0, is kept.
	    if (Double.isNaN(coord.z)) {
	        coord.z = 0.0d;
	    }
	}

	/**
	 * This function "flattens" the Coordinate, i.e. it converts the Coordinate in a 2D value
	 * 
	 * @param coord Coordinate to be changed
	 */
	public static void to2D(final Coordinate coord) {
	    // JTS uses NaN as the marker for a missing z value.
	    coord.z = Double.NaN;
	}
	
    
    /**
     * This function extracts all LineStrings from a geometry.<br>
     * For each polygon this function extracts the exterior ring as linestring. Additionally this function creates <br>
     * <code>LineStrings</code> for all interior rings.
     * 
     * @param geom
     *            Geometry from which to extract all linestrings
     * @param bolExtractHolesInPolygons
     * 			  If set to true, the holes of the exterior rings of any polygon where extracted
     * @return A <code>MultiLineStrings</code>, a <code>LineStrings</code> or null
     */
    public static Geometry extractLines(final Geometry geom, boolean bolExtractHolesInPolygons) {
        // if geom is already is a linestring or a multilinestring,
        // return it.
        if ( (geom instanceof MultiLineString) || (geom instanceof LineString) )
            return geom;

        // Points have no lines, so null signals that nothing was extracted. Collections also
        // return null when none of their parts yield lines.
        if ( (geom instanceof Point) || (geom instanceof MultiPoint) )
            return null;

        if (geom instanceof Polygon) {
            final Polygon p = (Polygon) geom;

            // Exterior ring will be at least considered
            final LineString extRing = p.getFactory().createLineString(
                p.getExteriorRing().getCoordinates());
            
            // Return exterior ring
            if (!bolExtractHolesInPolygons) return extRing;

            final int intRingCount = p.getNumInteriorRing();
            
            if (intRingCount == 0) {
                return extRing;
            }

            // If we have found inner rings, create a multilinestring from
            // them.
            final Collection<LineString> lstLines = new ArrayList<LineString>();
            // The exterior ring comes first, followed by the holes in their index order.
            lstLines.add(extRing);
            for (int i = 0; i < intRingCount; i++) {
                lstLines
                    .add(p.getFactory().createLineString(p.getInteriorRingN(i).getCoordinates()));
            }

            final LineString[] arrLines = lstLines.toArray(new LineString[]{});
            return geom.getFactory().createMultiLineString(arrLines);

        }

        // Iterate over all geometries in this geometrycollections and extract
        // linestrings from
        // them.
        if (geom instanceof GeometryCollection) {
            final GeometryCollection gcol = (GeometryCollection) geom;
            final int intGeomCount = gcol.getNumGeometries();

            final List<LineString> lstLines = new ArrayList<LineString>();
            for (int i = 0; i < intGeomCount; i++) {
                Geometry g = gcol.getGeometryN(i);

                // Call this function recursively
                g = extractLines(g, bolExtractHolesInPolygons);
                if (g != null) {
                    // A recursive call returns only null, a LineString or a MultiLineString, so
                    // this cast is safe. A LinearRing found inside a collection is added as it is.
                    if (g instanceof LineString)
                        lstLines.add((LineString) g);
                    else {
                        // Otherwise the recursive call returned a
                        // multilinestring, add all of its linestrings
                        final MultiLineString ml = (MultiLineString) g;
                        for (int j = 0; j < ml.getNumGeometries(); j++) {
                            lstLines.add((LineString) ml.getGeometryN(j));
                        }
                    }
                }
            }
            if (lstLines.isEmpty())
                return null;

            // A single line is returned on its own rather than wrapped in a MultiLineString.
            if ((lstLines.size() == 1))
                return lstLines.get(0);

            final LineString[] arrLines = lstLines.toArray(new LineString[]{});

            return geom.getFactory().createMultiLineString(arrLines);

        }
        // Should never reach this, as we covered all possible geometry
        // types before.
        Assert.shouldNeverReachHere();
        return null;
    }

    /**
     * Merges the given geometries pairwise into a
     * single <code>Geometry</code> with the specific precedence defined by the
     * list:<br>
     * <code>Polygon &gt; LineString &gt; MultiPoint &gt; Point</code>
     * 
     * @param arrGeom
     * @return
     */
    public static Geometry mergeGeom(Geometry[] arrGeom) {
        // An empty array yields null rather than an empty geometry.
        if (0 == arrGeom.length) return null;

        // The fold runs left to right. Each pair is merged by mergeGeom(Geometry, Geometry), so
        // the result can depend on input order. A single-element array is returned as is.
        Geometry newGeom = arrGeom[0];
        for (int i = 1; i < arrGeom.length; i++) {
            newGeom = JTSSupport.mergeGeom(newGeom, arrGeom[i]);
        }

        return newGeom;

    }

    /**
     * Checks if {@code interior} is completely contained in {@code exterior} 
     * 
     * @param exterior Geometry to be checked if it is interior
     * @param interior Geometry to be checked if it is under exterior
     * @return true if {@code interior} is completely contained in {@code exterior}, else false
     */
    public static boolean contains(Geometry exterior, Geometry interior) {
        // Gather all single geometries from either geometry
        Geometry[] arrGE = getGeometries(exterior);
        // Both inputs are flattened, so every simple part of interior must lie inside some single
        // part of exterior. A part spanning two exterior parts counts as not contained. An empty
        // interior yields true.
        Geometry[] arrGI = getGeometries(interior);
        boolean bolContains;
        // Check if every interior geometry is contained in any of the exterior geoms 
        for (Geometry gi : arrGI) {
            bolContains = false;
            for (Geometry ge : arrGE) {
                if (ge.contains(gi)) {
                    bolContains = true;
                    break;
                }
            }
            // If not, return false as there is no way to change it when merging
            // exterior and interior (interior needs to stay the same, we'll merge
            // gi as the holes of any outer geometry).
            if (!bolContains) return false; 
        }
        // Empty or all geoms contained
        return true;
    }
    
    /**
     * Checks if there are any geometries of {@code g1} that intersect any geometries of {@code g2}
     * 
     * @param g1 Geometry to be checked
     * @param g2 Geometry to be checked
     * @return true if any geometry split from {@code g1} and any geometry from {@code g2} intersect, else false
     */
    public static boolean intersects(Geometry g1, Geometry g2) {
        // Gather all single geometries from either geometry
        Geometry[] arrG1 = getGeometries(g1);
        // Returns on the first intersecting pair. If either side has no parts, the result is
        // false.
        Geometry[] arrG2 = getGeometries(g2);
        // Check if any geometry intersects, stop as soon as we found an intersection
        for (Geometry gi : arrG2) {
            for (Geometry ge : arrG1) {
                if (ge.intersects(gi)) {
                    return true;
                }
            }
        }
        // Empty or none of the geoms intersect
        return false;
    }
    
    /**
     * Merges two <code>Geometry</code> g1 and g2 with the specific precedence defined by the
     * list:<br>
     * <code>Polygon &gt; LineString &gt; MultiPoint &gt; Point</code>.<br>
     * <b>Point and MultiPoint vs. Point and MultiPoint is merged to a <code>MultiPoint</code><br>
     * <b>Multilinestring and Linestring vs. Multilinestring and Linestring is merged
     * to a <code>MultiLineString</code> or a <code>LineString</code> if only one linestring is left<br>
     * <b>Multipolygon or polygon vs. Multipolygon or polygon is merged to a
     * <code>MultiPolygon</code> or <code>Polygon</code> if only one polygon remains<br>
     * <b>Polygon vs. MultiLineString or LineString results in </b><code>GeometryCollection</code> (with MultiLineString or LineString<br>
     * <b>MultiLineString or LineString vs. Point or Multipoint results in </b><code>GeometryCollection</code> (with MultiPoint or Point)<br>
     * <b>Polygon vs. Point or Multipoint results in </b><code>GeometryCollection</code> (with MultiPoint or Point)<br>
     * <b>Polygon vs. Polygon which intersect are merged</b><br>
     * 
     * @param geom1
     * @param geom2
     * @return <code>Geometry</code> - result of the merge
     */
    public static Geometry mergeGeom(Geometry geom1, Geometry geom2) {
        Geometry newGeom = null;

        // An empty or null side yields the other argument unchanged. If both are null, the result
        // is null.
        if (null == geom1 || geom1.isEmpty()) return geom2;
        if (null == geom2 || geom2.isEmpty()) return geom1;

		Geometry[] arrGeom1;
		Geometry[] arrGeom2;
        
		// Containment is tested first so that polygons of geom2 lying inside geom1 become holes.
		// Each part of geom1 has every polygon of geom2 it contains subtracted from it.
		if (contains(geom1, geom2)) {
			arrGeom1 = getGeometries(geom1);
	        arrGeom2 = getGeometries(geom2);
	        Collection<Geometry> lstNewGeoms = new ArrayList<Geometry>();
	        // Generate new geometries from split geometries
	        for (Geometry g1 : arrGeom1) {
	        	newGeom = g1; 
	            // Check if we got to check more geoms for inclusion
	        	for (Geometry g2 : arrGeom2) {
	        		if (g2 instanceof Polygon) {
	        			// Build difference and copy it to result if we got containment
			        	if (g1.contains(g2) && !g1.equals(g2)) {
			        		// The difference accumulates on newGeom, so several contained polygons
			        		// all cut holes into the same part of geom1.
			        		newGeom = newGeom.difference(g2);
			        	}
	        		}
	            }
	        	lstNewGeoms.add(newGeom);
	        }
	        
	        // Add all non-polygon geometries to the result
	        for (Geometry g2 : arrGeom2) {
	        	// Non-polygon parts of geom2 cannot be subtracted, so they are kept beside the
	        	// holed geometries.
	        	if (!(g2 instanceof Polygon)) {
	        		lstNewGeoms.add(g2);
	        	}
	        }
	        return geom1.getFactory().buildGeometry(lstNewGeoms);
		}
		// Special case for intersecting geoms
		else if (intersects(geom1, geom2)) {
	        arrGeom1 = getGeometries(geom1);
	        arrGeom2 = getGeometries(geom2);
	        Collection<Geometry> lstOtherGeom = new ArrayList<Geometry>();
	        Collection<Polygon> lstPolygons = new ArrayList<Polygon>();
	        Collection<LineString> lstLineStrings = new ArrayList<LineString>();
	        
	        // Collect designated geoms
	        for (Geometry g1 : arrGeom1) {
	            // Invalid polygons and lines skip the union and merge steps, since union may fail
	            // on them. They are passed through unchanged in lstOtherGeom.
	            if (g1.isValid() && g1 instanceof Polygon)
	                lstPolygons.add((Polygon) g1);
	            else if (g1.isValid() && g1 instanceof LineString)
	                lstLineStrings.add((LineString) g1);
	            else
	                lstOtherGeom.add(g1);
	        }
	        for (Geometry g2 : arrGeom2) {
	            if (g2.isValid() && g2 instanceof Polygon)
	                lstPolygons.add((Polygon) g2);
	            else if (g2.isValid() && g2 instanceof LineString)
	                lstLineStrings.add((LineString) g2);
	            else
	                lstOtherGeom.add(g2);
	        }
	        Geometry geomPoly = geom1.getFactory().createGeometryCollection(
	            lstPolygons.toArray(new Geometry[]{}));
	        // Union all collected polygons
	        Geometry[] arrGeomPoly = JTSSupport.getGeometries(geomPoly.union());
	        lstOtherGeom.addAll(Arrays.asList(arrGeomPoly));
	        
	        // LineMerger joins lines sharing end points into longer lines. Lines that cannot be
	        // joined come back separately.
	        LineMerger lm = new LineMerger();
	        lm.add(lstLineStrings);
	        lstOtherGeom.addAll(lm.getMergedLineStrings());
	        
	        return geom1.getFactory().buildGeometry(lstOtherGeom);
	
		}
        if ((geom1 instanceof Polygon || geom1 instanceof MultiPolygon)
                && (geom2 instanceof Polygon || geom2 instanceof MultiPolygon)) {
			// These array casts hold only because both inputs are of the matching type.
			// getGeometries flattens a single level of each input, which is enough for Multi*
			// types.
			Polygon[] arrPoly = (Polygon[])getGeometries(geom1, geom2, Polygon.class);
            // buffer(0) on the collection dissolves the polygons into a Polygon or MultiPolygon.
            // It is reached only when the inputs neither contain nor intersect each other.
            newGeom = geom1.getFactory().createGeometryCollection(arrPoly).buffer(0);
        } else if ((geom1 instanceof LineString || geom1 instanceof MultiLineString)
                && (geom2 instanceof LineString || geom2 instanceof MultiLineString)) {
			LineString[] arrLine = (LineString[])getGeometries(geom1, geom2, LineString.class);

			LineMerger lm = new LineMerger();
			for (int i1 = 0; i1 < arrLine.length; i1++) {
				lm.add(arrLine[i1]);
			}
			arrLine = JTSSupport.buildLineStringArray(lm.getMergedLineStrings());
				         
			// return a multi linestring
			if (arrLine.length > 1) {
			    newGeom = geom1.getFactory().createMultiLineString(arrLine);
			} 
			// return a linestring
			else if (arrLine.length == 1) {
			    newGeom = arrLine[0];
			}
			// no merged linestring
			else {
			    Assert.shouldNeverReachHere("Error noding linestrings.");
			}
        } else if ((geom1 instanceof Point || geom1 instanceof MultiPoint)
                && (geom2 instanceof Point || geom2 instanceof MultiPoint)){
			Point[] arrPoint = (Point[])getGeometries(geom1, geom2, Point.class);
            newGeom = geom1.getFactory().createMultiPoint(arrPoint);
        } else {
            // Mixed types fall back to a plain GeometryCollection of both inputs' parts, without
            // any union or merge.
            newGeom = geom1.getFactory().createGeometryCollection(getGeometries(geom1, geom2, Geometry.class));
        }

        return newGeom;
    }

    public static Geometry[] getGeometries(Geometry geom) {
        // Recursion flattens nested collections fully. A non-collection, including an empty one,
        // comes back as a one-element array. A null input gives an array holding null.
        if (geom instanceof GeometryCollection) { // Craft new geometry array
    		GeometryCollection gcol = (GeometryCollection)geom;
	    	Collection<Geometry> lstGeom = new ArrayList<Geometry>(4);
	        for (int i = 0; i < gcol.getNumGeometries(); i++) {
	        	Geometry tmpGeom = gcol.getGeometryN(i);
	            // Do this over and over until we got a simple geometry
	            Geometry[] arrGeom = JTSSupport.getGeometries(tmpGeom);
	            lstGeom.addAll(Arrays.asList(arrGeom));
	        }    
	        return lstGeom.toArray(new Geometry[]{});
        } else {
        	return new Geometry[] {geom};
        }
    }

    /**
     * Returns two <code>Geometryies</code> as array, depending on the defined
     * class:
     * 
     * <ul>
     * <li><code>Point.class</code> The array will be of type <code>Point[]</code>
     * <li><code>LineString.class</code> The array will be of type <code>LineString[]</code>
     * <li><code>Polygon.class</code> The array will be of type <code>Polygon[]</code>
     * <li><code>Geometry.class</code> The array will be of type <code>Geometry[]</code>
     * <li>If you call with another class you cause a crash
     * </ul>
     * 
     * The method supports <code>null</code> argument values
     * 
     * @param geom1 A <code>Geometry</code> - may be null
     * @param geom2 A <code>Geometry</code> - may be null
     * @param clazz class of the array items
     * @return an array with the defined type
     */
	private static Geometry[] getGeometries(Geometry geom1, Geometry geom2, Class<?> clazz) {
        // Unlike the public overload, this flattens only one level. A nested GeometryCollection
        // stays a single element, and toArray then throws ArrayStoreException for a typed array.
        Collection<Geometry> lstGeom = new ArrayList<Geometry>(4);
        if (null != geom1) {
            if (geom1 instanceof GeometryCollection) {
                for (int i = 0; i < geom1.getNumGeometries(); i++) {
                    lstGeom.add(geom1.getGeometryN(i));
                }
            } else {
                lstGeom.add(geom1);
            }
        }
        if (null != geom2) {
            if (geom2 instanceof GeometryCollection) {
                for (int i = 0; i < geom2.getNumGeometries(); i++) {
                    lstGeom.add(geom2.getGeometryN(i));
                }
            } else {
                lstGeom.add(geom2);
            }
        }
        if (clazz.equals(Point.class)) { // Craft new geometry array
            return lstGeom.toArray(new Point[]{});
        } else if (clazz.equals(LineString.class)) {
            return lstGeom.toArray(new LineString[]{});
        } else if (clazz.equals(Polygon.class)) {
            return lstGeom.toArray(new Polygon[]{});
        } else if (clazz.equals(Geometry.class)) {
            return lstGeom.toArray(new Geometry[]{});
        } else {
            Assert.shouldNeverReachHere();
        }
        return null;
    }

	/**
	 * Checks every geometry of the provided geom if it in fact is a GeometryCollection with more
	 * than one item, and then splits the geometries into simple geometries.
	 * 
	 * @param geom geometry to test for splitting
	 * @return the input geometry if it does not need to be split or, else, all item of the
	 * input geometry if it has to be simple geometries (GeomCollection -> Point+LineString equals
	 * three different geoms)
	 */
	public static List<Geometry> splitGeometryCollections(final Geometry geom) {
		List<Geometry> lstGeom = new ArrayList<Geometry>();
		// Check if it is a geom collection
        if (geom.getClass().equals(GeometryCollection.class)) { // Craft new geometry array
	        Geometry[] arrGeom = JTSSupport.getGeometries(geom);
	        Collection<Point> lstPoint = new ArrayList<Point>();
	        Collection<LineString> lstLine = new ArrayList<LineString>();
	        Collection<Polygon> lstPolygon = new ArrayList<Polygon>();
	        // Nested collections are already flattened by getGeometries. The result keeps at most
	        // one entry per kind, in the order points, lines, polygons. For example, 2 points, 1
	        // line and 0 polygons gives a MultiPoint and a LineString.
	        for (Geometry g : arrGeom) {
	            if (g instanceof Point)
	                lstPoint.add((Point) g);
	            if (g instanceof LineString)
	                lstLine.add((LineString) g);
	            if (g instanceof Polygon)
	                lstPolygon.add((Polygon) g);
	        }
	        // Check the designated classes
	        if (!lstPoint.isEmpty()) { 
	        	if (lstPoint.size() == 1) {
	                lstGeom.addAll(lstPoint);
	            } else {
	                lstGeom.add(geom.getFactory().createMultiPoint(lstPoint.toArray(new Point[]{})));
	            }
	        }
	        if (!lstLine.isEmpty()) {
	            if (lstLine.size() == 1) {
	                lstGeom.addAll(lstLine);
	            } else {
	                lstGeom.add(geom.getFactory().createMultiLineString(lstLine.toArray(
	                    new LineString[]{})));
	            }
	        }
	        if (!lstPolygon.isEmpty()) {
	            if (lstPolygon.size() == 1) {
	                lstGeom.addAll(lstPolygon);
	            } else {
	                lstGeom.add(geom.getFactory().createMultiPolygon(lstPolygon.toArray(
	                    new Polygon[]{})));
	            }
	        }
		} else {
			lstGeom.add(geom);
		}
		return lstGeom;
	}
	
	/**
	 * Comparator for sorting geometries by area size, largest first. 
	 */
	public static class GeomAreaComparatorDesc implements Comparator<Geometry> {

		@Override
		public int compare(Geometry geom1, Geometry geom2) {
			double area1 = geom1.getArea();
			double area2 = geom2.getArea();
			// Subtracting area1 from area2 gives a positive result when geom2 is larger, so the
			// larger area sorts first.
			double darea = (area2 - area1);
			
			if (darea == 0) return 0;
			
			// Differences strictly between -1 and 1 would truncate to 0 and report unequal areas
			// as equal. Here they are rounded away from zero, keeping their sign.
			if (darea < 1 && darea > -1)
				if (darea >= 0) darea = 1;
				else darea = -1;
			
			// The cast truncates toward zero, so area differences under 1 are first pushed to 1 or
			// -1 and never collapse to 0. For example, area2 - area1 = 0.4 gives 1, while 2.7
			// gives 2. A difference larger than Integer.MAX_VALUE is clamped by the cast.
			return (int)darea;
		}

	}

	/**
	 * Removes duplicate coordinates of the input array and returns them.
	 * The actual geometry is not touched, this is only a copy.
	 * 
	 * @param arrCoord Array of Coordinates to be processed
	 * @return Array of unique coordinates
	 */
	public static Coordinate[] removeDuplicates(Coordinate[] arrCoord) {
	    final Collection<Coordinate> set = new LinkedHashSet<Coordinate>();
	    for (Coordinate coord : arrCoord) {
            // LinkedHashSet keeps the first occurrence in input order. Coordinate equality
            // compares only x and y, so two points differing only in z count as duplicates. The
            // same Coordinate objects are returned, not copies.
            if (!set.contains(coord))
                set.add(coord);
        }
	    
	    return set.toArray(new Coordinate[]{});
	}
}

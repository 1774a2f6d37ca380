package de.selvolin.android.location;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import de.selvolin.android.Constants;
import de.selvolin.android.geom.util.WKBReader2;

/**
 * Turns positions into other EPSG systems by building a path on the spatial content provider. It
 * then reads the WKB blob that the provider returns.
 */
public class GPSLocationTransformer {
	
	private static final String WGS84SRID = "4326";
	
	private boolean transformZ = false;
    private final Location wgs84;
    
    /**
     * Constructor
     * @param wgs84 WGS84 Point
     * @param transformZ indicate if z coordinate should be taken
     */
    public GPSLocationTransformer(Location wgs84, boolean transformZ){
		this.wgs84 = wgs84;
		this.transformZ = transformZ;
	}    

    /**
     * Constructor
     * @param wgs84 WGS84 Point
     */
    public GPSLocationTransformer(Location wgs84){
		this(wgs84, false);
	}
    
    /**
     * transformation from wgs84 position to target EPSG
     * @param ctx context used to access the content resolver
     * @param epsg target EPSG code
     * @return transformed geometry or null in the case an error occurred 
     */
    public Geometry transform(Context ctx, Integer epsg){
	    if(epsg == null)
	    	return null;
	    
	    ContentResolver cores = ctx.getContentResolver();
	    
	    // building query string
		StringBuilder sb;
		// The 3D path is used only when the location has an altitude and transformZ was requested.
		// Otherwise the altitude is dropped.
		if(wgs84.hasAltitude() && transformZ){
		     // Segments are separated by "/". For example, a 3D request looks like
		     // "$transform3d/4326/25832/13.4/52.5/34.0", with longitude before latitude.
		     sb = new StringBuilder("$transform3d")
		         .append("/")
		         .append(WGS84SRID)
		         .append("/")
		         .append(epsg)
		         .append("/")
		         .append(wgs84.getLongitude())
		         .append("/")
		         .append(wgs84.getLatitude())
		         .append("/")
		         .append(wgs84.getAltitude());
		}else{
		     sb = new StringBuilder("$transform2d")
		         .append("/")
		         .append(WGS84SRID)
		         .append("/")
		         .append(epsg)
		         .append("/")
		         .append(wgs84.getLongitude())
		         .append("/")
		         .append(wgs84.getLatitude());
		}
		String queryPath = sb.toString();
		
		// The decimals are inserted as they are, with no encoding. Changing the segment order or
		// separator breaks what the provider expects.
		Uri uri = Uri.withAppendedPath(Constants.SPATIALCONTENTURI, queryPath);
		
		Geometry tempPoint = null;
		
		// get the result as blob
		try (Cursor c = cores.query(uri, null, null, null, null))
		{		
		    // Every row is parsed, but only the last one parsed successfully is returned. If no
		    // row parses, the result is null.
		    while (c.moveToNext()) {
		    	byte[] result = c.getBlob(0);
				WKBReader2 wkbr = new WKBReader2();
				try {
					tempPoint = wkbr.read(result);
				} catch (ParseException e) {}
				
		    }
		}
		catch (Exception e){}
		
	    return tempPoint;
	}
    
	
    /**
     * transformation from input position to WGS84
     * @param ctx context used to access the content resolver
     * @param sourceCoordinate source coordinate
     * @param srid spatial reference id of the source EPSG
     * @return WGS84 coordinate or null in the case an error occurred 
     */
	public Coordinate transformToWgs84(Context ctx, Coordinate sourceCoordinate, Integer srid)
	{
		// The target is WGS84 (4326). Only the first coordinate of the resulting geometry is
		// returned.
		Geometry tempgeom = transform(ctx, sourceCoordinate, srid, Integer.valueOf(WGS84SRID));
		if(tempgeom == null)
			return null;
		
		return tempgeom.getCoordinate();
	}
	
	
    /**
     * transformation from input position to the target EPSG
     * @param ctx context used to access the content resolver
     * @param sourceCoordinate source coordinate
     * @param srid spatial reference id of the source EPSG
     * @param targetSrid SRID of the target EPSG
     * @return transformed geometry or null in the case an error occurred 
     */
	private Geometry transform(Context ctx, Coordinate sourceCoordinate, Integer srid, Integer targetSrid)
	{
		if((sourceCoordinate == null) || (srid == null) || (targetSrid == null))
			return null;
		
	    ContentResolver cores = ctx.getContentResolver();
	    
	    // building query string
		StringBuilder sb;
		// Only 2D is supported here, so any z value of sourceCoordinate is ignored.
		sb = new StringBuilder("$transform2d")
		         .append("/")
		         .append(srid)
		         .append("/")
		         .append(targetSrid)
		         .append("/")
		         .append(sourceCoordinate.x)
		         .append("/")
		         .append(sourceCoordinate.y);

		String queryPath = sb.toString();
		
		Uri uri = Uri.withAppendedPath(Constants.SPATIALCONTENTURI, queryPath);
		
		Geometry tempPoint = null;
		
		// get the result as blob
		Cursor c = null;
		try
		{
			c = cores.query(uri, null, null, null, null);
			while (c.moveToNext())
			{
				byte[] result = c.getBlob(0);
				// This uses the JTS WKBReader, while the Location path above uses WKBReader2.
				WKBReader wkbr = new WKBReader();
				try {
					tempPoint = wkbr.read(result);
				} catch (ParseException e) {}
			}
		}
		catch (Exception e){}finally
		{
			// If query returned null, c stays null, so close is skipped. The null-pointer
			// exception from moveToNext is swallowed above.
			if (c != null)
				c.close();
		}
		
		return tempPoint;
	}	

	
	
}

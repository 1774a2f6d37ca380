// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): a position on the map view in pixels.
package com.mapbox.maps;

public class ScreenCoordinate {
	private final double mX;
	private final double mY;

	public ScreenCoordinate(double x, double y) {
		mX = x;
		mY = y;
	}

	public double getX() {
		return mX;
	}

	public double getY() {
		return mY;
	}
}

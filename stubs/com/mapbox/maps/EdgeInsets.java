// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): padding in pixels.
package com.mapbox.maps;

public class EdgeInsets {
	final double top;
	final double left;
	final double bottom;
	final double right;

	public EdgeInsets(double top, double left, double bottom, double right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}
}

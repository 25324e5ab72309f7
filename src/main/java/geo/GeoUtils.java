/*
 * Computes the distance between two points on a sphere.
 */
package geo;

import app.geo.GeoPoint;

public class GeoUtils {

	/** Great-circle (haversine) distance in metres. */
	public static double distance(GeoPoint a, GeoPoint b) {
		double dLat = Math.toRadians(b.latitude - a.latitude);
		double dLon = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// 6371000 is the Earth's mean radius in metres, so the result is in metres.
		return 2 * 6371000.0 * Math.asin(Math.sqrt(h));
	}
}

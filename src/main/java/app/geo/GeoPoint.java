/*
 * Holds a position with an optional accuracy radius, converts it to and from "lat,lon" text and to
 * the osmdroid map type, and treats exactly (0, 0) as no position.
 */
package app.geo;

import java.io.Serializable;

/**
 * A position in degrees; (0, 0) stands for "no position". Its text form is "lat,lon".
 */
public class GeoPoint implements Serializable {

	public double latitude;
	public double longitude;
	/** Accuracy in metres, NaN when unknown. */
	public float radius = Float.NaN;

	public GeoPoint() {
	}

	/**
	 * Longitude comes first here, the reverse of the text form; parse relies on this order.
	 */
	public GeoPoint(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public boolean isEmpty() {
		// Exact comparison, so only a point at exactly zero on both axes counts as empty.
		return latitude == 0 && longitude == 0;
	}

	public static boolean isEmptyPoint(GeoPoint p) {
		// A null point counts as empty, so callers need no separate null check.
		return p == null || p.isEmpty();
	}

	public static boolean isNoPoint(GeoPoint p) { return isEmptyPoint(p); }

	/** Reads "lat,lon"; throws when the text is not in that form. */
	public static GeoPoint parse(String s) {
		String[] parts = s.split(",");
		// The first part becomes latitude and the second longitude, so "55.7, 37.6" gives latitude
		// 55.7 and longitude 37.6. Parts after the second are ignored; fewer than two parts or
		// non-numbers throw.
		return new GeoPoint(Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[0].trim()));
	}

	public String toCoordinates() {
		return latitude + "," + longitude;
	}

	public String toQueryString() { return toCoordinates(); }

	public String getName() { return toCoordinates(); }

	public org.osmdroid.util.GeoPoint toGeoPoint() {
		// Only the coordinates are carried over; radius is dropped.
		return new org.osmdroid.util.GeoPoint(latitude, longitude);
	}
}

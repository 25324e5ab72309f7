/*
 * Callback that receives the new GeoPoint when a location changes.
 */
package geo;

import app.geo.GeoPoint;

public interface LocationChangeListener {
	void onLocationChanged(GeoPoint location);
}

/*
 * Follows the device position and passes each fix to registered listeners. start seeds the current
 * position from a cached fix, then subscribes to every enabled provider. Each update becomes a
 * GeoPoint, is stored as the current position, and is handed to the listeners. Updates arrive on
 * the main looper, so listeners run on the main thread. Readers get either null or an empty point
 * before the first fix.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import app.geo.GeoPoint;
import app.util.Logger;
import geo.LocationChangeListener;

/**
 * Follows the device position through the system location providers and tells the listeners.
 */
public class LocationTracker implements LocationListener {

	private LocationManager manager;
	private GeoPoint current;
	private final List<LocationChangeListener> listeners = new ArrayList<>();

	public void start(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// getProviders(true) returns only enabled providers, so a provider switched on later is
		// not subscribed until start runs again.
		for (String provider : manager.getProviders(true)) {
			try {
				Location last = manager.getLastKnownLocation(provider);
				// Only the first cached fix found is used, because current is no longer null after
				// it.
				if (last != null && current == null) onLocationChanged(last);
				// Updates come at most every 5000 ms or 10 m of movement, delivered on the main
				// looper.
				manager.requestLocationUpdates(provider, 5000, 10, this, Looper.getMainLooper());
			} catch (SecurityException e) {
				// A missing location permission is logged and the next provider is still tried.
				Logger.logException(e);
			}
		}
	}

	public void stop() {
		if (manager != null) manager.removeUpdates(this);
	}

	public void addListener(LocationChangeListener listener) {
		listeners.add(listener);
	}

	public void removeListener(LocationChangeListener listener) {
		listeners.remove(listener);
	}

	/** The last known position, or null when none is known yet. */
	public GeoPoint getCurrentPosition() {
		return current;
	}

	/** The last known position; an empty point when none is known yet. */
	public GeoPoint getLastLocation() {
		// Returns a (0, 0) point instead of null, which GeoPoint.isEmptyPoint reports as empty.
		return current == null ? new GeoPoint() : current;
	}

	public GeoPoint getLastPoint() { return getLastLocation(); }

	public GeoPoint getLastPosition() { return getLastLocation(); }

	@Override
	public void onLocationChanged(Location location) {
		GeoPoint p = new GeoPoint(location.getLongitude(), location.getLatitude());
		// Without accuracy data, radius stays NaN.
		if (location.hasAccuracy()) p.radius = location.getAccuracy();
		current = p;
		// Iterating over a copy lets a listener add or remove listeners during the callback.
		for (LocationChangeListener l : new ArrayList<>(listeners)) l.onLocationChanged(p);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}

/*
 * Turns the map center into an address and keeps the map near the device's position. Subclasses
 * call requestAddressLookup, which debounces a getBestAddresses request for the current center.
 * onSuccess passes the first address of a matching reply to the subclass's onAddressSelected. Two
 * pieces of state are shared. lastQuery ties a reply to the latest request. autoCenterEnabled is
 * cleared by a map drag and set again by the locate button. onLocationChanged recenters on a new
 * fix only when auto-centering is on and the fix lies outside both its accuracy radius and ten
 * pixels of the current center.
 */
package app.orders.ui;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.osmdroid.api.IGeoPoint;

import app.core.City;
import app.core.ColorRes;
import app.core.Location;
import app.core.AppConfig;
import app.core.ViewIds;
import app.server.BestAddressesResponse;
import app.server.ServerResponse;
import app.geo.GeoPoint;
import geo.GeoUtils;

public abstract class AddressMapFragment extends BaseMapFragment {
	
	protected String lastQuery;

	abstract void onAddressSelected(Location la);

	abstract int getMarkerDrawableRes();

	// metres per pixel for each zoom level
	static HashMap<Integer, Double> zoomResolutions;

	static {
		// Keyed by whole zoom level, each value half the one before. onLocationChanged floors the
		// live zoom to look up a value and uses 1 for any level outside 0–19.
		zoomResolutions = new HashMap<>();
		zoomResolutions.put(0, 156412.0);
		zoomResolutions.put(1, 78206.0);
		zoomResolutions.put(2, 39103.0);
		zoomResolutions.put(3, 19551.0);
		zoomResolutions.put(4, 9776.0);
		zoomResolutions.put(5, 4888.0);
		zoomResolutions.put(6, 2444.0);
		zoomResolutions.put(7, 1222.0);
		zoomResolutions.put(8, 610.984);
		zoomResolutions.put(9, 305.492);
		zoomResolutions.put(10, 152.746);
		zoomResolutions.put(11, 76.373);
		zoomResolutions.put(12, 38.187);
		zoomResolutions.put(13, 19.093);
		zoomResolutions.put(14, 9.547);
		zoomResolutions.put(15, 4.773);
		zoomResolutions.put(16, 2.387);
		zoomResolutions.put(17, 1.193);
		zoomResolutions.put(18, 0.596);
		zoomResolutions.put(19, 0.298);
	}


	/**
	 * Debounces address lookups. onDestroyView clears it, so no pending lookup fires once the view
	 * is gone.
	 */
	Handler handler = new Handler();
	
	protected TextView addressText;
	protected TextView titleText;
	protected TextView subtitleText;
	protected ImageView markerIcon;
	/**
	 * On its own, readOnly does not block address clicks: bindViews attaches the click listeners
	 * unless readOnly and allowEditing are both true.
	 */
	protected Boolean readOnly = false;
	protected View bottomPanel;
	protected ImageButton zoomButton;
	protected ImageButton locateButton;
	protected View panel;

	View.OnClickListener addressClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onAddressClicked();

		}
	};


	/**
	 * Removing pending callbacks first collapses rapid calls into one request. For example, three
	 * calls 100 ms apart send only the last one, 200 ms after it. The point is captured when the
	 * method is called, and an empty point sends nothing.
	 */
	protected void requestAddressLookup(City city) {
		handler.removeCallbacksAndMessages(null);
		GeoPoint location = getCurrentLocation();
		if (GeoPoint.isNoPoint(location))
			return;
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Recorded when the request is sent. onSuccess drops replies for any other
				// query.
				lastQuery = location.toQueryString();
				AppConfig.orders.getBestAddresses(lastQuery, city);

			}
		}, 200);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void bindViews(View v) {
		super.bindViews(v);
		addressText = (TextView) v.findViewById(ViewIds.addressText);
		addressText.setFocusable(false);
		addressText.setClickable(true);
		panel=v.findViewById(ViewIds.addressPanel);
		addressText = (TextView) v.findViewById(ViewIds.addressText);
		addressText.setFocusable(false);
		addressText.setClickable(true);
		titleText = (TextView) v.findViewById(ViewIds.addressTitle);
		subtitleText = (TextView) v.findViewById(ViewIds.addressSubtitle);
		markerIcon = (ImageView) v.findViewById(ViewIds.markerIcon);
		Drawable drawable = getResources().getDrawable(getMarkerDrawableRes());
		markerIcon.setImageDrawable(drawable);
		// A bottom padding equal to the drawable's intrinsic height moves the drawn image up
		// within the view by that height.
		markerIcon.setPadding(0, 0, 0, drawable.getIntrinsicHeight());
		bottomPanel = v.findViewById(ViewIds.bottomPanel);
		// Listeners are skipped only when readOnly and allowEditing are both true. In every other
		// combination, tapping the text or the panel calls onAddressClicked.
		if (!readOnly || !AppConfig.getSettings().allowEditing) {
			addressText.setOnClickListener(addressClickListener);
			panel.setOnClickListener(addressClickListener);
		}
		locateButton = (ImageButton) v.findViewById(ViewIds.locateButton);
		locateButton.setOnClickListener(locateClickListener);
		zoomButton=(ImageButton) v.findViewById(ViewIds.zoomButton);
		
	}
	
	View.OnClickListener locateClickListener=new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Jumps to the last device fix at zoom 17 and turns auto-centering back on. moveMapTo
			// ignores an empty point, and refreshLocateButton hides this button when no fix
			// exists.
			moveMapTo(AppConfig.location.getLastLocation(),17,true);
			autoCenterEnabled=true;
		}
	};

	protected void onAddressClicked() {

	}

	private void refreshLocateButton() {
		GeoPoint lastPoint=AppConfig.location.getLastLocation();
		// The button is visible only while a last device fix exists.
		locateButton.setVisibility(GeoPoint.isEmptyPoint(lastPoint)?View.GONE:View.VISIBLE);
		
	}

	public void onResume() {
		super.onResume();
		refreshLocateButton();
	}
	
	@Override
	protected void setCurrentLocation(GeoPoint point) {	
		super.setCurrentLocation(point);
		// A non-empty center is stored in AppConfig.map, which BaseMapFragment.onCreate uses as a
		// fallback start point.
		if(!point.isEmpty())
			AppConfig.map=point;
		// A user drag turns off auto-centering, so later fixes do not pull the map away from the
		// spot the user chose.
		if(isDragging)
			autoCenterEnabled=false;
	}

	@Override
	void onMapReady() {
		
	}
	
	@Override
	public void onSuccess(ServerResponse response) {
		super.onSuccess(response);
		String command = response.getCommand();
		switch (command) {
		case "getBestAddresses":
			BestAddressesResponse resp = (BestAddressesResponse) response;
			// On a match, the first address is used and its position is set to the queried
			// coordinates. With no addresses, onAddressSelected receives null, so subclasses must
			// handle null.
			if (!TextUtils.equals(lastQuery, resp.coords))
				return;
			Location selected = null;
			if (resp.addresses.size() > 0)
				selected = resp.addresses.get(0);
			if (selected != null)
				selected.position = resp.coords;

			onAddressSelected(selected);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onLocationChanged(GeoPoint location) {
		super.onLocationChanged(location);
		if(location.isEmpty())
			return;
		refreshLocateButton();
		IGeoPoint mapCenterProjection = mapView.getMapCenter();
		GeoPoint mapCenter = new GeoPoint(mapCenterProjection.getLongitude(), mapCenterProjection.getLatitude());
		int distanceInMeters = (int) GeoUtils.distance(mapCenter, location);
		// Fixes with no radius, or inside their own accuracy radius of the center, are ignored.
		// Example: radius 30 and distance 20 returns here.
		if (Float.isNaN(location.radius) || distanceInMeters <= location.radius)
			return;		
			int intZoom = (int) Math.floor(mapView.getZoomLevelDouble());
			// Example: zoom 15.6 floors to 15, giving 4.773 m/px. A fix within 47.73 of the center
			// is then ignored. At zoom 20 the fallback of 1 gives a threshold of 10.
			Double metersPerPixel = zoomResolutions.get(intZoom);
			if (metersPerPixel == null)
				metersPerPixel = 1d;			
			double distanceToLocation = GeoUtils.distance(location, mapCenter);		  
			if (distanceToLocation < metersPerPixel * 10)
				return;
			if(autoCenterEnabled)
				moveMapTo(location,17,true);		

	}

	/**
	 * Label states: no city hides both; an unsupported city shows only the subtitle (the format
	 * takes the city name); a supported city shows the title, success colour with details, error
	 * colour without.
	 */
	protected void bindStatusLabels(Location address, String unsupportedFormat) {
		if (address == null || address.city == null) {
			// No city at all, no description
			titleText.setVisibility(View.GONE);
			subtitleText.setVisibility(View.GONE);
		} else {
			if (!address.supportedCity) {
				// The city is not supported
				titleText.setVisibility(View.GONE);
				subtitleText.setVisibility(View.VISIBLE);
				// unsupportedFormat must take one string argument, which receives the city name.
				subtitleText.setText(String.format(unsupportedFormat, address.city.cityName));
			} else {
				titleText.setVisibility(View.VISIBLE);
				subtitleText.setVisibility(View.GONE);

				Resources res = getResources();
				if (address.hasAddressDetails()) {
					// The city and place are defined
					titleText.setText(address.isStreetOnly() ? "НА ВЫБРАННОЕ МЕСТО" : "OK");
					titleText.setTextColor(res.getColor(ColorRes.COLOR_SUCCESS));
				} else {
					// No place defined
					titleText.setText("ЗАДАТЬ ВРУЧНУЮ");
					titleText.setTextColor(res.getColor(ColorRes.COLOR_ERROR));
				}
			}
		}
	}

}

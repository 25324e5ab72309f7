/*
 * Base for osmdroid map screens. It holds currentLocation, the last target or map center, and
 * drives the MapView through a None, Initing, Inited lifecycle. onCreate seeds currentLocation and
 * bindViews picks the tile source. onResume runs initMap once per view and registers for location
 * updates; onDestroyView unregisters and resets the state, so the next view initializes again.
 * Touch-up, scroll and zoom events all post the map center into setCurrentLocation, which
 * subclasses override. The positioning helpers convert the app's GeoPoint, built longitude first,
 * into osmdroid's GeoPoint, built latitude first.
 */
package app.orders.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;

import app.core.AppConfig;
import app.core.ViewIds;
import app.geo.GeoPoint;
import geo.GeoUtils;
import geo.LocationChangeListener;
import app.util.Logger;

public abstract class BaseMapFragment extends BaseFragment implements LocationChangeListener {

	/**
	 * Until the state reaches Inited, moveMapTo and postMapCenter leave the view alone.
	 */
	enum MapState {
		None, Initing, Inited
	}
	final int firstMode=1;
	final int secondMode=2;
	
	protected MapView mapView;

	/**
	 * Set by the touch listener on move and cleared on lift; AddressMapFragment reads it to turn
	 * off auto-centering.
	 */
	boolean isDragging = false;
	protected boolean autoCenterEnabled=false;
	private MapListener mapListener;


	MapState mapState = MapState.None;
	private GeoPoint currentLocation;


	/**
	 * Records the target even before the map is ready, so initMap later centers on it. Once ready,
	 * the distance from the current center picks the move. Under 1, only the zoom changes. Under
	 * 5000 with animation requested, any running animation is stopped and the map animates.
	 * Otherwise the map jumps. Failures are logged, not thrown.
	 */
	protected void moveMapTo(GeoPoint geoPoint, int newZoomLevel, boolean animated) {
		try {
			if (geoPoint == null || geoPoint.isEmpty())
				return;
			currentLocation = geoPoint;
			if (mapState != MapState.Inited)
				return;
			IMapController mapController = mapView.getController();
			IGeoPoint center = mapView.getMapCenter();
			// The app's GeoPoint takes longitude first, while the osmdroid calls below take
			// latitude first.
			GeoPoint centerGeo = new GeoPoint(center.getLongitude(), center.getLatitude());
			double dist = GeoUtils.distance(centerGeo, currentLocation);
			if (dist < 1) {
				setZoomLevel(newZoomLevel);
			} else {
				if (dist < 5000 && animated) {
					mapController.stopAnimation(true);
					mapController.animateTo(new org.osmdroid.util.GeoPoint(currentLocation.latitude, currentLocation.longitude));
					setZoomLevel(newZoomLevel);
				} else {
					mapController.setCenter(new org.osmdroid.util.GeoPoint(currentLocation.latitude, currentLocation.longitude));
					setZoomLevel(newZoomLevel);
				}
			}
		} catch (Exception e) {
			Logger.logError(e.getMessage());
		}

	}

	protected void setCurrentLocation(GeoPoint point) {
		currentLocation = point;

	}

	protected void centerOnPoint(GeoPoint point) {
		moveMapTo(point,17,false);
	}

	void onMapReady() {

	}

	void initMap() {
		// The state check makes repeated onResume calls no-ops until onDestroyView resets the
		// state to None.
		if (mapState != MapState.None)
			return;
		mapState = MapState.Initing;
		try {
			mapView.setTilesScaledToDpi(true);

			mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
			mapView.setMultiTouchControls(true);
			mapView.setZoomRounding(true);

			mapView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						isDragging = true;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						isDragging = false;
						IGeoPoint center=mapView.getMapCenter();
						postMapCenter(center);
					}
					// Returning false lets the MapView still handle the gesture. ACTION_UP posts
					// the final center once the finger lifts.
					return false;
				}
			});
			mapView.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener() {						
				@Override
				public void onFirstLayout(View v, int right, int bottom, int top, int left) {
					
					
				}
			});
			mapListener=new MapListener() {		
				@Override
				public boolean onScroll(ScrollEvent event) {
					IGeoPoint center=mapView.getMapCenter();
					postMapCenter(center);
					return false;
				}
				
				@Override
				public boolean onZoom(ZoomEvent event) {
					IGeoPoint center=mapView.getMapCenter();
					postMapCenter(center);
					return false;
				}	
			};
			mapView.addMapListener(mapListener);
			// This must be set before moveMapTo, which otherwise returns without moving. An empty
			// currentLocation falls back to the default center at the configured zoom; otherwise
			// the map uses currentLocation at zoom 17.
			mapState = MapState.Inited;
			moveMapTo(currentLocation.isEmpty() ? AppConfig.getSettings().defaultCenter : currentLocation,
					currentLocation.isEmpty() ? AppConfig.getSettings().zoomLevel
							: 17,false);
			onMapReady();
		} catch (Exception e) {
			Logger.logError(e.getMessage());
		}

	}
	private void applyBoundingBox(BoundingBox box){
		try {
			// Fits the box with zoom capped at 16, then floors the result (for example 14.7
			// becomes 14) so the map stays on whole levels.
			mapView.zoomToBoundingBox(box, false,0,(double)16, null);
			double nowZoom=Math.floor(mapView.getZoomLevelDouble());
			setZoomLevel(nowZoom);
		} catch (Exception e) {
			Logger.logError(e.getLocalizedMessage());
		}
		
		
		
	}
	protected void zoomToBounds(GeoPoint p1, GeoPoint p2) {
		try {
			List<org.osmdroid.util.GeoPoint> list=new ArrayList<>();
			list.add(new org.osmdroid.util.GeoPoint(p1.latitude,p1.longitude));
			list.add(new org.osmdroid.util.GeoPoint(p2.latitude,p2.longitude));
			// Growing the box by 1.25 leaves a margin around both points. The center is set at
			// once. A view with no height yet waits for its first global layout to fit the zoom,
			// and the listener removes itself so this runs once.
			BoundingBox box=BoundingBox.fromGeoPoints(list).increaseByScale(1.25f);
			IMapController mapController = mapView.getController();

			mapController.setCenter(box.getCenterWithDateLine());
			if(mapView.getHeight()>0)
				applyBoundingBox(box);
			else	
				mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
					@Override
					public void onGlobalLayout() {
						applyBoundingBox(box);
						mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);					
					}
				}) ;
		
			
		} catch (Exception e) {
			Logger.logError(e.getLocalizedMessage());
		}

	}


	protected GeoPoint getCurrentLocation() {
		return currentLocation;
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fallback order: the last known location, then AppConfig.map, then the configured default.
		currentLocation = AppConfig.location.getLastLocation();
		if(currentLocation.isEmpty())
			currentLocation=AppConfig.map;
		if(currentLocation.isEmpty())
			currentLocation=AppConfig.getSettings().defaultCenter;
		setKeepState(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);

	}

	protected void bindViews(View v) {
		super.bindViews(v);
		mapView = (MapView) v.findViewById(ViewIds.mapView);
		// An empty value or "OSM" uses the standard Mapnik source. Any other value becomes the
		// single base URL of a custom source with zoom 0–19 and 256-px .png tiles.
		if (TextUtils.isEmpty(AppConfig.registration.getMapTileSrc())
				|| TextUtils.equals(AppConfig.registration.getMapTileSrc(), "OSM"))
			mapView.setTileSource(TileSourceFactory.MAPNIK);
		else {

			String tileSourceName = "MyMap";
			mapView.setTileSource(new XYTileSource(tileSourceName, 0, 19, 256, ".png",
					new String[] { AppConfig.registration.getMapTileSrc() }, "© OpenStreetMap contributors"));

		}
		


	}

	@Override
	public void onProgress(int progress) {
		super.onProgress(progress);
		// Progress code 14 recreates the hosting activity.
		if (progress == 14) {
			getActivity().recreate();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		initMap();
		AppConfig.location.addListener(this);

	}

	

	public void postMapCenter(final IGeoPoint center) {
		// Events are ignored until initialization finishes. The update runs on the UI thread,
		// where setCurrentLocation, overridden by subclasses, receives it. Errors are logged.
		if (mapState != MapState.Inited)
			return;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {					
					GeoPoint centerGeo = new GeoPoint(center.getLongitude(), center.getLatitude());
					setCurrentLocation(centerGeo);

				} catch (Exception e) {
					Logger.logException(e);
				}

			}
		});

	}

	protected void fitBetween(GeoPoint mapPoint, GeoPoint geoPoint) {
		// Both points empty does nothing. With one point empty, the map moves to the other at zoom
		// 15; with both present, the map fits both.
		if(GeoPoint.isEmptyPoint(mapPoint)&&GeoPoint.isEmptyPoint(geoPoint))
			return;
		else if(GeoPoint.isEmptyPoint(geoPoint))
			moveMapTo(mapPoint,15,true);
		else if(GeoPoint.isEmptyPoint(mapPoint))
			moveMapTo(geoPoint,15,true);
		else
			zoomToBounds(mapPoint, geoPoint);
		
		
	}

	void setZoomLevel(double level) {
		double currentLevel = mapView.getZoomLevelDouble();
		// Changes under 0.1 of a level are skipped, so setZoom is not called for nearly equal
		// levels.
		if (Math.abs(currentLevel - level) < 0.1)
			return;
		mapView.getController().setZoom(level);
	}
	@Override
	public void onDestroyView() {
		mapView.removeMapListener(mapListener);
		mapListener=null;
		// Resetting to None lets initMap run again for the next view. The location listener is
		// removed here to match its registration in onResume.
		mapState = MapState.None;
		AppConfig.location.removeListener(this);
		super.onDestroyView();

	}

	@Override
	public void onLocationChanged(GeoPoint location) {
						
	}
	

}

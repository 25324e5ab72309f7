/*
 * Draws a search animation on an osmdroid map while the current order has no assigned driver. A
 * circle grows from the order's first location and fades out, then restarts with the next, larger
 * entry of radiusSteps. During each cycle, markers for nearby drivers inside the current radius
 * fade in after a delay that grows with their distance, then fade out. refreshIfNeeded and restart
 * begin cycles and clearAll stops them. Marker views are pooled: obtainPulse reuses or creates
 * one, and the end or cancel of its animation returns it to the pool through recyclePulse.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

import app.base.App;
import app.geo.GeoPoint;
import geo.GeoUtils;
import app.util.Logger;

public class MapPulseOverlay {
	MapView mapView;
	FrameLayout container;
	RelativeLayout overlay;
	/**
	 * Current circle animation; a non-null value means a cycle is running, and refreshIfNeeded
	 * relies on this to avoid restarting it.
	 */
	AnimatorSet animation;
	Handler handler = new Handler();
	/**
	 * activePulses holds markers in use and pulsePool holds hidden ones ready for reuse;
	 * obtainPulse and recyclePulse move a pulse between them, so it is never in both.
	 */
	HashSet<Pulse> activePulses = new HashSet<Pulse>();
	ArrayDeque<Pulse> pulsePool = new ArrayDeque<Pulse>();
	/**
	 * Circle radii in meters, one per cycle; stepIndex advances after each completed cycle and
	 * then stays on the last entry.
	 */
	int[] radiusSteps = new int[] {300, 400, 550, 700, 900, 1100, 1400, 1700, 2000};
	int stepIndex = 0;
	int fadeDuration = 12000; // продолжительность рассеивания в мс
	/**
	 * Length of the final fade of the circle; the circle grows over fadeDuration plus
	 * pulseDuration, 15000 ms in total.
	 */
	int pulseDuration = 3000;
	
	/**
	 * Replaced in the constructor by 40 dp converted to pixels; 56 remains only if that conversion
	 * throws.
	 */
	int markerSize = 56;
	int fadeInDuration = 1000;
	int fadeOutDuration = 5000;

	/**
	 * Positions come from map-view pixels and are applied as margins inside the container, so
	 * markers line up only when the container covers the map at the same origin. The circle
	 * overlay is added once at 1x1 and resized by showPulse.
	 */
	public MapPulseOverlay(MapView map, FrameLayout container) {
		this.mapView = map;
		this.container = container;
		overlay = new RelativeLayout(container.getContext());
		overlay.setLayoutParams(new FrameLayout.LayoutParams(1, 1));

		ImageView imageView = new ImageView(container.getContext());
		imageView.setImageDrawable(App.getContext().getResources().getDrawable(DrawableIds.pulseCircle));

		imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		overlay.addView(imageView);

		container.addView(overlay);

		try {
			markerSize = (int)(40 * container.getResources().getDisplayMetrics().density);
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/** @return невидимая до закрепления анимация */
	private Pulse obtainPulse() {
		// A pooled pulse keeps the listener and the fade sequence it was built with.
		if (pulsePool.size() > 0) {
			Pulse result = pulsePool.pop();
			activePulses.add(result);
			return result;
		}
		
		// иначе создаем новый
		
		// параметры
		final Pulse pulse = new Pulse();
		
		// вид
		RelativeLayout newView = new RelativeLayout(container.getContext());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(markerSize, markerSize);
		lp.leftMargin = 0;
		lp.topMargin = 0;
		newView.setLayoutParams(lp);
		// Starts hidden; showNearbyMarkers makes it visible once it is positioned.
		newView.setVisibility(View.GONE);


		ImageView imageView = new ImageView(container.getContext());
		imageView.setImageDrawable(App.getContext().getResources().getDrawable(DrawableIds.driverMarker));
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		newView.addView(imageView);

		container.addView(newView);
		pulse.view = newView;

		// анимация
		pulse.set = new AnimatorSet();
		// With a single target value, the animator starts from the view's alpha at start time, so
		// callers set alpha before starting the set.
		pulse.fadeInAnimator = ObjectAnimator.ofFloat(newView, "alpha", 1);
		pulse.fadeInAnimator.setDuration(fadeInDuration);
		pulse.fadeOutAnimator = ObjectAnimator.ofFloat(newView, "alpha", 0);
		pulse.fadeOutAnimator.setDuration(fadeOutDuration);

		pulse.set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			// Both end and cancel recycle the pulse. The cancel that recyclePulse itself triggers
			// finds the pulse already removed and stops early.
			@Override
			public void onAnimationEnd(Animator arg0) {
				recyclePulse(pulse);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
				recyclePulse(pulse);
			}

		});
		pulse.set.playSequentially(pulse.fadeInAnimator, pulse.fadeOutAnimator);

		activePulses.add(pulse);
		
		return pulse;
	}
	
	private int currentRadiusPx() {
		int dp = radiusSteps[stepIndex];
		// Converts twice the step distance from meters to pixels at the current zoom, so a 300 m
		// step gives the pixel length of 600 m; showPulse uses this as the circle's base size.
		return (int)mapView.getProjection().metersToPixels(dp * 2);
	}
	
	/**
	 * Projects the location, then subtracts the projected top-left corner of the view, giving
	 * coordinates relative to the map view. Returns null when the point lies outside the view's
	 * width and height.
	 */
	public static Point toScreenPoint(org.osmdroid.util.GeoPoint loc, MapView mapView) {
        Point p = new Point();
		Projection projection = mapView.getProjection();
		projection.toPixels(loc, p);
		
        org.osmdroid.util.GeoPoint top = (org.osmdroid.util.GeoPoint)projection.fromPixels(0, 0);
        Point cf = new Point();
		projection.toPixels(top, cf);
		p.x -= cf.x;
		p.y -= cf.y;

        if (p.x > mapView.getWidth() || p.y > mapView.getHeight() || p.x < 0 || p.y < 0)
			return null;
		else
			return p;
	}

	private void recyclePulse(Pulse pulse) {
		// Only a currently active pulse is cancelled, hidden and pooled, so repeated calls for the
		// same pulse do nothing.
		if (!activePulses.remove(pulse)) return;
		pulse.set.cancel();
		pulse.view.setVisibility(View.GONE);
		pulsePool.add(pulse);
	}

	/**
	 * Catches and logs exceptions so that none escape to the caller or to the handler callback
	 * that schedules the next cycle.
	 */
	private void refreshSafely() {
		try {
			showPulse();
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	private void showPulse() {	
		// Stops any running cycle first, so at most one circle animation runs at a time.
		cancelAnimation();

		if (overlay == null)
			return;
		TaxiOrder order = AppConfig.profile.getCurrentOrder();
		
		if (order == null)
			return;
		if (order.driver != null)
			return; // водитель уже работает
		GeoPoint destination = order.getFirstLocation().getPosition();
		if (destination.isEmpty()) 
			return; // не определен адрес
		
		Point pixel = toScreenPoint(new org.osmdroid.util.GeoPoint(destination.latitude, destination.longitude), mapView);
		if (pixel == null)
			return; // точки нет на экране
		
		// размер должен соответствовать радиусу на карте,
		// принимая во внимание, что вначале анимация идет из центра, а затем расширение
		double unevenScale = 1.0;
		int radius = currentRadiusPx();
		// Adds a share in proportion to pulseDuration: with radius 600 px, 600 + 600 * 3000 /
		// 15000 = 720 px.
		int size = radius + (int)(radius * unevenScale * pulseDuration / (pulseDuration + fadeDuration));
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
		// The margins put the overlay's center on the target pixel.
		lp.leftMargin = pixel.x - size / 2;
		lp.topMargin = pixel.y - size / 2;
		overlay.setLayoutParams(lp);

		overlay.setVisibility(View.VISIBLE);
		// Starting at 1% scale makes the circle grow from the center to its full size.
		overlay.setScaleX(0.01f);
		overlay.setScaleY(0.01f);
		overlay.setAlpha(1f);

		// инициализация анимации (сколько экрана за сколько времени должен пройти круг)
		animation = new AnimatorSet();
		final ObjectAnimator scaleAnimatorX = ObjectAnimator.ofFloat(overlay, "scaleX", 1);
		final ObjectAnimator scaleAnimatorY = ObjectAnimator.ofFloat(overlay, "scaleY", 1);
		final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(overlay, "alpha", 0);
		
		// Scale runs linearly over the full 15000 ms; alpha waits 12000 ms and then fades to zero
		// over the last 3000 ms.
		scaleAnimatorX.setDuration(pulseDuration + fadeDuration);
		scaleAnimatorX.setInterpolator(new LinearInterpolator());
		scaleAnimatorY.setDuration(pulseDuration + fadeDuration);
		scaleAnimatorY.setInterpolator(new LinearInterpolator());
		alphaAnimator.setDuration(pulseDuration);
		alphaAnimator.setStartDelay(fadeDuration);
		
		animation.addListener(new Animator.AnimatorListener() {
			// Set on cancel so that the end callback, which Android also calls after a cancel,
			// does not start a new cycle.
			boolean cancelled = false;
			
			@Override
			public void onAnimationStart(Animator arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				// The next cycle is posted rather than run inline, so it starts after this
				// callback returns, and cancelAnimation can still remove it while it is pending.
				if (!cancelled)
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							// увеличение радиуса, если таймер не был остановлен
							if (stepIndex < radiusSteps.length - 1)
								stepIndex++;
							refreshSafely();
						}
					});
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
				cancelled = true;
			}
		});
		
		animation.playTogether(scaleAnimatorX, scaleAnimatorY, alphaAnimator);

		animation.start();

		// Markers are placed for the same radius step as the circle that has just started.
		showNearbyMarkers(order);
	}
	
	private void showNearbyMarkers(TaxiOrder order) {
		// Recycles every marker from the previous cycle before placing new ones.
		cancelActivePulses();

		for (TaxiOrder.NearestDriver driver : order.nearestDrivers) {
			// This distance is compared with the meter values in radiusSteps and scales the delay,
			// so both must use the same unit.
			int distance = (int)GeoUtils.distance(order.getFirstLocation().getPosition(), driver.position);

			// учитываем только водителей в диапазоне пульсации
			if (distance > radiusSteps[stepIndex])
				continue;

			Point pixel = toScreenPoint(new org.osmdroid.util.GeoPoint(driver.position.latitude, driver.position.longitude), mapView);
			if (pixel == null)
				continue;

			final Pulse pulse = obtainPulse();

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(markerSize, markerSize);
			lp.leftMargin = pixel.x - markerSize / 2;
			lp.topMargin = pixel.y - markerSize / 2;
			
			// Rotates the marker by the negated azimuth, truncated to whole degrees.
			int ang = (int)driver.azimuth;
			ang = -ang;
			pulse.view.setRotation(ang);

			pulse.view.setLayoutParams(lp);
			pulse.view.setVisibility(View.VISIBLE);
			// Alpha 0 makes the fade-in animator run from 0 to 1.
			pulse.view.setAlpha(0);

			pulse.fadeInAnimator.setFloatValues();

			// диск становится видимым в соответствии с расстоянием
			int delay = distance == 0 ?
				0 :
				fadeDuration * distance / radiusSteps[stepIndex];

			// The delay scales with distance over the current radius: at step 300, a driver 150
			// away waits 12000 * 150 / 300 = 6000 ms, so nearer markers show up sooner.
			pulse.fadeInAnimator.setStartDelay(delay);

			pulse.fadeOutAnimator.setDuration(fadeOutDuration);
		}

		// Starts all markers after layout; each one waits its own delay, fades in over
		// fadeInDuration, then fades out over fadeOutDuration.
		for (Pulse pulse : activePulses) {
			pulse.set.start();
		}
	}
	
	/**
	 * A pooled marker: its view plus the fade set built once in obtainPulse and reused afterwards.
	 */
	class Pulse {
		RelativeLayout view;
		AnimatorSet set;
		ObjectAnimator fadeInAnimator;
		ObjectAnimator fadeOutAnimator;
	}
	
	/**
	 * stepIndex is not reset, so the next cycle continues from the last radius reached.
	 */
	public void clearAll() {
		cancelActivePulses();
		cancelAnimation();
	}
	
	public void cancelAnimation() {
		try {
			if (animation != null) {
				animation.cancel();
				animation = null;
				overlay.setVisibility(View.GONE);
				// Removes every pending callback on this handler, including a queued next cycle.
				handler.removeCallbacksAndMessages(null);
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	public void cancelActivePulses() {
		try {
			// Iterates over a copy because recyclePulse removes entries from activePulses inside
			// the loop.
			ArrayList<Pulse> list = new ArrayList<>();
			list.addAll(activePulses);
			for (Pulse pulse : list) {
				pulse.set.cancel();
				recyclePulse(pulse);
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}
	
	/** что-то изменилось */
	public void refreshIfNeeded() {
		// определить данные о заказе
		TaxiOrder order = AppConfig.profile.getCurrentOrder();
		// With no order, or once a driver is assigned, everything is stopped; otherwise a cycle
		// starts only if none is running, so repeated calls do not reset the animation.
		if (order == null) {
			clearAll();
			return;
		}
		
		if (order.driver != null) { // назначен exec, автомобиль
			clearAll();
			return;
		}
		
		if (animation != null) {
			// показ уже идет
			return;
		}

		refreshSafely();
	}
	
	/**
	 * Перезапускает, начиная с центра пульсирующий показ вокруг точки на карте, если условия из refreshIfNeeded() выполнены. Вызывает перезапуск на основе состояния объектов.
	 */
	public void restart() {
		clearAll();
		refreshSafely();
	}
}

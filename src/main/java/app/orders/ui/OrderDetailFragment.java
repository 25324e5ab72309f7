/*
 * Renders the profile's current taxi order as a stack of inflated cards, an options menu and
 * osmdroid map overlays for the driver and one route point, and refreshScreen rebuilds all of it.
 * refreshScreen runs when views are bound, when the map is ready, on resume, when the details
 * toggle is tapped and on progress codes 8 and 9. It also runs after a successful server response
 * if the card container is still empty. Location updates start a 15-second timer that calls
 * refreshRoute(true) only when neither the first address nor the driver is still inside the
 * visible area. Three handlers carry delayed and posted work, and onPause clears all of them so
 * none of it runs while paused.
 */
package app.orders.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

import app.base.App;
import app.core.ColorRes;
import app.core.DimenIds;
import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.Location;
import app.core.MapPulseOverlay;
import app.core.Palette;
import app.core.StyleIds;
import app.core.Strings;
import app.core.AppConfig;
import app.core.TaxiOrder;
import app.core.TaxiOrder.TariffOrder;
import app.core.ViewBinder;
import app.core.ViewIds;
import app.util.Logger;
import app.server.ServerResponse;
import app.taxi.ui.DateUtils;
import app.taxi.ui.Navigator;
import app.taxi.ui.TextStyler;
import app.taxi.ui.TintedDrawables;
import app.taxi.ui.ValueCache;

/**
 * Shows order details.
 */
public class OrderDetailFragment extends BaseMapFragment {

    /**
     * Overlay that draws one drawable at a geographic point, with the icon's horizontal centre and
     * a spot 90% down its height placed on the point.
     */
    public static class DrawableMarker extends Overlay {
        protected Drawable icon = null;
        protected IGeoPoint geoPoint = null;
        /**
         * Pixel buffer that the projection fills again on every draw, so no Point is allocated per
         * frame.
         */
        protected Point screenPoint = new Point();
        final Handler markerHandler = new Handler();

        public DrawableMarker(IGeoPoint point, Drawable icon) {
            super();
            geoPoint = point;
            this.icon = icon;
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            // Shadow passes draw nothing, so the icon is painted once per frame.
            if (shadow) return;
            if (icon != null && geoPoint != null) {
                Projection pj = mapView.getProjection();
                // Converts the stored latitude and longitude into screen pixels for the current
                // zoom and scroll.
                pj.toPixels(geoPoint, screenPoint);

                final int width = icon.getIntrinsicWidth();
                final int height = icon.getIntrinsicHeight();

                // Bounds start at the icon's own size. For a 40×60 icon the offset below moves
                // them to (-20,-54)-(20,6), so the map point lies on the centre column 54 px from
                // the top.
                final Rect rect = new Rect(0, 0, width, height);

                // Низ по центру
                rect.offset(-(int)(width * 0.5), -(int)(height * 0.9));
                icon.setBounds(rect);
                // Draws the icon at the pixel point with orientation 0, and the bounds set above
                // are relative to that point.
                drawAt(canvas, icon, screenPoint.x, screenPoint.y, false, 0.0f);
            }
        }
    }

    /**
     * Driver marker variant that also prints a number and a fixed unit string over the icon. It
     * repeats the parent's icon placement instead of calling super.draw.
     */
    public static class LabeledMarker extends DrawableMarker {
        protected String label;
        protected TextPaint labelPaint;
        protected TextPaint unitPaint;

        public LabeledMarker(IGeoPoint point, Drawable icon, String label) {
            super(point, icon);
            setLabel(label);
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            if (shadow) return;
            if (icon != null && geoPoint != null) {
                Projection pj = mapView.getProjection();
                pj.toPixels(geoPoint, screenPoint);

                final int width = icon.getIntrinsicWidth();
                final int height = icon.getIntrinsicHeight();

                final Rect rect = new Rect(0, 0, width, height);

                // Низ по центру
                rect.offset(-(int)(width * 0.5), -(int)(height * 0.9));
                icon.setBounds(rect);
                drawAt(canvas, icon, screenPoint.x, screenPoint.y, false, 0.0f);

                // With a null or empty label only the icon is drawn.
                if (TextUtils.isEmpty(label)) return;

                final String text = label;
                // Both strings are centred on the point's x. The number's baseline sits 0.38 of
                // the icon height above the point and the unit's sits 0.26 above, so a 100 px icon
                // puts them 38 px and 26 px up, with the unit under the number.
                canvas.drawText(text, screenPoint.x, screenPoint.y - height * 0.38f, labelPaint);
                canvas.drawText("мин", screenPoint.x, screenPoint.y - height * 0.26f, unitPaint);
            }
        }

        /**
         * Stores the label and builds both paints again on every call: white, anti-aliased,
         * centred, light sans-serif, 20 dp for the number and 10 dp for the unit, converted to
         * pixels by AppConfig.dpToPx.
         */
        void setLabel(String text) {
            label = text;

            labelPaint = new TextPaint();
            labelPaint.setAntiAlias(true);
            labelPaint.setColor(Color.WHITE);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            labelPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            labelPaint.setTextSize(AppConfig.dpToPx(20.0f));

            unitPaint = new TextPaint();
            unitPaint.setAntiAlias(true);
            unitPaint.setColor(Color.WHITE);
            unitPaint.setTextAlign(Paint.Align.CENTER);
            unitPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            unitPaint.setTextSize(AppConfig.dpToPx(10.0f));
        }
    }

    /**
     * Holds the cards built by buildOrderCards. onSuccess treats zero children as a sign that the
     * screen still needs building.
     */
    LinearLayout orderContainer;
    /**
     * Starts expanded. toggleListener flips it, and buildOrderCards uses it to choose between the
     * detailed card list and the one-card summary.
     */
    boolean detailsExpanded = true;
    // UI panels
    View mapPanel, cancelButton;
    View prepaymentPanel;
    View prepaymentIcon;
    View payButton;
    TextView prepaymentStatusText;
    View retryView;
    TextView comingOutButton;
    View trackButton;
    /**
     * Current driver overlay, replaced on each drawDriverMarker call.
     */
    DrawableMarker driverMarker;
    DrawableMarker pickupMarker;
    DrawableMarker deliveryMarker;
    /**
     * Pulse overlay over the map frame. It is restarted after toggles, resumes and location
     * updates, and cleared on pause.
     */
    MapPulseOverlay mapHelper;
    boolean menuReady;
    MenuItem contactItem, supportItem, cancelItem;
    /**
     * Runs the post-toggle pulse restart and the 15-second delayed map check; scheduleRefresh
     * clears everything queued here before it posts.
     */
    Handler uiHandler = new Handler();
    /**
     * Carries the pulse restart posted from setCurrentLocation.
     */
    Handler refreshHandler = new Handler();
    /**
     * Carries the plain confirmation that showCancelOptions opens after its own click has been
     * handled.
     */
    Handler dialogHandler = new Handler();
    /**
     * True while the delayed check from scheduleRefresh is waiting, and refreshRoute(false) skips
     * fitting the map during that time.
     */
    boolean refreshPending = false;
    /**
     * Shared by the card container and the time row's arrow. It flips detailsExpanded, rebuilds
     * the screen, then posts the pulse restart with zero delay so it runs on a later pass of the
     * main looper, after the rebuild has returned.
     */
    OnClickListener toggleListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            detailsExpanded = !detailsExpanded;
            refreshScreen();
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mapHelper.restart();
                }
            }, 0);
        }
    };

    /**
     * Picks the payment icon from the tariff's payment type. Types 1 and 6 share one icon and 3, 4
     * and 5 each have their own; a null tariff or any other type gets the default icon.
     */
    private int paymentIconRes(TariffOrder tariffOrder) {
        int iconId = DrawableIds.iconDefault;
        if (tariffOrder != null) {
            switch (tariffOrder.paymentType) {
                case 1:
                case 6:
                    iconId = DrawableIds.iconActive;
                    break;

                case 3:
                    iconId = DrawableIds.iconCard;
                    break;

                case 4:
                    iconId = DrawableIds.iconCash;
                    break;

                case 5:
                    iconId = DrawableIds.iconBonus;
                    break;
            }
        }
        return iconId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called at all, and that call is what sets
        // menuReady and unlocks the menu and map panel logic in updateMenu.
        setHasOptionsMenu(true);
    }

    /**
     * Handles progress codes from the base class. Code 4 opens the default screen when no order
     * remains and otherwise refreshes the pulse overlay. Code 10 redraws the driver marker and the
     * route without forcing a refit. Codes 8 and 9 rebuild the whole screen, and any other code
     * only reaches super.
     */
    @Override
    public void onProgress(int newStatus) {
        super.onProgress(newStatus);

        switch (newStatus) {
            case 4:
                if (AppConfig.profile.getCurrentOrder() == null) {
                    Navigator.openDefault();
                } else mapHelper.refreshIfNeeded();
                break;

            case 10:
                drawDriverMarker();
                refreshRoute(false);
                break;
            case 8:
            case 9:
                refreshScreen();
                break;
        }
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

        // Inflates the order menu and keeps the contact, cancel and support items for updateMenu.
        inflater.inflate(StyleIds.orderMenu, menu);

        contactItem = menu.findItem(ViewIds.contactDriver);
        cancelItem = menu.findItem(ViewIds.cancelOrder);
        supportItem = menu.findItem(ViewIds.callSupport);
        // updateMenu returns early until this is set, because refreshScreen runs from bindViews
        // before the menu exists.
        menuReady = true;
        updateMenu();
	}

    /**
     * Sets the menu items and the map panel's visibility from the current order. Because the map
     * panel is set here, it stays hidden as bindViews left it until the menu exists.
     */
    private void updateMenu() {
        try {
            if (!menuReady) return;
            // Both items are disabled before the order is read, so with no current order they stay
            // disabled and the support item keeps its previous state.
            cancelItem.setEnabled(false);
            contactItem.setEnabled(false);

            TaxiOrder order = AppConfig.profile.getCurrentOrder();
            if (order == null) return;

            // The support item is shown only when a dispatcher phone exists.
            supportItem.setVisible(!TextUtils.isEmpty(AppConfig.profile.getDispatcherPhone()));
            supportItem.setTitle(Strings.shareTitle);

            if (contactItem != null) {
                // Contact is offered only when a driver with a non-empty phone is assigned.
                boolean enabled = order.driver != null && !TextUtils.isEmpty(order.driver.phone);
                contactItem.setVisible(enabled);
                contactItem.setEnabled(enabled);
            }

            if (cancelItem != null) {
                // Statuses 1 and 2 hide the map and block cancelling. Status 6 allows both only
                // when cancelling is enabled in settings, and every other status allows
                // cancelling. Wherever cancelling is allowed, the map panel follows the showMap
                // setting.
                switch (order.status) {
                    case 1:
                    case 2:
                        // Нет кнопки
                        cancelItem.setEnabled(false);
                        mapPanel.setVisibility(View.GONE);
                        break;

                    case 6:
                        if (AppConfig.getSettings().cancelEnabled) {
                            cancelItem.setEnabled(true);
                            mapPanel.setVisibility(AppConfig.getSettings().showMap ? View.VISIBLE : View.GONE);
                        } else {
                            cancelItem.setEnabled(false);
                            mapPanel.setVisibility(View.GONE);
                        }
                        break;

                    default:
                        cancelItem.setEnabled(true);
                        mapPanel.setVisibility(AppConfig.getSettings().showMap ? View.VISIBLE : View.GONE);
                        break;
                }
            }
        } catch (Exception e) {
            // Any failure in this method is logged, and whatever menu state was not yet set stays
            // as it was.
            Logger.error(e.getMessage());
        }
    }

    @SuppressWarnings("unused")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles the three order items and returns true for each so the selection is consumed;
		// any other item goes to super.
		int itemId = item.getItemId();
        if (itemId == ViewIds.cancelOrder) { // cancel order
            // With cancelling enabled the user may get the cancel-or-change-driver choice;
            // otherwise the plain confirmation opens.
            if (AppConfig.getSettings().cancelEnabled) showCancelOptions();
            else {
                showCancelDialog();
            }
            return true;
        }
        if (itemId == ViewIds.callSupport) { // contact support
            AppConfig.callSupport();
            return true;
        }
        if (itemId == ViewIds.contactDriver) {
            dialDriver();
            return true;
        }
		return super.onOptionsItemSelected(item);
	}

    /**
     * Stops everything this fragment queued: the notification view is detached and all three
     * handlers drop their pending callbacks. As a result no delayed map check or deferred dialog
     * runs after pause, and the pulse overlay is cleared before super.
     */
    @Override
    public void onPause() {
        AppConfig.notifications.setView(null);
        uiHandler.removeCallbacksAndMessages(null);
        refreshHandler.removeCallbacksAndMessages(null);
        dialogHandler.removeCallbacksAndMessages(null);
        mapHelper.clearAll();
        super.onPause();
    }

    /**
     * Tells the base class which layout to inflate and which title string to show.
     */
    @Override
    protected FragmentConfig createConfig() {
        FragmentConfig config = new FragmentConfig();
        config.layoutId = LayoutIds.orderDetails;
        config.titleId = Strings.orderTitle;
        return config;
    }

    /**
     * Looks up and wires every view after super.bindViews, then ends with refreshScreen so the
     * first render already uses the bound views.
     */
    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        orderContainer = (LinearLayout) view.findViewById(ViewIds.orderContainer);
        // The pulse overlay draws into the overlay frame on top of mapView.
        mapHelper = new MapPulseOverlay(mapView, (FrameLayout) view.findViewById(ViewIds.mapOverlayFrame));
        trackButton = view.findViewById(ViewIds.trackPanel);

        comingOutButton = (TextView) view.findViewById(ViewIds.shareButton);
        TextStyler.apply(comingOutButton);
        // Acknowledges the car-on-site message: it reports the message read, asks for an update
        // and clears the local flag at once. The rebuild then hides the track button without
        // waiting for the server.
        comingOutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiOrder order = AppConfig.profile.getCurrentOrder();
                if (order == null) return;
                AppConfig.orders.carOnSiteMessageRead(order.id);
                AppConfig.orders.requestUpdate();
                order.confirmCarOnSiteMessage = false;
                refreshScreen();
            }
        });

        mapPanel = view.findViewById(ViewIds.mapPanel);
        // Stays hidden until updateMenu decides, and updateMenu only does so once the menu exists.
        mapPanel.setVisibility(View.GONE);

        cancelButton = view.findViewById(ViewIds.cancelButton);
        TextStyler.apply(cancelButton);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });

        // The prepayment panel uses the chat panel views. It starts hidden, and
        // updatePrepaymentPanel shows it only in prepayment state 1.
        prepaymentPanel = view.findViewById(ViewIds.chatPanel);
        prepaymentPanel.setVisibility(View.GONE);
        prepaymentStatusText = (TextView) view.findViewById(ViewIds.chatStatusText);
        prepaymentIcon = view.findViewById(ViewIds.chatButton);

        payButton = view.findViewById(ViewIds.payButton);
        TextStyler.apply(payButton);
        // Opens the prepayment screen only if the order is still in prepayment state 1 when
        // tapped.
        payButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrepayment();
            }
        });

        retryView = view.findViewById(ViewIds.retryView);
        retryView.setVisibility(View.GONE);
        refreshScreen();
    }

    /**
     * Asks for confirmation before cancelling the current order. When the order has a warning, the
     * dialog shows it followed by the question on a new line; otherwise it shows a plain question.
     */
    private void showCancelDialog() {
        final TaxiOrder order = AppConfig.profile.getCurrentOrder();
        if (order == null) return;

        final String warning = order.getWarningText();
        final String dialogMessage = TextUtils.isEmpty(warning) ? "Вы действительно хотите отменить заказ?" : warning + "\nОтменить заказ?";
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Отмена заказа").setMessage(dialogMessage).setIcon(android.R.drawable.ic_dialog_alert);

        // Cancels the order object captured when the dialog opened, then requests an update so the
        // screen picks up the new status.
        builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppConfig.orders.cancelOrder(order);
                AppConfig.orders.requestUpdate();
            }
        });

        // A null listener simply dismisses the dialog.
        builder.setNegativeButton("Нет", null);

        builder.show();
    }

    /**
     * Offers either cancelling or changing the driver. Orders that cannot change driver go
     * straight to the plain confirmation.
     */
    private void showCancelOptions() {
        final TaxiOrder order = AppConfig.profile.getCurrentOrder();
        if (order == null) return;
        if (!order.canChangeDriver()) {
            showCancelDialog();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Отмена заказа")
                .setMessage("Если водитель ещё не подъехал к вам, вы можете отменить заказ или сменить водителя.")
                .setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton("Отменить заказ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When a warning exists, nothing is cancelled here. Instead the plain
                // confirmation, which shows the warning, is posted to open after this dialog's
                // click handling ends.
                if (!TextUtils.isEmpty(order.getWarningText())) {
                    dialogHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showCancelDialog();
                        }
                    });
                    return;
                }

                AppConfig.orders.cancelOrder(order);
                AppConfig.orders.requestUpdate();
            }
        });

        builder.setNegativeButton("Сменить водителя", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Requests a new driver for the same order and asks for an update.
                AppConfig.orders.changeOrderDriver(order);
                AppConfig.orders.requestUpdate();
            }
        });

        // The neutral button closes the dialog without action.
        builder.setNeutralButton("Закрыть", null);

        builder.show();
    }

    /**
     * Opens the cost increase screen only while a current order exists.
     */
    private void openIncreaseOrderCost() {
        if (AppConfig.profile.getCurrentOrder() == null) return;
        Navigator.openIncreaseOrderCost();
    }
    private void openPrepayment() {
        TaxiOrder order = AppConfig.profile.getCurrentOrder();
        if (order == null) return;
        if (order.prepaymentState != 1) return;
        Navigator.openMakePrepayment();
    }

    /**
     * Places the single route marker and may refit the map. The target point depends on the
     * status, an empty target removes the route markers, and fitBetween receives the target
     * together with the driver position.
     */
    private void refreshRoute(final boolean forceRefresh) {
        TaxiOrder order = AppConfig.profile.getCurrentOrder();
        if (order == null) return;

        app.geo.GeoPoint driverPosition = order.driver == null ? new app.geo.GeoPoint() : order.driver.position;
        app.geo.GeoPoint location;
        int mode;

        // Any status other than 1 and 6 targets the pickup point (mode 1). Statuses 1 and 6 target
        // the next point from index 0 (mode 2). With no driver, an empty app.geo.GeoPoint is passed as
        // the driver position.
        if (order.status != 1 && order.status != 6) {
            location = order.getPickupPoint();
            mode = 1;
        } else {
            location = order.getNextPoint(0);
            mode = 2;
        }

        if (!location.isEmpty()) showRouteMarker(location, mode);
        else removeRouteMarkers();

        // The map is fitted only when no delayed check is pending, unless forced. refreshScreen
        // and the delayed check in scheduleRefresh always force it.
        if (!refreshPending || forceRefresh) fitBetween(location, driverPosition);
    }

    /**
     * Shows the track button, and hands it to the notifications helper, only while the car-on-site
     * message awaits confirmation and tracking is enabled. In every other case the helper gets
     * null.
     */
    private void updateTrackButton(TaxiOrder order) {
        // Hidden first, so a null order leaves it hidden.
        trackButton.setVisibility(View.GONE);
        if (order == null) return;

        // Включить кнопку слежения
        if (!order.confirmCarOnSiteMessage || !AppConfig.getSettings().trackEnabled) {
            AppConfig.notifications.setView(null);
            trackButton.setVisibility(View.GONE);
            return;
        }
        trackButton.setVisibility(View.VISIBLE);
        AppConfig.notifications.setView(trackButton);
    }

    /**
     * Rebuilds the driver marker from the current order. The old marker is removed first every
     * time, so any early return leaves no driver marker on the map.
     */
    private void drawDriverMarker() {
        final TaxiOrder order = AppConfig.profile.getCurrentOrder();
        removeDriverMarker();

        // Needs an order with a driver whose position is present and not empty.
        if (order == null || order.driver == null || order.driver.position == null || order.driver.position.isEmpty()) return;
        try {
            GeoPoint driverLocation = new GeoPoint(order.driver.position.latitude, order.driver.position.longitude);
            // Statuses 4 and 6 use a plain pin. Status 5 uses a labelled pin with the minutes
            // left: above 5 it is the big icon with the exact value, otherwise the small icon with
            // the value raised to at least 1. So 12 shows "12" on the big icon, 3 shows "3" on the
            // small one, and 0 or -2 shows "1". Other statuses add no marker.
            switch (order.status) {
                case 4:
                case 6:
                    // mutate() gives this marker a drawable whose state is not shared with other
                    // users of the same resource.
                    driverMarker = new DrawableMarker(driverLocation, getResources().getDrawable(DrawableIds.iconMarkerOrder).mutate());
                    break;

                case 5:
                    if (order.carOnSiteLeftMinutes > 5) {
                        Drawable drawable = getResources().getDrawable(DrawableIds.iconMarkerBig).mutate();
                        driverMarker = new LabeledMarker(driverLocation, drawable, Integer.toString(order.carOnSiteLeftMinutes));

                    } else {
                        Drawable drawable = getResources().getDrawable(DrawableIds.iconMarkerSmall).mutate();
                        driverMarker = new LabeledMarker(driverLocation,
                                drawable, Integer.toString(order.carOnSiteLeftMinutes > 1 ? order.carOnSiteLeftMinutes : 1));
                    }
                    break;

                default:
                    return;
            }
            // Added once per call, and removeDriverMarker takes it off again at the start of the
            // next call.
            mapView.getOverlays().add(driverMarker);
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
    }

    /**
     * Fills the order container with rows chosen by detailsExpanded. When expanded it adds
     * addresses, services, price or tariffs, the payment phone and cost additions; when collapsed
     * it adds one summary card. A driver row and a status row follow in both cases.
     */
    private void buildOrderCards(final TaxiOrder order) {
        // The container is cleared first, so a null order leaves it empty. onSuccess uses an
        // empty container as its cue to rebuild.
        orderContainer.removeAllViews();
        if (order == null) return;

        LayoutInflater inflater = (LayoutInflater)requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Tapping anywhere on the container switches between the two layouts.
        orderContainer.setOnClickListener(toggleListener);

        int accent = requireActivity().getResources().getColor(ColorRes.colorAccent);

        if (detailsExpanded) {
            // The first location's card is bound with true, while intermediate points are bound
            // with false.
            View locationCard = inflater.inflate(LayoutIds.summaryCompact, null);
            locationCard.setBackgroundColor(ValueCache.get(Palette.surface));
            ViewBinder.bindSummaryCompact(locationCard, order.getFirstLocation(), true);
            orderContainer.addView(locationCard);

            List<Location> points = order.getIntermediatePoints();
            for (int i = 0; i < points.size(); i++) {
                Location addLocation = points.get(i);
                View itemCard = inflater.inflate(LayoutIds.orderItem, null);
                itemCard.setBackgroundColor(ValueCache.get(Palette.surface));
                ViewBinder.bindSummaryCompact(itemCard, addLocation, false);
                orderContainer.addView(itemCard);
            }

            if (!TextUtils.isEmpty(order.getAdditionalServicesText())) {
                View commentCard = inflater.inflate(LayoutIds.commentRow, null);
                commentCard.setBackgroundColor(ValueCache.get(Palette.surface));

                ImageView hView = commentCard.findViewById(ViewIds.icon);
                Drawable hConner = TintedDrawables.getTinted(DrawableIds.iconAdditional, requireActivity().getResources().getColor(ColorRes.colorAccent));
                hView.setImageDrawable(hConner);

                TextView textLable = (TextView) commentCard.findViewById(ViewIds.text);
                textLable.setText(order.getAdditionalServicesText());
                orderContainer.addView(commentCard);
            }

            // A single tariff gets one price card with the payment icon and any prepayment note;
            // several tariffs get one row each.
            if (order.isSingleTariff()) {
                View priceCard = inflater.inflate(LayoutIds.tariffSummary, null);
                priceCard.setBackgroundColor(ValueCache.get(Palette.surface));

                TariffOrder tariffOrder = order.getActiveTariffOrder();
                int iconId = paymentIconRes(tariffOrder);

                ImageView hView = priceCard.findViewById(ViewIds.icon);
                hView.setImageDrawable(TintedDrawables.getTinted(iconId, accent));

                final TextView textPrice = (TextView)priceCard.findViewById(ViewIds.price);
                String priceText = order.getPriceText(false);

                // Prepayment states 8 and 9 add one note to the price text, states 4 to 6 add
                // another, and all other states add nothing.
                switch (order.prepaymentState) {
                    case 8:
                    case 9:
                        priceText += " (предоплата возвращена)";
                        break;

                    case 4:
                    case 5:
                    case 6:
                        priceText += " (предоплата получена)";
                        break;

                    default:
                        break;
                }

                textPrice.setText(priceText);

                // The discount line appears only for a positive discount, and it is computed in
                // reversed form when an approximate cost is set.
                if (tariffOrder != null && tariffOrder.discount > 0) {
                    TextView discountText = (TextView)priceCard.findViewById(ViewIds.discount);
                    discountText.setVisibility(View.VISIBLE);
                    boolean discountReversed = tariffOrder.approximateCost > 0;
                    discountText.setText(TaxiOrder.discountText(tariffOrder.getEffectiveCost(), tariffOrder.discount, tariffOrder.discountType, discountReversed));
                }

                final ImageView toggleImage = (ImageView)priceCard.findViewById(ViewIds.toggle);
                // The info arrow is hidden while a cost addition can be offered; the time row added
                // below then carries its own arrow.
                if (order.hasAvailableCostAdditions()) toggleImage.setVisibility(View.GONE);
                else {
                    toggleImage.setVisibility(View.VISIBLE);
                    Drawable toggleIcon = TintedDrawables.getTinted(DrawableIds.iconInfo, accent);
                    toggleImage.setImageDrawable(toggleIcon);
                }

                orderContainer.addView(priceCard);
            } else {
                // Each tariff row shows the tariff and service names. Price type 3 replaces the
                // price with a cashless icon, type 2 puts "от " before the formatted price (so 300
                // becomes that prefix plus the formatted 300), and other types show the price
                // alone.
                for (TariffOrder tariffOrder : order.tariffOrders) {
                    View tariffRow = inflater.inflate(LayoutIds.tariffItem, null);
                    ImageView hView = tariffRow.findViewById(ViewIds.icon);
                    Drawable hConner = TintedDrawables.getTinted(DrawableIds.iconPoint, requireActivity().getResources().getColor(ColorRes.colorMuted));
                    hView.setImageDrawable(hConner);
                    // Содержимое
                    View tariffCard = tariffRow.findViewById(ViewIds.tariffContent);
                    // Имя тарифа
                    TextView tariff = (TextView)tariffCard.findViewById(ViewIds.tariffName);
                    tariff.setText(tariffOrder.tariffName);
                    // Сервис такси
                    TextView serviceName = (TextView)tariffCard.findViewById(ViewIds.serviceName);
                    serviceName.setText(tariffOrder.taxiServiceName);

                    if (tariffOrder.tariffPriceType == 3) {
                        // Безналичный расчёт
                        View priceLayout = tariffCard.findViewById(ViewIds.priceLayout);
                        priceLayout.setVisibility(View.GONE);
                        ImageView priceIcon = tariffCard.findViewById(ViewIds.cashlessIcon);
                        priceIcon.setVisibility(View.VISIBLE);
                        Drawable hCashless = TintedDrawables.getTinted(DrawableIds.iconCashless, requireActivity().getResources().getColor(ColorRes.colorMuted));
                        priceIcon.setImageDrawable(hCashless);
                    } else {
                        // Стоимость
                        TextView priceTxt = tariffCard.findViewById(ViewIds.tariffPrice);
                        String asPrice = (tariffOrder.tariffPriceType == 2) ? "от " : "";
                        priceTxt.setText(asPrice + AppConfig.profile.formatPrice(tariffOrder.price));
                        if (tariffOrder.discount > 0) {
                            // Скадка для каждого тарифа
                            TextView discountTxt = tariffRow.findViewById(ViewIds.discount);
                            discountTxt.setVisibility(View.VISIBLE);
                            boolean discountReversed = tariffOrder.approximateCost > 0;
                            discountTxt.setText(TaxiOrder.discountText(tariffOrder.getEffectiveCost(), tariffOrder.discount, tariffOrder.discountType, discountReversed));
                        }
                    }

                    orderContainer.addView(tariffRow);
                }
            }

            // The phone copy row needs payment type 4, exactly one tariff, and a non-empty phone
            // on that tariff.
            if (order.paymentType == 4 && order.tariffOrders.size() == 1 && !TextUtils.isEmpty(order.tariffOrders.get(0).sberOnlinePhone)) {
                View copyRow = inflater.inflate(LayoutIds.copyPhoneRow, null);
                copyRow.setBackgroundColor(ValueCache.get(Palette.surface));

                copyRow.findViewById(ViewIds.copyPhone).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same conditions are checked again when tapped. If they no longer
                        // hold, an error toast is shown instead of copying.
                        if (order.tariffOrders.size() == 1 && !TextUtils.isEmpty(order.tariffOrders.get(0).sberOnlinePhone)) {
                            String label = (order.tariffOrders.get(0).sberOnlinePhone);
                            ClipboardManager clipboard = (ClipboardManager)requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("", label);
                            clipboard.setPrimaryClip(clip);
                            AppConfig.showToast("Номер телефона скопирован");
                            return;
                        }
                        AppConfig.showToast("Ошибка: номер телефона не найден!");
                    }
                });

                orderContainer.addView(copyRow);
            }

            // The time row appears while a cost addition is available, and tapping it opens the
            // cost increase screen.
            if (order.hasAvailableCostAdditions()) {
                View timeView = inflater.inflate(LayoutIds.timeRow, null);
                timeView.setBackgroundColor(ValueCache.get(Palette.surface));

                ImageView iconView = timeView.findViewById(ViewIds.icon);
                Drawable hIconView = TintedDrawables.getTinted(DrawableIds.iconClock, requireActivity().getResources().getColor(ColorRes.colorAccent));
                iconView.setImageDrawable(hIconView);

                TextView timeInfo = (TextView)timeView.findViewById(ViewIds.timeText);
                // A maximum of 0 shows the unknown-time text and mirrors the clock icon
                // horizontally. Any other value is formatted as a price and inserted into the
                // arrival format string.
                long time = order.getMaxCostAddition();
                if (time == 0) {
                    timeInfo.setText(Strings.unknownTime);
                    iconView.setScaleX(-1.0f);
                } else timeInfo.setText(String.format(getString(Strings.arrivalFormat), TaxiOrder.formatPrice(time, false)));

                timeView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openIncreaseOrderCost();
                    }
                });

                orderContainer.addView(timeView);

                // Добавить стрелка
                final ImageView toggleImage = timeView.findViewById(ViewIds.toggle);
                Drawable toggleIcon = TintedDrawables.getTinted(DrawableIds.iconInfo, accent);
                toggleImage.setImageDrawable(toggleIcon);
                // The row's own arrow toggles the details, while a tap elsewhere on the row opens
                // the cost screen.
                toggleImage.setOnClickListener(toggleListener);
            }
        } else {
            // Компактное резюме
            View resumeCard = inflater.inflate(LayoutIds.summaryDetailed, null);

            // The collapsed summary shows pickup, route, services and payment icons, and its text
            // is left empty.
            ImageView hView = (ImageView)resumeCard.findViewById(ViewIds.pickupIcon);
            Drawable hZPickup = TintedDrawables.getTinted(DrawableIds.iconPickup, accent);
            hView.setImageDrawable(hZPickup);

            ImageView iconRoute = resumeCard.findViewById(ViewIds.routeIcon);
            Drawable hZRoute = TintedDrawables.getTinted(DrawableIds.iconRoute, accent);
            iconRoute.setImageDrawable(hZRoute);
            // The route icon is hidden when the route has fewer than two points.
            iconRoute.setVisibility(order.route.size() < 2 ? View.GONE : View.VISIBLE);

            ImageView comment = resumeCard.findViewById(ViewIds.commentIcon);
            if (!TextUtils.isEmpty(order.getAdditionalServicesText())) {
                Drawable hZComment = TintedDrawables.getTinted(DrawableIds.iconAdditional, accent);
                comment.setImageDrawable(hZComment);
            } else comment.setVisibility(View.GONE);

            // Only a single-tariff order passes its active tariff here, so multi-tariff orders get
            // the default payment icon.
            TariffOrder tariffOrder = order.isSingleTariff() ? order.getActiveTariffOrder() : null;
            int iconId = paymentIconRes(tariffOrder);
            ImageView state = resumeCard.findViewById(ViewIds.paymentIcon);
            Drawable hZPrice = TintedDrawables.getTinted(iconId, accent);
            state.setImageDrawable(hZPrice);

            String priceString = "";

            TextView priceTxt = resumeCard.findViewById(ViewIds.text);
            priceTxt.setText(priceString);

            ImageView toggleImage = resumeCard.findViewById(ViewIds.toggle);
            Drawable toggleIcon = TintedDrawables.getTinted(DrawableIds.iconToggle, accent);
            toggleImage.setImageDrawable(toggleIcon);

            orderContainer.addView(resumeCard);
        }

        // Shown in both layouts when a driver is assigned or a forecast text exists. The driver's
        // car description takes priority over the forecast.
        if (order.driver != null || !TextUtils.isEmpty(order.driverAppointmentForecast)) {
            View commentCard = inflater.inflate(LayoutIds.commentRow, null);
            ImageView hView = commentCard.findViewById(ViewIds.icon);

            Drawable hPoint = TintedDrawables.getTinted(DrawableIds.iconPoint, accent);
            hView.setImageDrawable(hPoint);

            TextView comment = commentCard.findViewById(ViewIds.text);
            if (order.driver != null) {
                // The description is read from the profile's current order, not from the order
                // parameter.
                String driverText = AppConfig.profile.getCurrentOrder().driver.formatCarDescription();
                comment.setText(driverText);
            } else {
                comment.setText(order.driverAppointmentForecast);

                // A multi-line forecast gets its text size set in pixels from a dimension
                // resource.
                if (order.driverAppointmentForecast.contains("\n")) {
                    int dimenId = DimenIds.dimenResId;
                    comment.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)getResources().getDimension(dimenId));
                }
            }

            orderContainer.addView(commentCard);
        }

        // The arrival row appears only for status 5 with a non-zero minutes-left value, arrival
        // not yet confirmed and a prepayment state outside 1 to 3. It shows the status, an
        // optional pre-cancel warning and the car-on-site text. Every other case gets the plain
        // status row.
        if (!order.arrivalConfirmed && order.carOnSiteLeftMinutes != 0 && order.status == 5 &&
                order.prepaymentState != 1 &&
                order.prepaymentState != 2 &&
                order.prepaymentState != 3)
        {
            View arrivalRow = inflater.inflate(LayoutIds.arrivalRow, null);

            TextView statusText = (TextView)arrivalRow.findViewById(ViewIds.text);
            statusText.setText(statusText(order));

            TextView statusComment = (TextView)arrivalRow.findViewById(ViewIds.statusComment);
            if (TextUtils.isEmpty(order.beforeCancelWarningText)) statusComment.setVisibility(View.GONE);
            else {
                statusComment.setVisibility(View.VISIBLE);
                statusComment.setText(order.beforeCancelWarningText);
            }

            TextView arrivalText = (TextView)arrivalRow.findViewById(ViewIds.arrivalText);
            arrivalText.setText(order.getCarOnSiteText());
            arrivalText.setVisibility(View.VISIBLE);
            orderContainer.addView(arrivalRow);
        } else {
            View statusRow = inflater.inflate(LayoutIds.statusRow, null);

            TextView statusText = statusRow.findViewById(ViewIds.text);
            statusText.setText(statusText(order));

            orderContainer.addView(statusRow);
        }
    }

    /**
     * Hidden first, then shown only for a single-tariff order in prepayment state 1, with the
     * waiting status text.
     */
    private void updatePrepaymentPanel(TaxiOrder order) {
        prepaymentPanel.setVisibility(View.GONE);

        if (order == null || !order.isSingleTariff()) return;

        if (order.prepaymentState == 1) {
            prepaymentPanel.setVisibility(View.VISIBLE);
            prepaymentIcon.setVisibility(View.VISIBLE);
            prepaymentStatusText.setText(Strings.carWaitingStatus);
        }
    }

    /**
     * Retry is shown only when it is enabled in settings, an order exists and no driver is
     * assigned.
     */
    private void updateRetryVisibility(TaxiOrder order) {
        if (!AppConfig.getSettings().retryEnabled || order == null || order.driver != null) {
            retryView.setVisibility(View.GONE);
            return;
        }
        retryView.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds every order-dependent part in order: menu, cards, track button, prepayment panel,
     * retry view, titles, driver marker, and the route with a forced refit. An exception is logged
     * and skips the remaining steps.
     */
    @SuppressLint("DefaultLocale")
    void refreshScreen() {
        try {
            updateMenu();

            TaxiOrder order = AppConfig.profile.getCurrentOrder();
            buildOrderCards(order);
            updateTrackButton(order);
            updatePrepaymentPanel(order);
            updateRetryVisibility(order);

            if (order != null) {
                // An immediate order uses the standard title. A scheduled one shows a pre-order
                // title with the arrival time in the first location's city time zone.
                if (DateUtils.isNow(order.reqAutoTime, order.filingTime)) setTitles(getString(Strings.orderTitle), null);
                else {
                    setTitles("Пред.заказ", DateUtils.formatArrivalTime(order.reqAutoTime, order.filingTime, order.getFirstLocation().city.getTimeZoneOffset()));
                }
            }

            drawDriverMarker();
            refreshRoute(true);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Rebuilds from local state, asks the server for fresh data, then restarts the pulse overlay
     * that onPause cleared.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshScreen();
        AppConfig.orders.requestUpdate();
        mapHelper.restart();
    }

    /**
     * Dials only when a driver with a phone exists.
     */
    private void dialDriver() {
        TaxiOrder order = AppConfig.profile.getCurrentOrder();
        if (order == null) return;
        if (order.driver == null || TextUtils.isEmpty(order.driver.phone)) return;
        AppConfig.dialPhone(order.driver.phone);
    }

    /**
     * Prepayment state 1, and states 2 or 3, replace the order's own status text with fixed
     * strings; any other state uses getStatusText.
     */
    private String statusText(TaxiOrder order) {
        switch (order.prepaymentState) {
            case 1: return getString(Strings.statusAwaitingDriver);
            case 2:
            case 3: return getString(Strings.statusDriverAssigned);
            default:
                return order.getStatusText();
        }

    }

    /**
     * Each location update restarts the delayed map check and posts a pulse restart.
     */
    @Override
    protected void setCurrentLocation(app.geo.GeoPoint location) {
        super.setCurrentLocation(location);
        scheduleRefresh();

        refreshHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mapHelper!=null) mapHelper.restart();
            }
        });
    }

    /**
     * Rebuilds only while the container is empty, leaving an already built screen to the progress
     * callbacks.
     */
    @Override
    public void onSuccess(ServerResponse response) {
        super.onSuccess(response);
        if (orderContainer.getChildCount() == 0) refreshScreen();
    }

    /**
     * Rebuilds once the map is ready so the markers and route can be placed.
     */
    @Override
    protected void onMapReady() {
        super.onMapReady();
        refreshScreen();
    }

    /**
     * Marks a check as pending and starts a 15 s (15 × 1000 ms) timer. Each call first clears
     * everything queued on uiHandler, so updates that arrive more often than every 15 s keep
     * postponing the check.
     */
    protected void scheduleRefresh() {
        refreshPending = true;
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshPending = false;
                // Доп-но проверить координаты
                TaxiOrder order = AppConfig.profile.getCurrentOrder();
                if (order != null) {
                    app.geo.GeoPoint firstPoint = order.getFirstLocation().getPosition();
                    // The visible box is scaled to 0.9 of its span, so a point close to the screen
                    // edge counts as outside.
                    BoundingBox screenBox = mapView.getBoundingBox().increaseByScale(0.9f);

                    // If the first address or the driver is still within that box, the map is left
                    // where it is; otherwise refreshRoute refits it.
                    if (!firstPoint.isEmpty() && screenBox.contains(firstPoint.toGeoPoint())) return;

                    app.geo.GeoPoint driverPosition = order.driver == null ? null : order.driver.position;
                    if (driverPosition != null && !driverPosition.isEmpty() && screenBox.contains(driverPosition.toGeoPoint())) return;
                }
                refreshRoute(true);
            }
        }, 15 * 1000);
    }

    /**
     * Takes both route markers off the map but keeps the objects for reuse by showRouteMarker.
     */
    protected void removeRouteMarkers() {
        try {
            if (pickupMarker != null) mapView.getOverlays().remove(pickupMarker);
            if (deliveryMarker != null) mapView.getOverlays().remove(deliveryMarker);
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
    }

    /**
     * Removes the driver marker from the overlays while the field keeps its reference.
     */
    protected void removeDriverMarker() {
        try {
            if (driverMarker != null) mapView.getOverlays().remove(driverMarker);
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
    }

    /**
     * Shows one route marker. Both are removed first, so at most one is on the map; then mode 1
     * adds the pickup marker and mode 2 the delivery marker at the given location.
     */
    protected void showRouteMarker(app.geo.GeoPoint location, int mode) {
        try {
            if (location.isEmpty()) return;
            removeRouteMarkers();
            DrawableMarker marker;

            switch (mode) {
                case 1: // from
                    // Each marker is built on its first call and reused afterward, moved to the
                    // location given. Modes other than 1 and 2 add nothing.
                    if (pickupMarker == null) pickupMarker = new DrawableMarker(new GeoPoint(location.latitude, location.longitude), getResources().getDrawable(DrawableIds.iconPickupMarker));
                    marker = pickupMarker;
                    break;
                case 2: // to
                    if (deliveryMarker == null) deliveryMarker = new DrawableMarker(new GeoPoint(location.latitude, location.longitude), getResources().getDrawable(DrawableIds.iconDeliveryMarker));
                    marker = deliveryMarker;
                    break;
                default: return;
            }

            // The point is replaced on every call, so a reused marker moves to the new location.
            marker.geoPoint = new GeoPoint(location.latitude, location.longitude);
            mapView.getOverlays().add(marker);

        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
    }

}

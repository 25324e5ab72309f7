/*
 * Lets the user pick a pickup point by moving a map. The view starts centred on the draft order's
 * current pickup, if there is one. Every location change and every session-ready progress event
 * starts an address lookup. The answer arrives in onAddressSelected, which stores it in address
 * and redraws the address text and the status labels. Tapping the title confirms the choice: an
 * address with details becomes the pickup, and anything else opens the pickup search near the map
 * centre.
 */
package app.orders.ui;

import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.Location;
import app.core.AppConfig;
import app.taxi.ui.Navigator;
import app.geo.GeoPoint;
import app.util.Logger;

import android.text.TextUtils;
import android.view.View;

// Screen for choosing the pickup address by moving the map.
public class RouteSelectFragment extends AddressMapFragment {
    /**
     * The address on display, read and written by onAddressSelected, bindViews and confirmAddress;
     * it stays null until the draft has a pickup or a lookup answers.
     */
    Location address;

    /**
     * Refreshes the address text and the status labels from the current address.
     */
    private void bindAddressView() {
        // Falls back step by step: the full address when a street name exists, else the city name,
        // else empty text. For example, a location with no street name and a city set shows only
        // the city name.
        if (address == null)
            addressText.setText("");
        else
        if (!TextUtils.isEmpty(address.streetName))
            addressText.setText(address.getFullAddress());
        else
        if (address.city != null)
            addressText.setText(address.city.cityName);
        else
            addressText.setText("");

        // Runs after every text update, with the same address, so the labels always match the text
        // above them.
        bindStatusLabels(address, "К сожалению, в настоящий момент нет возможности подать автомобиль в %s");
    }

    @Override
    protected FragmentConfig createConfig() {
        FragmentConfig config = new FragmentConfig();
        config.layoutId = LayoutIds.LAYOUT_ADDRESS_DETAIL;
        return config;
    }

    @Override
    protected void bindViews(View root) {
        // The current pickup, if any, is shown first.
        address = AppConfig.profile.getOrderDraft().fromAddress;
        // Centering happens before super.bindViews and only when the draft already has a pickup;
        // otherwise the map keeps whatever position the parent sets.
        if (address != null)
            centerOnPoint(address.getPosition());
        super.bindViews(root);

        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAddress();
            }
        });
        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zoom button on this screen only sends the activity a back press.
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        bindAddressView();
    }

    @Override
    protected void setCurrentLocation(GeoPoint location) {
        super.setCurrentLocation(location);
        // The parent updates its location first, so the lookup that follows works from the new
        // position; its result comes back through onAddressSelected.
        requestAddressLookup(null);
    }

    @Override
    void onAddressSelected(Location address) {
        this.address = address;
        bindAddressView();
    }

    /**
     * An address without details opens manual input; otherwise it becomes the pickup.
     */
    private void confirmAddress() {
        try {
            if (address == null || !address.hasAddressDetails()) {
                onAddressClicked();
                return;
            }

            // Reached only with a non-null address that has details.
            OrderFragment.usePickup(address);
        }
        catch(Exception ex) {
            // Any failure is only logged, so the screen stays open and the pickup is unchanged.
            Logger.error(ex.getMessage());
        }
    }

    @Override
    protected void onAddressClicked() {
        // Open the pickup search near the map centre
        Navigator.openFromAddress(getCurrentLocation(), false);
    }

    @Override
    int getMarkerDrawableRes() {
        return DrawableIds.iconPickupMarker;
    }

    @Override
    public void onProgress(int state) {
        super.onProgress(state);

        // State 1 (session ready) reruns the lookup.
        if (state == 1)
            requestAddressLookup(null);
    }
}

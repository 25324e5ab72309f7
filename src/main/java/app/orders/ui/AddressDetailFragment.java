/*
 * A map screen that refines one address of the order draft, picked by the "address_num" argument.
 * bindViews loads that address and centers the map on it. Map picks arrive in onAddressSelected,
 * which replaces the address and redraws the label. Tapping the title stores an address that has
 * details and returns to the order; otherwise it opens manual input for the same index. Lookups
 * are keyed to the city of the first address and rerun on location updates and on progress state
 * 1. Without a first address the screen leaves, from onResume or bindAddressView.
 */
package app.orders.ui;

import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.Location;
import app.core.Order;
import app.core.AppConfig;
import app.taxi.ui.Navigator;
import app.geo.GeoPoint;
import app.util.Logger;

import android.os.BaseBundle;
import android.text.TextUtils;
import android.view.View;

// Screen for determining the exact address of a point on the map.
public class AddressDetailFragment extends AddressMapFragment {
    /**
     * The current candidate. It is null when the draft has nothing at addressNum and no map pick
     * has happened yet.
     */
    Location address;
    /**
     * Index into the order draft's addresses. It is used to read the address, to store it back and
     * to open manual input for it.
     */
    private int addressNum;

    private void bindAddressView() {
        Order order = AppConfig.profile.getOrderDraft();
        Location f = order.fromAddress;
        // With no first address there is no reference city for the label, so the screen closes.
        if (f == null) {
            getActivity().onBackPressed();
            return;
        }

        // Label choice: null gives empty text; an address with a street gives the short place form
        // when its city id matches the first address's city, otherwise the full form; an address
        // with no street shows its city name, or empty text when it has no city.
        if (address == null)
            addressText.setText("");
        else
        if (!TextUtils.isEmpty(address.streetName))
            // Place address in the city of the first address, full address otherwise
            addressText.setText(TextUtils.equals(f.city.cityId, address.city.cityId) ? address.getPlaceAddress() : address.getFullAddress());
        else
        if (address.city != null)
            addressText.setText(address.city.cityName);
        else
            addressText.setText("");

        // The base class gets a format with one %s for the place that cannot be served.
        bindStatusLabels(address, "К сожалению, в настоящий момент нет возможности доставить вас в %s");
    }

    @Override
    protected FragmentConfig createConfig() {
        FragmentConfig config = new FragmentConfig();
        config.layoutId = LayoutIds.LAYOUT_ADDRESS_DETAIL;
        config.showBackButton = true;
        return config;
    }

    @Override
    protected void bindViews(View root) {
        readOnly = false;

        BaseBundle args = getArguments();
        addressNum = args.getInt("address_num");

        addressNum = args.getInt("address_num");
        // The address is loaded and the map centered before super.bindViews runs.
        address = AppConfig.profile.getOrderDraft().getAddress(addressNum);
        if (address != null)
            centerOnPoint(address.getPosition());
        super.bindViews(root);

        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAddress();
            }
        });
        // On this screen the zoom button acts as a back button.
        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The draft can lose its first address while the screen is paused, so it is checked again
        // on each resume.
        if (AppConfig.profile.getOrderDraft().fromAddress == null) {
            Navigator.openDefault();
            return;
        }

        bindAddressView();
    }

    @Override
    protected void setCurrentLocation(GeoPoint location) {
        super.setCurrentLocation(location);
        selectCurrentCity();
    }

    @Override
    void onAddressSelected(Location address) {
        this.address = address;
        bindAddressView();
    }

    /**
     * An address without details opens manual input instead of being stored; any exception is
     * logged and getActivity().onBackPressed() is called.
     */
    private void confirmAddress() {
        try {
            Order order = AppConfig.profile.getOrderDraft();

            // The manual input screen is used when there is no candidate yet or the candidate
            // lacks details.
            if (address == null || !address.hasAddressDetails()) {
                onAddressClicked();
                return;
            }

            // Details were checked just above, so after storing, the order screen opens.
            AppConfig.profile.getOrderDraft().setAddress(address, addressNum);

            if (address.hasAddressDetails())
                // Return to the order
                Navigator.openOrder(false);
            else {
                // No address details, let it be determined manually
                onAddressClicked();
                return;
            }
        }
        catch(Exception ex) {
            // Any exception from the draft or from navigation is logged by its message only, and
            // the screen then closes.
            Logger.error(ex.getMessage());
            getActivity().onBackPressed();
        }
    }

    @Override
    protected void onAddressClicked() {
        // Open the address input screen
        Navigator.openToAddress(addressNum);
    }

    @Override
    int getMarkerDrawableRes() {
        return DrawableIds.MARKER_ICON;
    }

    /**
     * Asks for an address lookup in the first address's city. It does nothing when that address or
     * its city is missing.
     */
    void selectCurrentCity() {
        Location f = AppConfig.profile.getOrderDraft().fromAddress;
        if (f == null || f.city == null) return;
        requestAddressLookup(f.city);
    }

    @Override
    public void onProgress(int state) {
        super.onProgress(state);

        // Progress state 1 triggers the lookup again; other states go only to the base handler.
        if (state == 1) {
            selectCurrentCity();
            return;
        }
    }
}

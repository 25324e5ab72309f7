/*
 * Chooses the draft's pickup address through the inherited address search. bindViews sets the
 * search anchor and starts from a copy of the current pickup. The search hooks pass that anchor to
 * AppConfig.orders. A chosen address with details goes through usePickup, which stores it and
 * moves on to the next screen.
 */
package app.orders.ui;

import app.core.City;
import app.core.LayoutIds;
import app.core.Location;
import app.core.Palette;
import app.core.Strings;
import app.core.AppConfig;
import app.taxi.ui.Navigator;
import app.geo.GeoPoint;
import app.util.Logger;

import android.view.View;

// Screen for entering the pickup address: the city, then the address on the street.
public class OrderFragment extends AddressSearchFragment {

    @Override
    protected FragmentConfig createConfig() {
        FragmentConfig config = new FragmentConfig();
        config.layoutId = LayoutIds.LAYOUT_ADDRESS_PICKER;
        config.titleId = Strings.SELECT_FROM_ADDRESS_TITLE;
        config.backgroundColor = Palette.PRIMARY;
        config.textColor = Palette.SECONDARY;
        return config;
    }

    @Override
    protected void bindViews(View root) {
        super.bindViews(root);

        // Searches start near the given position, else near the last known location.
        useLocation = true;
        // Null when no "custom_position" argument was given.
        currentLocation = (GeoPoint) getArguments().getSerializable("custom_position");

        // Tapping the header opens the pickup on the map.
        headerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openFromAddressMap(false);
            }
        });

        Location from = AppConfig.profile.getOrderDraft().fromAddress;
        // A copy, so edits during the search change the draft only through usePickup.
        selected = from == null ? new Location() : from.copy();
    }

    @Override
    protected void runAddressSearch(GeoPoint location, String address, City city, boolean hasHouse, int maxResults) {
        // Addresses are searched with the anchor as "lat,lon" text, or with null when there is no
        // anchor.
        AppConfig.orders.searchAddresses(location == null ? null : location.toCoordinates(), address, city, null, hasHouse, maxResults);
    }

    @Override
    protected void runCitySearch(GeoPoint location, String keywords) {
        AppConfig.orders.getBestCities(location, keywords, null);
    }

    @Override
    protected boolean isCityMode() {
        // Always false, so this screen is used for addresses, not for picking a city.
        return false;
    }

    @Override
    public void onAddressChosen() {
        // Address chosen from the list: it becomes the pickup, then the destination or the order.
        try {
            // An address without details is ignored, and the screen stays open.
            if (!selected.hasAddressDetails()) return;
            usePickup(selected);
        }
        catch(Exception ex) {
            // Only the exception message is logged, and the user stays on this screen.
            Logger.error(ex.getMessage());
        }
    }

    /**
     * The address becomes the draft's pickup, then the destination or the order form follows
     * (shared with the map screen, RouteSelectFragment).
     */
    static void usePickup(Location address) {
        AppConfig.profile.getOrderDraft().fromAddress = address;
        // The region code follows the chosen address's city.
        AppConfig.profile.setRegionCode(address.getCityId());
        // The toAddressFirst setting decides whether the destination is asked for before the order
        // form.
        if (AppConfig.getSettings().toAddressFirst)
            Navigator.openToAddress(0);
        else
            Navigator.openOrder(false);
    }
}

/*
 * An address-search screen for one order address, picked by "address_num" (default 0). bindViews
 * takes that draft address as the working selection. It blanks the position of street-only
 * addresses and borrows the city of the first address when the selection has none. Both search
 * hooks are scoped by the first address's city and do nothing without it. Choosing an address with
 * details stores it and returns to the order; tapping the header opens the map picker for the same
 * index.
 */
package app.orders.ui;

import app.core.City;
import app.core.LayoutIds;
import app.core.Location;
import app.core.Order;
import app.core.Palette;
import app.core.Strings;
import app.core.AppConfig;
import app.taxi.ui.Navigator;
import app.geo.GeoPoint;
import app.util.Logger;

import android.view.View;

// Screen for entering the city, then searching for a specific address on the street.
public class AddressPickerFragment extends AddressSearchFragment {
    /**
     * Draft index being edited; it is 0 when the argument is absent.
     */
    private int addressNum;

    @Override
    protected FragmentConfig createConfig() {
        FragmentConfig config = new FragmentConfig();
        config.layoutId = LayoutIds.LAYOUT_ADDRESS_PICKER;
        config.titleId = Strings.SELECT_ADDRESS_TITLE;
        config.showBackButton = true;
        config.backgroundColor = Palette.PRIMARY;
        config.textColor = Palette.SECONDARY;
        return config;
    }

    @Override
    protected void bindViews(View root) {
        super.bindViews(root);

        // Read after super.bindViews, before the header listener and selection setup that use it.
        addressNum = getArguments().getInt("address_num", 0);

        headerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openToAddressMap(addressNum);
            }
        });

        Order order = AppConfig.profile.getOrderDraft();
        selected = order.getAddress(addressNum);
        // A street-only address has its position string cleared before searching starts.
        if (selected.isStreetOnly())
            selected.position = "";

        // If city is not defined, take it from the first address of the order - if defined.
        if (selected.city == null) {
            Location firstAddress = order.fromAddress;
            // A copy of the first address's city is assigned, not the same object.
            if (firstAddress != null && firstAddress.city != null)
                selected.city = firstAddress.city.copy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (AppConfig.profile.getOrderDraft().fromAddress == null)
            Navigator.openDefault();
    }

    @Override
    protected void runAddressSearch(GeoPoint location, String address, City city, boolean hasHouse, int maxResults) {
        Order order = AppConfig.profile.getOrderDraft();
        Location firstAddress = order.fromAddress;
        if (firstAddress == null || firstAddress.city == null)
            return;

        // Location is turned into coordinates only when present. The first address's city goes
        // along with the chosen city as a second, reference city.
        AppConfig.orders.searchAddresses(location == null ? null : location.toCoordinates(), address, city, firstAddress.city, hasHouse, maxResults);
    }

    @Override
    protected void runCitySearch(GeoPoint location, String keywords) {
        Order order = AppConfig.profile.getOrderDraft();
        Location firstAddress = order.fromAddress;
        if (firstAddress == null || firstAddress.city == null)
            return;

        // The first address's city id is passed with the keywords for ranking.
        AppConfig.orders.getBestCities(location, keywords, firstAddress.city.cityId);
    }

    @Override
    protected boolean isCityMode() {
        // False selects address mode in the base class: a colored header and the address search
        // icon.
        return false;
    }

    @Override
    public void onAddressChosen() {
        // Address chosen from the list
        try {
            // A pick without details returns silently; nothing is stored and the screen stays.
            if (!selected.hasAddressDetails()) return;

            AppConfig.profile.getOrderDraft().setAddress(selected, addressNum);
            Navigator.openOrder(false);
        }
        catch(Exception ex) {
            // Failures are logged by message, and the user stays on this screen.
            Logger.error(ex.getMessage());
        }
    }
}

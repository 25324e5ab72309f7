package app.orders.ui;

import app.core.ColorRes;
import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.Location;
import app.core.Order;
import app.core.AppConfig;
import app.taxi.ui.Navigator;
import app.geo.GeoPoint;
import app.util.Logger;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

// Screen for choosing the pickup address by moving the map.
public class RouteSelectFragment extends AddressMapFragment {
    Location address;

    /**
     * Refreshes the address text and the status labels from the current address.
     */
    private void bindAddressView() {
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

        // Same label states as AddressDetailFragment.
        if (address == null || address.city == null) {
            titleText.setVisibility(View.GONE);
            subtitleText.setVisibility(View.GONE);
        } else if (!address.supportedCity) {
            titleText.setVisibility(View.GONE);
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(String.format("К сожалению, в настоящий момент нет возможности подать автомобиль в %s", address.city.cityName));
        } else {
            titleText.setVisibility(View.VISIBLE);
            subtitleText.setVisibility(View.GONE);
            Resources res = getResources();
            if (address.hasAddressDetails()) {
                titleText.setText(address.isStreetOnly() ? "НА ВЫБРАННОЕ МЕСТО" : "OK");
                titleText.setTextColor(res.getColor(ColorRes.COLOR_SUCCESS));
            } else {
                titleText.setText("ЗАДАТЬ ВРУЧНУЮ");
                titleText.setTextColor(res.getColor(ColorRes.COLOR_ERROR));
            }
        }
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

            Order order = AppConfig.profile.getOrderDraft();
            order.fromAddress = address;
            AppConfig.profile.setRegionCode(address.getCityId());
            if (AppConfig.getSettings().toAddressFirst)
                Navigator.openToAddress(0);
            else
                Navigator.openOrder(false);
        }
        catch(Exception ex) {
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

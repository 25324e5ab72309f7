/*
 * Shows every tariff of the draft order's tariff groups as a checklist, with the draft's current
 * selection pre-checked. The checked map is handed to the adapter and read back on confirm.
 * Confirm passes the checked tariffs to the draft's selectTariffs and reopens the order screen.
 */
package app.orders.ui;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.core.AppConfig;
import app.core.LayoutIds;
import app.core.Order;
import app.core.Strings;
import app.core.TariffCatalog.Tariff;
import app.core.ViewIds;
import app.taxi.ui.Navigator;
import app.taxi.ui.TextStyler;
import app.ui.adapters.SelectableListAdapter;

/**
 * Full tariff list of the priced draft (ScreenAction ChoiceTariff), at most one tariff per taxi
 * service. The choice is confirmed through Order.selectTariffs, and the order form prices again.
 */
public class TariffListFragment extends BaseFragment {
    ListView tariffList;

    @Override
    protected FragmentConfig createConfig() {
        FragmentConfig config = new FragmentConfig();
        config.layoutId = LayoutIds.layoutTariffList;
        config.titleId = Strings.tariffListTitle;
        return config;
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);

        final Order order = AppConfig.profile.getOrderDraft();
        final ArrayList<Tariff> tariffs = order.tariffGroups.getAllTariffs();

        // The adapter unboxes an entry for every tariff, so each one gets a value.
        final HashMap<Tariff, Boolean> checked = new HashMap<>();
        // A tariff starts checked when the draft's current sorted selection contains it; every
        // other tariff gets an explicit false.
        ArrayList<Tariff> selected = order.getSortedTariffs();
        for (Tariff tariff : tariffs)
            checked.put(tariff, selected.contains(tariff));

        tariffList = view.findViewById(ViewIds.tariffList);
        // The same checked map is shared with the adapter, so confirm reads the state that the
        // list shows.
        tariffList.setAdapter(new SelectableListAdapter(getActivity(), tariffs, checked));

        TextView confirmButton = view.findViewById(ViewIds.confirmButton);
        TextStyler.applyStyle(confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result keeps the order of the full tariff list, not the order of clicks.
                // checked.get never returns null here because the loop above filled an entry for
                // every tariff.
                ArrayList<Tariff> result = new ArrayList<>();
                for (Tariff tariff : tariffs)
                    if (checked.get(tariff))
                        result.add(tariff);
                order.selectTariffs(result);
                // The draft is changed in place, so the order screen opened here sees the new
                // selection.
                Navigator.openOrder(false);
            }
        });
    }
}

package app.orders.ui;

import app.core.LayoutIds;
import app.core.AppConfig;
import app.core.TaxiInfo;
import app.core.ViewIds;
import app.taxi.ui.Navigator;
import app.ui.adapters.SimpleItemAdapter;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

// Screen for choosing service with tariff description.
public class ServicePickerFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Read from the "command" argument in u0; P0 calls r().onBackPressed() when it is null.
     */
    String command;
    int titleId;

    ListView listView;
    SimpleItemAdapter adapter;

    @Override
    protected FragmentConfig createToolbarConfig() {
        FragmentConfig config = new FragmentConfig();
        config.layoutRes = app.core.LayoutIds.LAYOUT_SERVICE_PICKER;
        config.titleRes = titleId;
        return config;
    }

    @Override
    protected void bindViews(View root) {
        super.bindViews(root);
        listView = root.findViewById(ViewIds.serviceList);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void P0() {
        super.P0();

        if (command == null) {
            r().onBackPressed();
        }

        // The adapter is built once and kept, so later P0 calls reuse the same filtered list
        // instead of rereading the services.
        if (adapter == null) {
            ArrayList<TaxiInfo> list = new ArrayList<>();
            for (TaxiInfo info : AppConfig.registration.getTaxiServicesInfo()) {
                // Only services with a tariff description are listed, since a click opens that
                // description.
                if (info.hasTariffDescription)
                    list.add(info);
            }
            if (list.size() == 0)
                r().onBackPressed();

            adapter = new SimpleItemAdapter(r(), list);
        }

        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long viewId) {
        TaxiInfo item = adapter.getItemAt(position);
        // A null item is ignored instead of opening a description for nothing.
        if (item == null) return;
        Navigator.openDescription(command, titleId, item.serviceName, false);
    }

    @Override
    public void u0(Bundle bundle) {
        super.u0(bundle);
        // If the arguments cannot be read, titleId stays 0 and command stays null.
        try {
            Bundle args = y();
            titleId = args.getInt("titleId");
            command = args.getString("command", null);
        } catch (Exception ex) {
        }
    }
}

/*
 * Lists the taxi services that have a tariff description and opens the description for the tapped
 * one. onCreate reads the "titleId" and "command" arguments. createConfig uses titleId as the
 * screen title, and each tap passes command, titleId and the service name to
 * Navigator.openDescription. onResume leaves the screen when command is missing or no service
 * qualifies.
 */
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
     * Read from the "command" argument in onCreate; onResume calls getActivity().onBackPressed() when it is null.
     */
    String command;
    /**
     * Zero when the argument is absent or the arguments could not be read.
     */
    int titleId;

    ListView listView;
    SimpleItemAdapter adapter;

    @Override
    protected FragmentConfig createConfig() {
        FragmentConfig config = new FragmentConfig();
        config.layoutId = app.core.LayoutIds.LAYOUT_SERVICE_PICKER;
        // Uses titleId as set in onCreate.
        config.titleId = titleId;
        return config;
    }

    @Override
    protected void bindViews(View root) {
        super.bindViews(root);
        listView = root.findViewById(ViewIds.serviceList);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (command == null) {
            getActivity().onBackPressed();
            return;
        }

        // The adapter is built once and kept, so later onResume calls reuse the same filtered list
        // instead of rereading the services.
        if (adapter == null) {
            ArrayList<TaxiInfo> list = new ArrayList<>();
            for (TaxiInfo info : AppConfig.registration.getTaxiServicesInfo()) {
                if (info.hasTariffDescription)
                    list.add(info);
            }
            // With no qualifying service the screen closes and adapter stays null, so the next
            // resume builds the list again.
            if (list.size() == 0) {
                getActivity().onBackPressed();
                return;
            }

            adapter = new SimpleItemAdapter(getActivity(), list);
        }

        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long viewId) {
        // A null item at the tapped position is ignored.
        TaxiInfo item = adapter.getItemAt(position);
        if (item == null) return;
        Navigator.openDescription(command, titleId, item.serviceName, false);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Any exception here, for example from a missing arguments bundle, is swallowed. command
        // stays null, and onResume then closes the screen.
        try {
            Bundle args = getArguments();
            titleId = args.getInt("titleId");
            command = args.getString("command", null);
        } catch (Exception ex) {
        }
    }
}

/*
 * Shows the drawer menu as a list whose rows come from MenuAdapter, and rebuilds them when the
 * profile reports certain progress codes while the fragment is resumed. The adapter is created in
 * onCreateView, before onResume registers the listener, so a rebuild always has an adapter to work
 * on; a tap hands the chosen item to the hosting activity.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.core.AppConfig;
import app.core.OrderCallback;
import app.core.Palette;
import app.server.ResultMessage;
import app.server.ServerResponse;
import app.taxi.ui.ValueCache;
import app.ui.adapters.MenuAdapter;

/**
 * The drawer panel: MenuAdapter's items, rebuilt when the session state changes; a tap goes to
 * the activity's MenuListener.
 */
public class NavigationFragment extends Fragment implements OrderCallback {

    public interface MenuListener {
        void onMenuItemSelected(MenuAdapter.MenuItem2 item);
    }

    private MenuAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setBackgroundColor(ValueCache.get(Palette.surface));
        adapter = new MenuAdapter(getActivity());
        list.setAdapter(adapter);
        // The hosting activity must implement MenuListener, or the cast fails with
        // ClassCastException on the first tap.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MenuListener) getActivity()).onMenuItemSelected(adapter.getItemAt(position));
            }
        });
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with removeListener in onPause, so the profile keeps no reference to a paused
        // fragment, and changes made meanwhile do not rebuild it.
        AppConfig.profile.addListener(this);
    }

    @Override
    public void onPause() {
        AppConfig.profile.removeListener(this);
        super.onPause();
    }

    // Session init, registration, updates and order changes can change the items.
    @Override
    public void onProgress(int code) {
        switch (code) {
            case 1:
            case 3:
            case 4:
            case 8:
                adapter.rebuild(true);
                break;
        }
    }

    @Override
    public void onError(ResultMessage message) {
    }

    @Override
    public void onSuccess(ServerResponse response) {
    }
}

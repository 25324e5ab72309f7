/*
 * Lets a fragment hear theme-change broadcasts through one receiver on the application context,
 * which passes each intent to onThemeChanged. registerThemeReceiver replaces any earlier receiver,
 * adds the theme action to the caller's filter and registers it; onDestroyView unregisters it.
 */
package app.orders.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.fragment.app.Fragment;

import app.base.App;

public abstract class ThemeReceiverFragment extends Fragment {
    /**
     * Holds at most one registered receiver at a time.
     */
    private BroadcastReceiver themeReceiver;

    @Override
    public void onDestroyView() {
        // Unregistered in onDestroyView and the field cleared, so a repeated call does nothing.
        if (themeReceiver != null) {
            App.getContext().unregisterReceiver(themeReceiver);
            themeReceiver = null;
        }
        super.onDestroyView();
    }

    public void registerThemeReceiver(IntentFilter filter) {
        // The earlier receiver is unregistered first, so repeated calls never leave two
        // registered.
        if (themeReceiver != null) {
            App.getContext().unregisterReceiver(themeReceiver);
            themeReceiver = null;
        }
        themeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onThemeChanged(intent);
            }
        };
        // The caller's filter object itself gains the theme action.
        filter.addAction("com.braladex.taxiclient.ACTION_APP_THEME_CHANGED");
        // From Android 14 an export flag is needed; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            App.getContext().registerReceiver(themeReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            App.getContext().registerReceiver(themeReceiver,
                    filter);
        }
    }

    /**
     * Empty by default; subclasses override it to react to the received intent.
     */
    protected void onThemeChanged(Intent intent) { }
}

package app.orders.ui;

import app.core.OrderCallback;
import app.core.AppConfig;
import app.server.ResultMessage;
import app.server.ServerResponse;

// Screen registered as a listener of the profile while it is shown
public abstract class BaseScreenFragment extends ConditionalFragment implements OrderCallback {
    @Override
    public void K0() {
        // Registered in P0 and unregistered in K0, so profile callbacks arrive only between the
        // two.
        AppConfig.profile.removeListener(this);
        super.K0();
    }

    @Override
    public boolean isEnabledForScreen() { return false; }

    @Override
    public void P0() {
        super.P0();

        AppConfig.profile.addListener(this);
    }

    @Override
    public void onResponse(ServerResponse response) {
    }

    @Override
    public void onError(ResultMessage result) {
    }

    @Override
    public void onStateChanged(int state) {
    }
}

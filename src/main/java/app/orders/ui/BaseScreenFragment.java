package app.orders.ui;

import app.core.OrderCallback;
import app.core.AppConfig;
import app.server.ResultMessage;
import app.server.ServerResponse;

// Screen registered as a listener of the profile while it is shown
public abstract class BaseScreenFragment extends ConditionalFragment implements OrderCallback {
    @Override
    public void onPause() {
        // Registered in onResume and unregistered in onPause, so profile callbacks arrive only between the
        // two.
        AppConfig.profile.removeListener(this);
        super.onPause();
    }

    @Override
    public boolean onBackPressed() { return false; }

    @Override
    public void onResume() {
        super.onResume();

        AppConfig.profile.addListener(this);
    }

    @Override
    public void onSuccess(ServerResponse response) {
    }

    @Override
    public void onError(ResultMessage result) {
    }

    @Override
    public void onProgress(int state) {
    }
}

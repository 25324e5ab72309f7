/*
 * Adapts a Runnable to a ResultReceiver: any result, whatever its code or data, runs the Runnable
 * on a Handler for the creating thread's Looper.
 */
package app.taxi.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

class CallbackReceiver extends ResultReceiver {
    Runnable callback;
    public CallbackReceiver(Runnable callback) {
        super(new Handler());
        this.callback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        callback.run();
    }
}

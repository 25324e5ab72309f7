/*
 * Launching through the launcher intent must open MainActivity, mark the app as in the foreground
 * and, once the looper has run, leave a nonzero order session id.
 */
package app;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import com.braladex.taxiclient.activities.MainActivity;

import app.core.AppConfig;

import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestBase {
    @Test
    public void launcherStartsMainActivityAndSession() throws Exception {
        ActivityController<?> controller = launch();
        assertTrue(controller.get() instanceof MainActivity);
        assertTrue(AppConfig.isInForeground());
        waitFor("sessionInit", () -> AppConfig.orders.sessionId != 0);
    }
}

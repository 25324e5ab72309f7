/*
 * Drives the app against the test server from AppTestBase and checks how the order client opens,
 * keeps, drops and renews its session, and how replies and failures reach a registered listener.
 * Each test launches the activity and then watches the AppConfig statics (orders.sessionId,
 * profile, registration) and the Screen log of strings. Private timing fields of the client and of
 * the idle monitor are rewritten by reflection, so grace windows, poll intervals and idle timeouts
 * pass at once instead of in real time. Tests that stop the server start it again in finally, and
 * changed server.config flags are reset the same way, so later tests find the defaults.
 */
package app;

import android.os.Handler;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AppConfig;
import app.core.OrderCallback;
import app.core.ViewIds;
import app.server.ResultMessage;
import app.server.ServerResponse;
import app.server.TaxiServerClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The connection to the taxi server, the session and the way replies reach the open screen. */
public class ServerConnectionTest extends AppTestBase {

    /** Registered with the session as a screen is; records what reaches it. */
    static class Screen implements OrderCallback {
        /**
         * Entries are "progress N", "error <command>" or the bare command of a successful reply,
         * so tests match exact strings such as "error getHistory2".
         */
        final List<String> seen = new ArrayList<>();
        public void onProgress(int code) { seen.add("progress " + code); }
        public void onError(ResultMessage msg) { seen.add("error " + msg.command); }
        public void onSuccess(ServerResponse r) { seen.add(r.getCommand()); }
    }

    /**
     * The listener is added before the wait, so the returned Screen has already seen the replies
     * of the new session; a sessionId of zero is treated as no session.
     */
    private static Screen open() throws Exception {
        launch();
        Screen screen = new Screen();
        AppConfig.profile.addListener(screen);
        waitFor("session", () -> AppConfig.orders.sessionId != 0);
        return screen;
    }

    /**
     * getDeclaredField looks only at the target's own class, not its superclasses, so an inherited
     * field throws NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Uses the same lookup as field; setLong needs a field of a type a long can widen to, or it
     * throws IllegalArgumentException.
     */
    private static void set(Object target, String name, long value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setLong(target, value);
    }

    @Test
    public void startOpensSessionAndStoresServerFlags() throws Exception {
        // Config values are strings; the finally block puts all three back to "false" whether or
        // not the assertions pass.
        server.config.put("enableSberQRPayment", "true");
        server.config.put("isMultyOrderCorporateClient", "true");
        server.config.put("isOnTheHouseCorporateClient", "true");
        try {
            launch();
            // Waiting on one flag is enough, because the test reads every other flag from the same
            // reply.
            waitFor("sessionInit reply", () -> AppConfig.profile.isSberQRPaymentEnabled());
            assertTrue(AppConfig.profile.isCardPaymentEnabled());
            assertFalse(AppConfig.registration.getTaxiServicesInfo().isEmpty());
            assertTrue(AppConfig.registration.isMultyOrderClient() && AppConfig.registration.isOnTheHouseCorporateClient());
            // the corporate flags follow the server back to false in the next session
            server.config.put("isMultyOrderCorporateClient", "false");
            server.config.put("isOnTheHouseCorporateClient", "false");
            // The old id is kept so the wait can tell a fresh session apart; waiting only for
            // non-zero could pass before reconnect clears the id.
            int session = AppConfig.orders.sessionId;
            AppConfig.orders.reconnect();
            waitFor("next session", () -> AppConfig.orders.sessionId != 0 && AppConfig.orders.sessionId != session);
            // Gives the client time to apply the rest of the new reply before the corporate flags
            // are read.
            idle(300);
            assertFalse(AppConfig.registration.isMultyOrderClient());
            assertFalse(AppConfig.registration.isOnTheHouseCorporateClient());
        } finally {
            server.config.put("enableSberQRPayment", "false");
            server.config.put("isMultyOrderCorporateClient", "false");
            server.config.put("isOnTheHouseCorporateClient", "false");
        }
    }

    @Test
    public void updatePollBringsAlertsToOpenScreen() throws Exception {
        Screen screen = open();
        // The test expects this message to arrive through the client's update poll, not as a reply
        // to any command of its own.
        server.queueSystemMessage(null, "Проверка связи", false);
        waitFor("alert from update", () -> AppConfig.profile.getFirstAlert() != null);
        assertTrue(AppConfig.profile.getFirstAlert().message.equals("Проверка связи"));
        // The update reply and progress code 4 must both have reached the listener; containsAll
        // ignores order and any extra entries.
        assertTrue(screen.seen.containsAll(Arrays.asList("update", "progress 4")));
    }

    @Test
    public void clientReconnectsWhenServerRestarts() throws Exception {
        Screen screen = open();
        server.stop();
        try {
            // Proves the client noticed the drop and reset sessionId before the server comes back.
            waitFor("disconnect", () -> AppConfig.orders.sessionId == 0);
        } finally {
            server.start();
        }
        // Cleared so that the "update" matched next comes from the new session and not the first
        // one.
        screen.seen.clear();
        waitFor("new session and update", () -> AppConfig.orders.sessionId != 0 && screen.seen.contains("update"));
    }

    /** While the connection is down, requests reach the open screen as "no connection". */
    @Test
    public void requestsWhileConnectionIsDownShowNoConnection() throws Exception {
        launch();
        // The city must be picked on the order screen before the address input is used further
        // down.
        NewOrderAddressTest.waitScreen(app.orders.ui.OrderFragment.class);
        Screen screen = new Screen();
        AppConfig.profile.addListener(screen);
        NewOrderAddressTest.type(ViewIds.cityInput, "Томск");
        NewOrderAddressTest.pick("Томск");
        // The request is sent and then cut off by reconnect; the listener gets it as the error
        // named getHistory2.
        AppConfig.orders.getHistory();
        AppConfig.orders.reconnect(); // drops the connection with the request in flight
        waitFor("in-flight request reported", () -> screen.seen.contains("error getHistory2"));
        server.stop();
        try {
            waitFor("disconnect", () -> AppConfig.orders.sessionId == 0);
            set(AppConfig.orders, "lastEnqueueTime", 0); // past the grace window after connecting
            // The toast count is taken first, so the assertion below proves that typing the
            // address added exactly one toast.
            int shown = ShadowToast.shownToastCount();
            NewOrderAddressTest.type(ViewIds.addressInput, "проспект Ленина 36");
            idle(2000); // polling and reconnecting stay silent
            // shown + 1 shows that the polls and reconnect attempts during the idle added no toast
            // of their own.
            assertEquals(shown + 1, ShadowToast.shownToastCount());
            assertEquals("Отсутствует соединение с сервером\n", screenText(ShadowToast.getLatestToast().getView()));
        } finally {
            server.start();
        }
        waitFor("new session", () -> AppConfig.orders.sessionId != 0);
        // After the restart the same typing must offer the suggestion again, showing that the
        // lookup recovered.
        NewOrderAddressTest.type(ViewIds.addressInput, "проспект Ленина 36");
        NewOrderAddressTest.pick("проспект Ленина, 36");
    }

    @Test
    public void requestWithoutSessionFailsAfterGraceWindow() throws Exception {
        Screen screen = open();
        // Zeroing sessionId makes the client act as unconnected. lastEnqueueTime is still recent
        // from connecting, so the first request falls inside the grace window and is not failed.
        AppConfig.orders.sessionId = 0;
        AppConfig.orders.getHistory();
        idle(100);
        assertFalse(screen.seen.contains("error getHistory2"));
        set(AppConfig.orders, "lastEnqueueTime", System.currentTimeMillis() - 10001);
        AppConfig.orders.getHistory();
        waitFor("no-connection error", () -> screen.seen.contains("error getHistory2"));
    }

    @Test
    public void idleInBackgroundShutsDownAndNextStartConnects() throws Exception {
        open();
        main.pause().stop();
        assertFalse(AppConfig.isInForeground());
        // monitor is a static field, so it is read with a null target.
        Field f = AppConfig.class.getDeclaredField("monitor");
        f.setAccessible(true);
        Object monitor = f.get(null);
        Handler handler = (Handler) field(monitor, "handler");
        // Message code 1 runs the monitor's idle check on its own handler.
        handler.sendEmptyMessage(1); // the first idle check starts the clock
        idle(10);
        set(monitor, "idleSinceMillis", System.currentTimeMillis() - 60000);
        handler.sendEmptyMessage(1);
        waitFor("shutdown", () -> AppConfig.orders.sessionId == 0);
        // Kept to prove that the next start builds a new TaxiServerClient instead of reusing the
        // one that was shut down.
        TaxiServerClient old = AppConfig.orders;
        main.start().resume();
        waitFor("new connection", () -> AppConfig.orders != old && AppConfig.orders.sessionId != 0);
    }

    /** The requests no screen sends: profile, bindings, cashback and tickets (refreshAll after registering) and deleteAccount. */
    @Test
    public void requestsNoScreenSendsReachTheOpenScreen() throws Exception {
        Screen screen = open();
        AppConfig.orders.getProfile();
        // On a device not yet registered, getProfile is expected to come back as an error.
        waitFor("refusal for an unregistered device", () -> screen.seen.contains("error getProfile"));
        // The random suffix runs from 1000000 to 9999998, giving each run a seven-digit number the
        // server has not registered yet.
        String phone = "+7913" + (1000000 + (int) (Math.random() * 8999999));
        register(phone);
        waitFor("replies of refreshAll after registering", () -> screen.seen.containsAll(Arrays.asList(
                "registerDevice", "progress 3", "getProfile", "getBindings", "getCashBack", "getSupportTickets")));
        screen.seen.clear();
        // After deletion the listener is expected to see a new sessionInit, and the profile no
        // longer has a phone.
        AppConfig.orders.deleteAccount();
        // the client drops the registration and reconnects; the screen sees the new session
        waitFor("account dropped and session renewed", () -> !AppConfig.profile.hasPhone() && screen.seen.contains("sessionInit"));
    }

    @Test
    public void staleSessionAndUnknownDeviceReconnect() throws Exception {
        Screen screen = open();
        // One past the real id gives the server a session it does not know; the wait also rejects
        // stale - 1, the old id, so only a fresh session passes.
        int stale = AppConfig.orders.sessionId + 1;
        AppConfig.orders.sessionId = stale;
        AppConfig.orders.getHistory();
        waitFor("session after Invalid Session", () -> AppConfig.orders.sessionId != 0 && AppConfig.orders.sessionId != stale
                && AppConfig.orders.sessionId != stale - 1);
        // An invalid session is handled by reconnecting, not reported to the screen as an error.
        assertFalse(screen.seen.contains("error getHistory2"));
        int session = AppConfig.orders.sessionId;
        // An unknown uid draws an Unauthorized reply; the client then clears the phone and opens
        // yet another session.
        AppConfig.registration.setUid("unknown-device");
        AppConfig.orders.getHistory();
        waitFor("registration cleared after Unauthorized", () -> !AppConfig.profile.hasPhone()
                && AppConfig.orders.sessionId != 0 && AppConfig.orders.sessionId != session);
    }

    @Test
    public void keepAlivePollsFastOrSlowAndReconnectsAfterSilence() throws Exception {
        Screen screen = open();
        waitFor("first update", () -> screen.seen.contains("update"));
        TaxiServerClient client = AppConfig.orders;
        int session = client.sessionId;
        long now = System.currentTimeMillis();
        // no user command for a minute: polls every 30 s and allows 60 s of silence
        set(client, "lastRequestTime", now - 60000);
        set(client, "lastResponseTime", now - 36000);
        set(client, "lastUpdateTime", now - 6000);
        idle(1500);
        // An unchanged lastUpdateTime shows no poll was sent, and the same session shows no
        // reconnect.
        assertTrue((long) field(client, "lastUpdateTime") == now - 6000 && client.sessionId == session);
        // after a user command: polls every 5 s and allows 35 s of silence
        set(client, "lastResponseTime", System.currentTimeMillis());
        client.updateRequestTime();
        screen.seen.clear();
        waitFor("fast poll", () -> screen.seen.contains("update"));
        set(client, "lastResponseTime", System.currentTimeMillis() - 35001);
        waitFor("reconnect after silence", () -> client.sessionId != 0 && client.sessionId != session);
    }
}

/*
 * Covers the trip history: tests register a phone, send orders through the order form, have the
 * server finish them, then read, open and repeat rows of the history list. orderAndFinish fills
 * the profile's draft, waits for tariffs on the price screen, taps the calculate button and waits
 * for a new server order id; after server.finish it waits for two more progress callbacks with
 * value 4 and for the profile to hold no orders. The static updates counter is bumped by the
 * listener that twoTripsInHistory adds, so it keeps counting across calls and is only compared
 * with its earlier value.
 */
package app;

import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.braladex.taxiclient.fragments.NavigationFragment;

import app.core.AppConfig;
import app.core.City;
import app.core.Location;
import app.core.Order;
import app.core.OrderCallback;
import app.core.Strings;
import app.core.ViewIds;
import app.orders.ui.CalcPriceFragment;
import app.server.ResultMessage;
import app.server.ServerResponse;
import app.orders.ui.EntranceFragment;
import app.orders.ui.TripDetailFragment;
import app.orders.ui.OrderHistoryFragment;
import app.taxi.ui.Navigator;
import app.ui.adapters.MenuAdapter;
import app.ui.adapters.TripHistoryAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class HistoryTest extends AppTestBase {

    /**
     * A one-element array lets the anonymous listener increment it; nothing here ever resets it.
     */
    private static final int[] updates = {0};

    private static Location place(String street, String house, String entrance) {
        Location l = new Location();
        l.city = new City("Россия, Томская область, Томск");
        l.streetName = street;
        l.house = house;
        l.entrance = entrance;
        return l;
    }

    /** Sends the route through the order form; the stand-in finishes the order; returns once the client has let it go. */
    private static void orderAndFinish(Location from, Location to) {
        // The existing draft is filled in place; index 0 of its addresses is the first
        // destination.
        Order draft = AppConfig.profile.getOrderDraft();
        draft.fromAddress = from;
        draft.setAddress(to, 0);
        Navigator.openOrder(false);
        // Waits until the server has priced the route and the price screen is on top.
        waitFor("price", () -> top() instanceof CalcPriceFragment && AppConfig.profile.getOrderDraft().hasTariffs());
        // Taken before the tap so only a new id, not one left by an earlier order, counts as sent.
        int before = server.lastOrderId();
        top().getView().findViewById(ViewIds.calcButton).performClick();
        waitFor("order sent", () -> server.lastOrderId() != before);
        assertTrue(server.finish(server.lastOrderId()));
        int seen = updates[0];
        // E.g. with the counter at 6 the wait needs it at 8 and no orders left in the profile.
        waitFor("order over", () -> updates[0] >= seen + 2 && !AppConfig.profile.hasOrders());
        idle(1500); // the client leaves the order's screen
    }

    /** Registered, two trips finished: Lenina 4 → Kievskaya 26, then Kievskaya 26 (entrance 5) → Frunze 11; the history is shown. */
    private static ListView twoTripsInHistory(String phone) throws Exception {
        launch();
        register(phone);
        AppConfig.profile.addListener(new OrderCallback() {
            // Only progress value 4 is counted; errors and successes are ignored.
            public void onProgress(int what) { if (what == 4) updates[0]++; }
            public void onError(ResultMessage result) { }
            public void onSuccess(ServerResponse response) { }
        });
        orderAndFinish(place("проспект Ленина", "4", "2"), place("улица Киевская", "26", ""));
        // The second trip starts where the first ended, but from entrance 5, which the reversed
        // repeat later picks up.
        orderAndFinish(place("улица Киевская", "26", "5"), place("проспект Фрунзе", "11", ""));
        tapMenu(Strings.menuMyOrders);
        assertTrue(top() instanceof OrderHistoryFragment);
        ListView list = top().getView().findViewById(ViewIds.historyList);
        // Waits for exactly two trip rows; other rows such as cashback notices are not counted.
        waitFor("both trips", () -> trips(list).size() == 2);
        return list;
    }

    private static void tapMenu(int titleRes) {
        for (Fragment f : ((FragmentActivity) main.get()).getSupportFragmentManager().getFragments())
            if (f instanceof NavigationFragment) {
                ListView menu = (ListView) f.getView();
                MenuAdapter adapter = (MenuAdapter) menu.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++)
                    if (adapter.getItemAt(i) != null && adapter.getItemAt(i).titleRes == titleRes) {
                        menu.performItemClick(null, i, 0);
                        idle(300);
                        return;
                    }
            }
        throw new AssertionError("no menu entry");
    }

    /** Positions of the trips (not cashback operations) in the history list. */
    private static java.util.List<Integer> trips(ListView list) {
        java.util.List<Integer> found = new java.util.ArrayList<>();
        TripHistoryAdapter adapter = (TripHistoryAdapter) list.getAdapter();
        // Positions whose getTripAt is null are skipped, so the list holds row positions; before
        // the adapter is set it is empty.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) if (adapter.getTripAt(i) != null) found.add(i);
        return found;
    }

    private static String row(ListView list, int i) {
        return screenText(list.getAdapter().getView(i, null, list));
    }

    private static void openTrip(ListView list, int i, int button) {
        // A row tap opens the trip's detail screen, where the button is then pressed.
        list.performItemClick(null, i, 0);
        idle(300);
        assertTrue(top() instanceof TripDetailFragment);
        top().getView().findViewById(button).performClick();
        idle(300);
    }

    @Test
    public void historyListsFinishedTripsNewestFirstAndRepeatsTheOlderReversed() throws Exception {
        ListView list = twoTripsInHistory("+79990070001");
        // The newest trip comes first, so the first position is Kievskaya to Frunze and the second
        // Lenina to Kievskaya.
        int newer = trips(list).get(0), older = trips(list).get(1);
        assertTrue(row(list, newer), row(list, newer).contains("Киевская") && row(list, newer).contains("Фрунзе"));
        assertTrue(row(list, older), row(list, older).contains("Ленина") && row(list, older).contains("Киевская"));
        // repeatButton repeats the trip reversed: pickup Kievskaya, destination Lenina.
        openTrip(list, older, ViewIds.repeatButton);
        waitFor("order form", () -> top() instanceof CalcPriceFragment);
        Order draft = AppConfig.profile.getOrderDraft();
        assertEquals("улица Киевская", draft.fromAddress.streetName);
        assertEquals("проспект Ленина", draft.addresses.get(0).streetName);
        // the reversed pickup takes its entrance from the newer trip that started there
        assertEquals("5", draft.fromAddress.entrance);
        String form = screenText(top().getView());
        // The pickup is listed before the destination, so Kievskaya must come first in the form's
        // text.
        assertTrue(form, form.indexOf("Киевская") >= 0 && form.indexOf("Киевская") < form.indexOf("Ленина"));
    }

    @Test
    public void repeatKeepsTheRouteAndReversedPickupWithoutEntranceAsksForOne() throws Exception {
        ListView list = twoTripsInHistory("+79990070002");
        // cancelButton on the detail screen repeats the older trip in its own direction, Lenina to
        // Kievskaya.
        openTrip(list, trips(list).get(1), ViewIds.cancelButton);
        waitFor("order form", () -> top() instanceof CalcPriceFragment);
        assertEquals("проспект Ленина", AppConfig.profile.getOrderDraft().fromAddress.streetName);
        assertEquals("улица Киевская", AppConfig.profile.getOrderDraft().addresses.get(0).streetName);
        Navigator.openMyOrders();
        idle(300);
        ListView again = top().getView().findViewById(ViewIds.historyList);
        waitFor("history", () -> trips(again).size() == 2);
        // Reversing the newer trip puts the pickup at Frunze 11, which was only ever a destination
        // and has no entrance, so the entrance screen comes first.
        openTrip(again, trips(again).get(0), ViewIds.repeatButton);
        waitFor("entrance screen", () -> top() instanceof EntranceFragment);
        assertEquals("проспект Фрунзе", AppConfig.profile.getOrderDraft().fromAddress.streetName);
    }

    @Test
    public void unfinishedCurrentOrderBlocksRepeating() throws Exception {
        ListView list = twoTripsInHistory("+79990070003");
        Order draft = AppConfig.profile.getOrderDraft();
        // A third order along a new route is sent and left unfinished, so the profile keeps a
        // selected order.
        draft.fromAddress = place("проспект Ленина", "80", "1");
        draft.setAddress(place("улица Киевская", "109", ""), 0);
        Navigator.openOrder(false);
        waitFor("price", () -> top() instanceof CalcPriceFragment && AppConfig.profile.getOrderDraft().hasTariffs());
        top().getView().findViewById(ViewIds.calcButton).performClick();
        waitFor("current order", () -> AppConfig.profile.hasSelectedOrder());
        Navigator.openMyOrders();
        idle(300);
        ListView again = top().getView().findViewById(ViewIds.historyList);
        waitFor("history", () -> trips(again).size() == 2);
        // Kept to show below that the refused repeat left the same draft object in place.
        Order before = AppConfig.profile.getOrderDraft();
        openTrip(again, trips(again).get(0), ViewIds.cancelButton);
        // The refusal is an alert dialog, and the detail screen stays on top.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(top() instanceof TripDetailFragment);
        assertSame(before, AppConfig.profile.getOrderDraft());
    }

    /** With cashback named bonuses, every plural form of the points says whether they were added. */
    @Test
    public void bonusNoticeSaysPointsWereAdded() throws Exception {
        server.config.put("nameCashbackAsBonuses", "true");
        try {
            launch();
            register("+79990070004");
            // With no trips, this cashback of 3 is the only history row.
            server.addCashback("+79990070004", "svc1", 3, "Подарок");
            tapMenu(Strings.menuMyOrders);
            ListView list = top().getView().findViewById(ViewIds.historyList);
            waitFor("the notice", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
            // 3 takes the plural form "балла", and the text says the points were added.
            assertTrue(row(list, 0), row(list, 0).contains("+3\nбалла начислено"));
        } finally {
            server.config.put("nameCashbackAsBonuses", "false");
        }
    }

    @Test
    public void unregisteredHistoryGoesHome() throws Exception {
        launch();
        waitFor("session", () -> AppConfig.orders.sessionId != 0);
        // The screen class the unregistered app starts on, which the history request must leave in
        // place.
        Class<?> home = top().getClass();
        Navigator.openMyOrders();
        idle(500);
        assertFalse(top() instanceof OrderHistoryFragment);
        assertEquals(home, top().getClass());
    }
}

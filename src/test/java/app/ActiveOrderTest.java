/*
 * Robolectric tests of a registered user with two active orders, driven through the real screens
 * against the test server. twoOrders registers a fresh phone number, sends two orders and waits
 * until both are in the profile. Each test then opens one order, makes the server change it, and
 * waits for the UI, notifications or sounds to follow. The helpers read the UI through screen, the
 * fragment in the main container, so they always see the screen that navigation opened last.
 */
package app;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.osmdroid.views.MapView;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.core.AppConfig;
import app.core.City;
import app.core.Location;
import app.core.Order;
import app.core.RawIds;
import app.core.ResourceIdsSecondary;
import app.core.TaxiOrder;
import app.core.ViewIds;
import app.orders.ui.CalcPriceFragment;
import app.orders.ui.OrderDetailFragment;
import app.orders.ui.OrderSurchargeFragment;
import app.orders.ui.PrepaymentDetailsFragment;
import app.orders.ui.CurrentOrdersFragment;
import app.taxi.ui.Navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The active orders, followed through update after two orders are sent. */
public class ActiveOrderTest extends AppTestBase {
    static final String TOMSK = "Россия, Томская область, Томск";
    /**
     * Every MediaPlayer created during a test, collected by the create listener so that played can
     * check which sounds were started.
     */
    final List<ShadowMediaPlayer> sounds = new ArrayList<>();
    int first, second;

    @Before
    public void twoOrders() throws Exception {
        // Set before launch, so the app starts with the multi-order flag already in the server's
        // config.
        server.config.put("isMultyOrderCorporateClient", "true");
        // An hour of searchMs, against the minute that restoreServer puts back, set before any
        // order exists.
        server.searchMs = 3600000;
        // Registered before launch, so sounds played at startup are collected too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        launch();
        waitFor("session", () -> AppConfig.orders.sessionId != 0);
        // A number from 9131000000 to 9139999998, so each run registers a new phone.
        String phone = "913" + (1000000 + (int) (Math.random() * 8999999));
        Navigator.openRegister(false);
        // Gives the register screen time to be shown before its views are looked up.
        idle(100);
        View register = screen().getView();
        ((EditText) register.findViewById(ViewIds.phoneInput)).setText(phone);
        register.findViewById(ViewIds.sendSmsButton).performClick();
        // The test server records the SMS code it sent, so the test reads the code from there
        // instead of from a message.
        waitFor("SMS code", () -> server.lastSmsCode(phone) != null);
        ((EditText) register.findViewById(ViewIds.smsCodeInput)).setText(server.lastSmsCode(phone));
        register.findViewById(ViewIds.registerButton).performClick();
        waitFor("registration", () -> AppConfig.profile.hasPhone());
        first = send("проспект Ленина", "36", "Томский государственный университет");
        second = send("Комсомольский проспект", "13б", "ТЦ Изумрудный город");
        // Also waits on the second order's status, since send returns as soon as the list screen
        // shows.
        waitFor("both searching", () -> AppConfig.profile.getOrders().size() == 2
                && AppConfig.profile.getOrders().get(1).status == 3);
    }

    @After
    public void restoreServer() {
        server.finish(first); // frees the stand-in's drivers for the next test
        server.finish(second);
        server.config.put("isMultyOrderCorporateClient", "false");
        server.searchMs = 60000;
        // Without this, later tests would keep adding players to this instance's list.
        ShadowMediaPlayer.setCreateListener(null);
    }

    static Fragment screen() {
        return ((FragmentActivity) main.get()).getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
    }

    static Location place(String street, String house, String object) {
        Location l = new Location();
        l.city = new City(TOMSK);
        l.streetName = street;
        l.house = house;
        l.objectName = object;
        l.supportedCity = true;
        return l;
    }

    /** Fills the draft as the address screens do and sends it from the order form; the new order's id. */
    static int send(String street, String house, String object) {
        Order draft = AppConfig.profile.getOrderDraft();
        draft.fromAddress = place(street, house, object);
        // The region code is the same city string used for both addresses.
        AppConfig.profile.setRegionCode(TOMSK);
        draft.setAddress(place("проспект Кирова", "70", "Вокзал Томск-1"), 0);
        Navigator.openOrder(false);
        // The click below is made only after the price screen shows and tariffGroups is filled.
        waitFor("price", () -> screen() instanceof CalcPriceFragment && draft.tariffGroups != null);
        // The last id before sending; a larger id afterwards marks the new order, and that id is
        // returned.
        int before = server.lastOrderId();
        screen().getView().findViewById(ViewIds.calcButton).performClick();
        waitFor("order sent", () -> server.lastOrderId() > before && screen() instanceof CurrentOrdersFragment);
        return server.lastOrderId();
    }

    /** Opens the order from the list, as a tap does. */
    static OrderDetailFragment open(int id) {
        waitFor("list", () -> screen() instanceof CurrentOrdersFragment);
        ListView list = screen().getView().findViewById(android.R.id.list);
        // Nothing is clicked when no row matches, so the wait below depends on a match.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((TaxiOrder) list.getAdapter().getItem(i)).id == id) list.performItemClick(null, i, 0);
        waitFor("order screen", () -> screen() instanceof OrderDetailFragment);
        return (OrderDetailFragment) screen();
    }

    static String text() {
        return screenText(screen().getView());
    }

    static String lastToast() {
        // Reads the text from the toastText view of the latest toast, which fits the app's custom
        // toast layout.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(ViewIds.toastText)).getText().toString();
    }

    /**
     * Returns the direct child of orderContainer that holds the view, so a test can tap the whole
     * row; null when no child holds it.
     */
    static View row(int viewId) {
        View container = screen().getView().findViewById(ViewIds.orderContainer);
        for (int i = 0; i < ((android.view.ViewGroup) container).getChildCount(); i++) {
            View child = ((android.view.ViewGroup) container).getChildAt(i);
            if (child.findViewById(viewId) != null) return child;
        }
        return null;
    }

    boolean played(int sound) {
        // Compares the raw resource each created player was given, so a sound counts as played
        // once a player for it exists.
        for (ShadowMediaPlayer p : sounds) if (p.getSourceResId() == sound) return true;
        return false;
    }

    static boolean notified(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the shadow NotificationManager to check whether a notification with this id is
        // posted.
        return shadowOf(nm).getNotification(id) != null;
    }

    @Test
    public void listShowsBothOrdersAndOpensTheTappedOne() {
        ListView list = screen().getView().findViewById(android.R.id.list);
        // Both orders from twoOrders are listed, together with their object names and search
        // status text.
        assertEquals(2, list.getAdapter().getCount());
        String shown = text();
        assertTrue(shown, shown.contains("Томский государственный университет") && shown.contains("ТЦ Изумрудный город"));
        assertTrue(shown, shown.contains("Поиск автомобиля"));
        open(second);
        // Opening an order also makes it the profile's current order.
        assertEquals(second, AppConfig.profile.getCurrentOrder().id);
        assertTrue(text(), text().contains("ТЦ Изумрудный город"));
    }

    @Test
    public void orderShowsTheDriverOnceAssigned() {
        open(first);
        assertTrue(text(), text().contains("Ищем автомобиль") && text().contains("Поиск автомобиля"));
        assertTrue(server.assignDriver(first));
        // Waits until the car description reaches the screen, not just the order model, before the
        // status text is checked.
        waitFor("driver", () -> AppConfig.profile.getCurrentOrder().driver != null
                && text().contains(AppConfig.profile.getCurrentOrder().driver.formatCarDescription()));
        assertTrue(text(), text().contains("Автомобиль в пути") || text().contains("мин"));
        assertFalse(text(), text().contains("Ищем автомобиль"));
        MapView map = screen().getView().findViewById(ViewIds.mapView);
        // The assigned driver shows on the map as a LabeledMarker overlay.
        assertTrue(map.getOverlays().stream().anyMatch(o -> o instanceof OrderDetailFragment.LabeledMarker));
    }

    @Test
    public void carOnSiteAlarmsUntilConfirmed() {
        open(first);
        server.carOnSite(first);
        // The car-on-site alarm needs both the notification and the alert sound.
        waitFor("alarm", () -> notified(11) && played(ResourceIdsSecondary.alertSound));
        View track = screen().getView().findViewById(ViewIds.trackPanel);
        assertEquals(View.VISIBLE, track.getVisibility());
        // shareButton is what confirms here; the server flag and the notification must both clear.
        screen().getView().findViewById(ViewIds.shareButton).performClick();
        waitFor("confirmed", () -> !server.order(first).confirmCarOnSite && !notified(11));
        assertEquals(View.GONE, track.getVisibility());
        // Clearing the list and idling 5.5 seconds checks that the alert sound does not start
        // again after confirmation.
        sounds.clear();
        idle(5500);
        assertFalse(played(ResourceIdsSecondary.alertSound));
    }

    @Test
    public void raisesTheCostAndRefusesALowerOne() {
        open(first);
        row(ViewIds.timeText).performClick();
        waitFor("surcharge screen", () -> screen() instanceof OrderSurchargeFragment);
        ListView presets = screen().getView().findViewById(ViewIds.presetList);
        // Item 1 of the presets and the server price are read before applying, so the raise can be
        // checked as an exact sum.
        long preset = (Long) presets.getAdapter().getItem(1), price = server.order(first).price();
        presets.performItemClick(null, 1, 0);
        screen().getView().findViewById(ViewIds.applyButton).performClick();
        waitFor("raised", () -> server.order(first).price() == price + preset
                && AppConfig.profile.getCurrentOrder().getMaxCostAddition() == preset
                && screen() instanceof OrderDetailFragment);

        row(ViewIds.timeText).performClick();
        waitFor("surcharge screen", () -> screen() instanceof OrderSurchargeFragment);
        ((EditText) screen().getView().findViewById(ViewIds.amountInput)).setText(Long.toString(preset / 100 - 1));
        // The field gets the preset divided by 100, minus one, so a preset of 5000 enters 49,
        // which is below the raise already made.
        screen().getView().findViewById(ViewIds.applyButton).performClick();
        // The refusal is checked three ways: a toast, the screen left unchanged and the server
        // price left unchanged.
        idle(300);
        assertTrue(lastToast(), lastToast().startsWith("Ранее вы уже увеличивали"));
        assertTrue(screen() instanceof OrderSurchargeFragment);
        assertEquals(price + preset, server.order(first).price());
    }

    @Test
    public void changesDriverThenCancels() {
        open(first);
        assertTrue(server.assignDriver(first));
        waitFor("driver", () -> AppConfig.profile.getCurrentOrder().driver != null);
        shadowOf(main.get()).clickMenuItem(ViewIds.cancelOrder);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button of the cancel dialog drops the driver, and the order goes back to
        // status 3 without one.
        waitFor("searching again", () -> AppConfig.profile.getCurrentOrder().status == 3
                && AppConfig.profile.getCurrentOrder().driver == null);

        shadowOf(main.get()).clickMenuItem(ViewIds.cancelOrder);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button cancels the order outright, leaving only the second order in the
        // profile.
        waitFor("cancelled", () -> server.order(first).status == 2 && screen() instanceof CurrentOrdersFragment);
        assertEquals(1, AppConfig.profile.getOrders().size());
        assertEquals(second, AppConfig.profile.getOrders().get(0).id);
    }

    @Test
    public void callsTheDriverTheServiceAndTheDispatcher() {
        Navigator.openCallToDisp();
        idle(100);
        androidx.appcompat.app.AlertDialog chooser = (androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The chooser has two rows, and item 1 dials a fixed number.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        chooser.getListView().performItemClick(null, 1, 0);
        idle(100);
        // remove takes that intent out, so the count below covers only the calls that follow.
        assertEquals("tel:+73822000002", started.remove(0).getDataString());
        open(first);
        assertTrue(server.assignDriver(first));
        waitFor("driver", () -> AppConfig.profile.getCurrentOrder().driver != null);
        shadowOf(main.get()).clickMenuItem(ViewIds.contactDriver);
        idle(50);
        shadowOf(main.get()).clickMenuItem(ViewIds.callSupport);
        idle(50);
        Navigator.openCallToDisp();
        idle(100);
        // The driver, support and dispatcher calls each start one intent, in that order, and the
        // last two both dial the order's dispPhone.
        assertEquals(3, started.size());
        assertEquals(Intent.ACTION_DIAL, started.get(0).getAction());
        assertTrue(started.get(0).getDataString(), started.get(0).getDataString().startsWith("tel:+7900000000"));
        String disp = "tel:" + AppConfig.profile.getCurrentOrder().dispPhone;
        assertEquals(disp, started.get(1).getDataString());
        assertEquals(disp, started.get(2).getDataString());
    }

    @Test
    public void prepaysWithTheTransferDetails() {
        open(first);
        assertTrue(server.assignDriver(first));
        server.requirePrepayment(first);
        waitFor("pay button", () -> screen().getView().findViewById(ViewIds.payButton).isShown());
        screen().getView().findViewById(ViewIds.payButton).performClick();
        waitFor("details", () -> screen() instanceof PrepaymentDetailsFragment
                && screen().getView().findViewById(ViewIds.amountText).isShown());
        String phone = ((TextView) screen().getView().findViewById(ViewIds.phoneText)).getText().toString();
        screen().getView().findViewById(ViewIds.copyPhoneButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.get().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts only the digits of the shown phone on the clipboard.
        assertEquals(phone.replaceAll("\\D", ""), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        screen().getView().findViewById(ViewIds.amountText).performClick();
        // Tapping the amount copies the price divided by 100, in whole units.
        assertEquals(Long.toString(server.order(first).price() / 100), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        screen().getView().findViewById(ViewIds.confirmButton).performClick();
        // Waits for the server to record the confirmation as prepaymentState 2.
        waitFor("confirmed", () -> server.order(first).prepaymentState == 2);
    }

    @Test
    public void statusChangesAreAnnounced() {
        open(first);
        assertTrue(server.assignDriver(first));
        // Each announcement is checked only by the raw sound resource given to a created player.
        waitFor("driver announced", () -> played(RawIds.orderCanceledSound));
        server.carOnSite(first);
        waitFor("arrival announced", () -> played(RawIds.driverArrivedSound));
    }
}

/*
 * Exercises the drawer, registration by SMS code, settings, the exit question, state restore,
 * system messages, the version check, permission prompts and the site link on top of the base
 * class's launch, idle and started. The drawer helper opens it through Navigator, draws ten frames
 * so it finishes sliding, and clicks the MenuAdapter row with the wanted title. Tests set
 * AppConfig settings or server.config before launch and put server flags back in finally blocks;
 * newProcess clears AppConfig's permissionsAsked static so the next launch asks for permissions
 * again. Dialogs are found through Robolectric shadows by text in their title or message.
 */
package app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.braladex.taxiclient.R;
import com.braladex.taxiclient.activities.MainActivity;
import com.braladex.taxiclient.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.core.AppConfig;
import app.core.AppPreferences;
import app.core.Palette;
import app.core.Strings;
import app.core.ViewIds;
import app.orders.ui.AboutFragment;
import app.orders.ui.OrderHistoryFragment;
import app.orders.ui.RegisterFragment;
import app.orders.ui.SupportTicketsFragment;
import app.taxi.ui.Navigator;
import app.taxi.ui.ValueCache;
import app.ui.adapters.MenuAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuAccountTest extends AppTestBase {

    private static ListView menu() {
        return (ListView) ((FragmentActivity) main.get()).getSupportFragmentManager().findFragmentById(R.id.navigationFragment).getView();
    }

    /** Title ids of the drawer's items, separators left out. */
    private static List<Integer> items() {
        MenuAdapter adapter = (MenuAdapter) menu().getAdapter();
        List<Integer> ids = new ArrayList<>();
        // Null items are separators; the ids come in row order.
        for (int i = 0; i < adapter.getCount(); i++) if (adapter.getItemAt(i) != null) ids.add(adapter.getItemAt(i).titleRes);
        return ids;
    }

    /** Opens the drawer as the program does and taps the item with that title. */
    private static void tap(int titleRes) {
        Navigator.openMenu();
        frames();
        // A closed drawer fails here instead of clicking rows the user could not see.
        assertTrue(((DrawerLayout) main.get().findViewById(ViewIds.drawerLayout)).isDrawerOpen(3));
        ListView list = menu();
        MenuAdapter adapter = (MenuAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItemAt(i) != null && adapter.getItemAt(i).titleRes == titleRes) {
                list.performItemClick(adapter.getView(i, null, list), i, 0);
                frames();
                return;
            }
        throw new AssertionError("no menu item " + RuntimeEnvironment.getApplication().getString(titleRes));
    }

    /** The drawer slides as frames are drawn. */
    private static void frames() {
        // Ten rounds of 50 ms idle plus a draw onto a 1×1 bitmap, about half a second in all, move
        // the drawer's animation to its end.
        for (int i = 0; i < 10; i++) {
            idle(50);
            main.get().getWindow().getDecorView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)));
        }
    }

    private static String latestToast() {
        // Toasts use a custom view, so the text is read from its toastText child; callers first
        // check that a toast exists.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(ViewIds.toastText)).getText().toString();
    }

    private static AlertDialog waitForDialog(String text) {
        // Only the latest dialog is checked: it must be showing and have the text in its title or
        // message, joined with a space.
        waitFor("dialog " + text, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + " " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void drawerShowsSessionItemsAndOpensScreens() throws Exception {
        launch();
        register("+7 900 110-00-01");
        List<Integer> ids = items();
        // Registered, the menu offers orders and support tickets and no longer offers
        // registration.
        assertTrue(ids.contains(Strings.menuMyOrders) && ids.contains(Strings.menuSupportTickets) && !ids.contains(Strings.menuRegister));
        tap(Strings.menuMyOrders);
        assertTrue(top() instanceof OrderHistoryFragment);
        assertFalse(((DrawerLayout) main.get().findViewById(ViewIds.drawerLayout)).isDrawerOpen(3));
        tap(Strings.menuAbout);
        assertTrue(top() instanceof AboutFragment);
        tap(Strings.menuSupportTickets);
        assertTrue(top() instanceof SupportTicketsFragment);
        tap(Strings.menuSettings);
        // Settings is a separate activity, so its intent is kept in started rather than delivered
        // to main; the newest is last.
        assertEquals(SettingsActivity.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
    }

    @Test
    public void registerBySmsFromMenuChangesMenu() throws Exception {
        // Changed before launch so the app reads it on this start.
        AppConfig.getSettings().skipRegistrationCheck = true;
        launch();
        waitFor("register item", () -> items().contains(Strings.menuRegister));
        assertFalse(items().contains(Strings.menuMyOrders));
        tap(Strings.menuRegister);
        assertTrue(top() instanceof RegisterFragment);
        // Typed as ten digits; the same string keys the server's SMS lookup below.
        String phone = "9001100002";
        ((TextView) top().getView().findViewById(ViewIds.phoneInput)).setText(phone);
        top().getView().findViewById(ViewIds.sendSmsButton).performClick();
        waitFor("sms", () -> server.lastSmsCode(phone) != null);
        ((TextView) top().getView().findViewById(ViewIds.smsCodeInput)).setText(server.lastSmsCode(phone));
        top().getView().findViewById(ViewIds.registerButton).performClick();
        // The menu is rebuilt on success: orders appear and the register entry goes.
        waitFor("menu after registration", () -> items().contains(Strings.menuMyOrders) && !items().contains(Strings.menuRegister));
        waitFor("order screen", () -> !(top() instanceof RegisterFragment));
        // The stored device id keeps the app registered on the next start.
        main.pause().stop().destroy();
        // shutdown drops the static profile, so hasPhone after launch comes from what was stored.
        AppConfig.shutdown();
        launch();
        assertTrue(AppConfig.profile.hasPhone());
    }

    @Test
    public void registerTypeFromServerOpensRegisterScreen() throws Exception {
        AppConfig.getSettings().skipRegistrationCheck = true;
        // With the default type off the register screen waits for the server's
        // getRegisterDeviceParams reply, hence a wait rather than an assert.
        AppConfig.getSettings().useDefaultRegisterType = false;
        launch();
        waitFor("register item", () -> items().contains(Strings.menuRegister));
        tap(Strings.menuRegister);
        waitFor("getRegisterDeviceParams reply", () -> top() instanceof RegisterFragment);
    }

    @Test
    public void wrongSmsCodeIsRefusedAndReported() throws Exception {
        launch();
        waitFor("session", () -> AppConfig.orders.sessionId != 0);
        Navigator.openRegister(false);
        idle(100);
        String phone = "9001100003";
        ((TextView) top().getView().findViewById(ViewIds.phoneInput)).setText(phone);
        top().getView().findViewById(ViewIds.sendSmsButton).performClick();
        waitFor("sms", () -> server.lastSmsCode(phone) != null);
        // Chooses a code that is sure to differ from the one sent.
        String wrong = server.lastSmsCode(phone).equals("0000") ? "1111" : "0000";
        ((TextView) top().getView().findViewById(ViewIds.smsCodeInput)).setText(wrong);
        top().getView().findViewById(ViewIds.registerButton).performClick();
        // The refusal is a toast with exactly this text; the phone stays unset and the register
        // screen stays.
        waitFor("refusal", () -> ShadowToast.getLatestToast() != null && latestToast().equals("Неверный код"));
        assertFalse(AppConfig.profile.hasPhone());
        assertTrue(top() instanceof RegisterFragment);
    }

    @Test
    public void settingsAreReadBackByTheApp() throws Exception {
        launch();
        tap(Strings.menuSettings);
        // Robolectric only records the intent, so the settings activity is built by hand from it
        // to write the preferences.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, started.get(0)).setup().get();
        List<CheckBox> boxes = new ArrayList<>();
        collectBoxes(settings.getWindow().getDecorView(), boxes);
        for (CheckBox box : boxes) {
            // Boxes are picked by label words; each matching box is clicked once, flipping the two
            // settings the asserts below read.
            if (box.getText().toString().contains("выходе")) box.performClick();
            if (box.getText().toString().contains("навигации")) box.performClick();
        }
        assertFalse(AppPreferences.isExitQuestionEnabled());
        assertTrue(AppPreferences.isNavBarColorChangeEnabled());
        // The theme applies the navigation bar colour on resume; Back at the root screen now leaves without asking.
        main.pause().resume();
        assertEquals(ValueCache.get(Palette.PRIMARY), main.get().getWindow().getNavigationBarColor());
        main.get().onBackPressed();
        assertTrue(main.get().isFinishing());
    }

    private static void collectBoxes(android.view.View view, List<CheckBox> out) {
        if (view instanceof CheckBox) out.add((CheckBox) view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collectBoxes(((android.view.ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void backAtRootAsksBeforeExit() throws Exception {
        launch();
        main.get().onBackPressed();
        idle(100);
        // Back at the root shows an AppCompat dialog instead of finishing; its positive button
        // then confirms the exit.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertFalse(main.get().isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void orderDraftSurvivesRecreation() throws Exception {
        launch();
        // A marker in the draft that, after shutdown, only the saved state can bring back.
        AppConfig.profile.getOrderDraft().comment = "у второго подъезда";
        Class<?> screen = top().getClass();
        Bundle state = new Bundle();
        Intent intent = main.getIntent();
        // State is saved between stop and destroy, as before the system ends the process.
        main.pause().stop().saveInstanceState(state).destroy();
        AppConfig.shutdown(); // the process goes; the new one starts with a fresh profile
        // The activity is rebuilt by hand with the saved Bundle given to create and
        // restoreInstanceState, and stored in main so idle and stopApp act on it.
        main = Robolectric.buildActivity(MainActivity.class, intent).create(state).start().restoreInstanceState(state).resume().visible();
        idle(100);
        assertEquals("у второго подъезда", AppConfig.profile.getOrderDraft().comment);
        assertEquals(screen, top().getClass());
    }

    @Test
    public void systemMessagesShowOneAfterAnother() throws Exception {
        launch();
        register("+7 900 110-00-04");
        server.queueSystemMessage("+79001100004", "Первое сообщение", false);
        server.queueSystemMessage("+79001100004", "Второе сообщение", false);
        // Back declines an alert: it stays and shows again with the next update
        AlertDialog first = waitForDialog("Первое сообщение");
        first.cancel();
        server.queueSystemMessage("+79001100004", "Третье сообщение", false);
        // Waits for a dialog object other than the cancelled one after a third message is queued.
        waitFor("the alert again", () -> ShadowAlertDialog.getLatestAlertDialog() != first);
        // The alert shown again is still the first message; confirming it lets the second follow.
        waitForDialog("Первое сообщение").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog("Второе сообщение");
    }

    @Test
    public void obsoleteVersionIsReported() throws Exception {
        // A minimum version code above the app's own makes it report itself out of date at start;
        // it goes back to 0 in finally.
        server.config.put("minVersionCode", "1000000");
        try {
            launch();
            waitFor("rate dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(10);
            // The positive button starts a view intent for the app's store page, kept in started.
            assertTrue(started.get(started.size() - 1).getData().toString().startsWith("https://play.google.com/store/apps/details?id="));
        } finally {
            server.config.put("minVersionCode", "0");
        }
    }

    @Test
    public void permissionsAreExplainedRequestedAndLocationStarts() throws Exception {
        // Clears the once-per-process flag so this launch explains and asks for permissions again.
        newProcess();
        launch();
        AlertDialog explanation = waitForDialog("Разрешение");
        // The explanation's HTML line breaks are rendered, not shown as text.
        assertFalse(shadowOf(explanation).getMessage().toString().contains("<br/>"));
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        // The request uses code 1, which the result call below passes back.
        assertEquals(1, request.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A fresh int array is all zeros, which equals PackageManager.PERMISSION_GRANTED for every
        // permission.
        int[] granted = new int[request.requestedPermissions.length];
        main.get().onRequestPermissionsResult(1, request.requestedPermissions, granted);
        android.location.LocationManager lm = (android.location.LocationManager) main.get().getSystemService(android.content.Context.LOCATION_SERVICE);
        // Once granted, AppConfig.location is registered with the LocationManager for updates.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(AppConfig.location));
    }

    @Test
    public void firstStartOffersRegistrationOnce() throws Exception {
        // Location and notification permissions are granted up front so the first dialog to check
        // is the registration offer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        AppConfig.getSettings().skipRegistrationCheck = true;
        newProcess();
        launch();
        waitForDialog("Регистрация").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertTrue(top() instanceof RegisterFragment);
        // A pause and resume must not offer registration again: 700 ms later the latest alert is
        // not showing.
        main.pause().resume();
        idle(700);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Permissions are asked once per process: the next launch acts as a new one. */
    private static void newProcess() throws Exception {
        // The private static is cleared by reflection; the null target works because the field is
        // static.
        java.lang.reflect.Field asked = AppConfig.class.getDeclaredField("permissionsAsked");
        asked.setAccessible(true);
        asked.set(null, false);
    }

    @Test
    public void helpItemOpensTheSiteInTheBrowser() throws Exception {
        launch();
        tap(Strings.menuRate);
        Intent intent = started.get(started.size() - 1);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Its data is exactly the configured siteUrl, and the parsed address has a host.
        assertEquals(AppConfig.getSettings().siteUrl, intent.getDataString());
        assertNotNull(intent.getData().getHost());
    }
}

/*
 * Opens the app's screens by starting activities from whichever activity AppConfig reports as
 * current. Most screens are MainActivity, told what to show by a ScreenAction in the "action"
 * extra and a Bundle of arguments in "params". Settings is a separate activity started without an
 * action. The map screens, the order screen and the current-order screen wait until the soft
 * keyboard is hidden, through hideKeyboardThen and CallbackReceiver. openDefault and openHome pick
 * the first screen from the profile, the saved registration address and the settings.
 */
package app.taxi.ui;

import app.core.Location;
import app.core.Trip;
import app.core.Strings;
import app.core.AppConfig;
import app.geo.GeoPoint;
import app.util.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.braladex.taxiclient.activities.MainActivity;
import com.braladex.taxiclient.activities.SettingsActivity;

public class Navigator {
    /**
     * These are the screens MainActivity can be asked to show; the chosen value travels as the
     * serializable "action" extra.
     */
    public enum ScreenAction {
        User, Menu, FromAddressMap, FromAddress, Comment, Entrance, ToAddress, ToAddressMap,
        Order, ChoiceTariff, ChoiceReqTime, Register, MyRoutes, MyOrders,
        CurrentOrders, MyOrdersDetail, CallToDisp, SupportTickets, SupportTicket, CurrentOrder, Settings, About, TaxiListDescription,
        Description, DescriptionWeb, CardBinding, YKCardBinding, IncreaseOrderCost, TaxiServerCashback, MakePrepayment
    }

    public static void startScreen(Class<? extends Activity> cls, ScreenAction action, Bundle args, boolean outSlideIn) {
        // now we in our activity... go to new own activity class

        Activity activity = AppConfig.getCurrentActivity();
        Intent intent = new Intent(activity, cls);
        // When outSlideIn is true the screen starts with the task cleared and "clear_stack" is
        // written into args. The caller's Bundle is therefore modified and must not be null in
        // that case.
        if (outSlideIn) {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            args.putBoolean("clear_stack", true);
        }
        else intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("action", action);
        intent.putExtra("params", args);
        // setFlags replaced any earlier flags, so the no-animation flag is added after the choice
        // above.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    /**
     * Starts an activity with only the "params" extra: no action, and no single-top or
     * task-clearing flags.
     */
    private static void startScreenNoAction(Class<? extends Activity> cls, Bundle args) {
        Activity activity = AppConfig.getCurrentActivity();
        Intent intent = new Intent(activity, cls);
        intent.putExtra("params", args);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    public static void openDefault() {
        // With orders in the profile, the current-orders list opens; otherwise the order flow
        // starts through openHome.
        if (AppConfig.profile.hasOrders()) {
            openCurrentOrders();
        }
        else openHome();
    }

    public static void openHome() {
        Location fromAddr = null;
        // A saved pickup address is used only when the setting allows it and one exists; otherwise
        // fromAddr stays null.
        if (AppConfig.getSettings().useSavedFromAddress && AppConfig.registration.hasSavedFromAddress()) {
            fromAddr = AppConfig.registration.getLastFromAddress();
        }
        if (fromAddr == null) {
            // With no pickup address, the user is asked for one on the map or on the address
            // screen, depending on settings, and the task is cleared either way.
            if (AppConfig.getSettings().fromAddressOnMap) Navigator.openFromAddressMap(true);
            else Navigator.openFromAddress(null, true);
        }
        else {
            // The saved address goes into the order draft before the next screen opens, so that
            // screen finds it already set.
            AppConfig.profile.getOrderDraft().fromAddress = fromAddr;
            // Next comes either the destination screen for address 0 or the order screen,
            // depending on the toAddressFirst setting.
            if (AppConfig.getSettings().toAddressFirst)
                Navigator.openToAddress(0);
            else {
                Navigator.openOrder(true);
            }
        }

    }

    public static void openSupportTicket(String taxiServiceId, int ticketId, boolean fromPush) {
        Bundle args = new Bundle();
        // putSerializable stores the boolean and the int as boxed Serializable values under these
        // keys.
        args.putSerializable("updateOnStart", fromPush);
        args.putSerializable("ticketId", ticketId);
        args.putSerializable("taxiServiceId", taxiServiceId);
        startScreen(MainActivity.class, ScreenAction.SupportTicket, args, false);
    }

    public static void openSupportTickets() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, ScreenAction.SupportTickets, args, true);
    }

    public static void openTariffDescription() {
        Bundle args = new Bundle();
        args.putString("command", "getClientTariffDescription2");
        args.putInt("titleId", Strings.tariffDescriptionTitle);
        startScreen(MainActivity.class, ScreenAction.TaxiListDescription, args, true);
    }

    public static void openCashback(){
        Bundle args = new Bundle();
        startScreen(MainActivity.class, ScreenAction.TaxiServerCashback, args, true);
    }

    public static void openToAddress(int flags1) {
        final Bundle args = new Bundle();
        // flags1 is stored under "address_num"; openHome passes 0.
        args.putInt("address_num", flags1);
        startScreen(MainActivity.class, ScreenAction.ToAddress, args, false);
    }

    public static void openToAddressMap(int flags) {
        final Bundle args = new Bundle();
        args.putInt("address_num", flags);
        // This screen starts only after the keyboard has been hidden.
        startScreenDeferred(MainActivity.class, ScreenAction.ToAddressMap, args, false);
    }

    /** открыть экран привязки карты **/
    public static void openYkCardBinding() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, ScreenAction.YKCardBinding, args, false);
    }

    public static void openYookassaDescription() {
        Bundle args = new Bundle();
        args.putString("localUrl", "YookassaAcquiringDesc.html"); // Включаемый файл
        args.putInt("titleId", Strings.acquiringDescriptionTitle);
        startScreen(MainActivity.class, ScreenAction.DescriptionWeb, args, true);
    }

    public static void hideKeyboard() {
        hideKeyboardThen(null);
    }

    public static void hideKeyboardThen(Runnable callback) {
        Activity activity = AppConfig.getCurrentActivity();

        // Only a focused view supplies a window token to hide the keyboard from; with no focused
        // view the callback runs at once.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // A ResultReceiver is passed only when there is a callback, and it runs the callback
            // when the input method reports back.
            boolean async = inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS,
                    callback == null? null: new CallbackReceiver(callback));
            // If hideSoftInputFromWindow returns false, the callback runs immediately instead of
            // waiting for a result.
            if (!async && callback != null) callback.run();
        }
        else if (callback != null) callback.run();
    }

    public static void openAbout() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, ScreenAction.About, args, true);
    }

    public static void openCallToDisp() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, ScreenAction.CallToDisp, args, true);
    }

    public static void openCardBindingScreen() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, ScreenAction.CardBinding, args, false);
    }

    public static void openCashbackDescription(){
        // Passes an empty taxi name and clears the task.
        openDescription("getCashbackDescription", Strings.cashbackDescriptionTitle, "", true);
    }

    public static void openChoiceReqTime() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, ScreenAction.ChoiceReqTime, args, false);
    }

    public static void openChoiceTariff() {
        final Bundle args = new Bundle();
        startScreen(MainActivity.class, ScreenAction.ChoiceTariff, args, false);
    }

    public static void openComment() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, ScreenAction.Comment, args, false);
    }

    public static void openCurrentOrder() {
        Bundle args = new Bundle();
        // Deferred until the keyboard is hidden, and clears the task.
        startScreenDeferred(MainActivity.class, ScreenAction.CurrentOrder, args, true);
    }

    public static void openCurrentOrders() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, ScreenAction.CurrentOrders, args, true);
    }

    public static void openDescription(String command, int titleId, String taxiName, boolean outSlideIn) {
        Bundle args = new Bundle();
        args.putString("command", command);
        args.putString("taxiName", taxiName);
        args.putInt("titleId", titleId);
        startScreen(MainActivity.class, ScreenAction.Description, args, outSlideIn);
    }

    public static void openEntrance() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, ScreenAction.Entrance, args, false);
    }

    public static void openFromAddress(GeoPoint customPosition, boolean outSlideIn) {
        final Bundle args = new Bundle();
        // custom_position is put into args only when one is given, so an absent key means no
        // custom position.
        if (customPosition != null) args.putSerializable("custom_position", customPosition);
        startScreen(MainActivity.class, ScreenAction.FromAddress, args, outSlideIn);
    }

    public static void openFromAddressMap(boolean fromRegister) {
        final Bundle args = new Bundle();
        // fromRegister is used as outSlideIn: when it is true, the task is cleared.
        startScreenDeferred(MainActivity.class, ScreenAction.FromAddressMap, args, fromRegister);
    }

    // открыть экран после скрытия клавиатуры
    private static void startScreenDeferred(final Class<? extends Activity> cls, final ScreenAction action, final Bundle args, final boolean outSlideIn) {
        // Exceptions from starting the screen are logged rather than thrown, whether the Runnable
        // runs immediately or later from CallbackReceiver's Handler.
        hideKeyboardThen(new Runnable() {
            @Override
            public void run() {
                try {
                    startScreen(cls, action, args, outSlideIn);
                } catch (Exception e) {
                    Logger.logError(e.toString());
                }
            }
        });
    }

    public static void openIncreaseOrderCost() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, ScreenAction.IncreaseOrderCost, args, false);
    }

    /** пополнить счёт **/
    public static void openMakePrepayment() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, ScreenAction.MakePrepayment, args, false);
    }

    public static void openMyOrders() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, ScreenAction.MyOrders, args, true);
    }

    public static void openMyOrderDetail(Trip order) {
        Bundle args = new Bundle();
        // The whole Trip is serialized into params, which putSerializable allows only because Trip
        // is Serializable.
        args.putSerializable("order", order);
        startScreen(MainActivity.class, ScreenAction.MyOrdersDetail, args, false);
    }

    public static void openMyRoutes() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, ScreenAction.MyRoutes, args, true);
    }

    public static void openMenu() {
        // now we in our activity... go to new own activity class
        Bundle args = new Bundle();
        // Opens the menu without clearing the task.
        startScreen(MainActivity.class, ScreenAction.Menu, args, false);

    }

    public static void openOrder(boolean fromRegister) {
        Bundle args = new Bundle();
        // Uses the same keyboard deferral and the same meaning of fromRegister as
        // openFromAddressMap.
        startScreenDeferred(MainActivity.class, ScreenAction.Order, args, fromRegister);
    }

    public static void openRegister(boolean restart) {
        Bundle args = new Bundle();
        // When restart is true, the task is cleared before the registration screen.
        startScreen(MainActivity.class, ScreenAction.Register, args, restart);
    }

    /** открыть экран с описанием Sberbank Acquiring **/
    public static void openSberbankDescription() {
        Bundle args = new Bundle();
        args.putString("localUrl", "SberbankAcquiringDesc.html"); // Включаемый файл
        args.putInt("titleId", Strings.acquiringDescriptionTitle);
        startScreen(MainActivity.class, ScreenAction.DescriptionWeb, args, true);
    }

    public static void openSettings() {
        Bundle args = new Bundle();
        // Settings opens in its own activity without a ScreenAction.
        startScreenNoAction(SettingsActivity.class, args);
    }
}

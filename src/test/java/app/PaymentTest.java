/*
 * Checks the payment screens reached from the order form's payment row: binding a bank card in a
 * web view, choosing and removing the card, and the other payment methods that the server's flags
 * switch on. Each test takes a fresh registered phone and a filled draft, opens a payment screen
 * and drives its card list. A binding starts from the list's last row, which loads the bank page,
 * and ends when the test server completes it and the web view client is handed the finish or fail
 * URL. The server's flags are put back after every test, so each test starts with card payment
 * alone.
 */
package app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.AppConfig;
import app.core.Order;
import app.core.ViewIds;
import app.orders.ui.AssetPageFragment;
import app.orders.ui.CalcPriceFragment;
import app.orders.ui.CardBindingFragment;
import app.orders.ui.YkCardBindingFragment;
import app.taxi.ui.Navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentTest extends AppTestBase {
    /**
     * Handed to the web view client as the bank page's success redirect.
     */
    static final String FINISH = "https://server.example/finishEC40DE3DB726415EAFA33DA18D021089";
    /**
     * Handed to the web view client as the bank page's failure redirect.
     */
    static final String FAIL = "https://server.example/failEC40DE3DB726415EAFA33DA18D021089";
    /**
     * Phone numbers start from the last four digits of the clock and count up, so tests and runs
     * seldom register the same number twice.
     */
    static int nextPhone = (int) (System.currentTimeMillis() % 10000);

    @After
    public void resetFlags() {
        // Both extra methods are switched off and card payment on again, whatever the test set.
        for (String f : new String[]{"enableYookassaPayment", "enableSberQRPayment"}) server.config.put(f, "false");
        server.config.put("enableCardPayment", "true");
        server.config.put("payFormUrl", "https://server.example/pay/");
    }

    /** A fresh registered device on the order form. */
    private static String orderForm() throws Exception {
        // %07d pads the counter to seven digits, so 42 gives +79120000042.
        String phone = String.format("+7912%07d", nextPhone++);
        launch();
        register(phone);
        fillDraft();
        return phone;
    }

    /** Fills the draft as the address screens do and opens the order form. */
    private static void fillDraft() {
        // The draft is filled only once the app has reached the pickup screen.
        waitFor("pickup screen", () -> top() instanceof app.orders.ui.OrderFragment);
        Order draft = AppConfig.profile.getOrderDraft();
        // The places and the region come from ActiveOrderTest, so both tests use the same route.
        draft.fromAddress = ActiveOrderTest.place("проспект Ленина", "36", "Томский государственный университет");
        draft.setAddress(ActiveOrderTest.place("проспект Кирова", "70", "Вокзал Томск-1"), 0);
        AppConfig.profile.setRegionCode(ActiveOrderTest.TOMSK);
        Navigator.openOrder(false);
    }

    /** Taps the order form's payment row. */
    private static void openPayment(Class<?> screen) {
        // The form's view must exist before its rows can be searched.
        waitFor("order form", () -> top() instanceof CalcPriceFragment && top().getView() != null);
        // The row is found by its label; find returns the label's parent, the row that takes the
        // click.
        View row = find(top().getView(), "Оплата");
        assertNotNull(screenText(top().getView()), row);
        row.performClick();
        waitFor("payment screen", () -> screen.isInstance(top()) && top().getView() != null);
    }

    /**
     * A depth-first search for the first TextView whose text starts with the given text, returning
     * its parent view, or null when nothing matches.
     */
    private static View find(View v, String text) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().startsWith(text))
            return (View) v.getParent();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * The row is built from the adapter rather than taken from the list's children, so it exists
     * even if it is not laid out. A click on it reaches the listeners the adapter set on the row.
     */
    private static View row(int listId, int position) {
        ListView list = top().getView().findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(int listId, int position) {
        return screenText(row(listId, position));
    }

    /**
     * The list's last row starts a new binding. The wait ends once the web view has loaded a URL
     * holding the /pay/ path of the server's payFormUrl.
     */
    private static WebView startBinding(int listId, int webId) {
        ListView list = top().getView().findViewById(listId);
        int add = list.getAdapter().getCount() - 1;
        row(listId, add).performClick();
        WebView web = top().getView().findViewById(webId);
        waitFor("bank page", () -> shadowOf(web).getLastLoadedUrl() != null && shadowOf(web).getLastLoadedUrl().contains("/pay/"));
        return web;
    }

    private static void confirm() {
        // The latest alert dialog is the confirmation raised by the remove button, and its
        // positive button confirms it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void sberbankCardIsBoundChosenAndRemoved() throws Exception {
        String phone = orderForm();
        openPayment(CardBindingFragment.class);
        waitFor("cards", () -> top().getView().findViewById(ViewIds.card_list_container).getVisibility() == View.VISIBLE);
        // With no card bound, the list holds only the add row.
        assertEquals(1, ((ListView) top().getView().findViewById(ViewIds.card_list)).getAdapter().getCount());

        // This binding is started and then left with back, so the second start must cancel it on
        // the server.
        startBinding(ViewIds.card_list, ViewIds.card_webview);
        main.get().onBackPressed();
        openPayment(CardBindingFragment.class);
        waitFor("cards", () -> top().getView().findViewById(ViewIds.card_list_container).getVisibility() == View.VISIBLE);

        WebView web = startBinding(ViewIds.card_list, ViewIds.card_webview);
        // completeBinding succeeds once, for the latest binding. A second call finds nothing
        // because the first binding was cancelled.
        assertNotNull(server.completeBinding(phone));
        assertNull("the first binding was cancelled", server.completeBinding(phone));
        // The client must intercept the finish URL by returning true, after which the list reloads
        // with the bound card above the add row.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, FINISH));
        waitFor("bound card", () -> ((ListView) top().getView().findViewById(ViewIds.card_list)).getAdapter().getCount() == 2
                && top().getView().findViewById(ViewIds.card_list_container).getVisibility() == View.VISIBLE);
        // The row shows the masked number and the remove label, each ending with a newline.
        assertEquals("411111******1111\nУдалить\n", rowText(ViewIds.card_list, 0));
        row(ViewIds.card_list, 0).performClick();
        // Choosing the card sets the draft's payment method to 2, and the form then shows the card
        // payment label.
        assertEquals(2, AppConfig.profile.getOrderDraft().paymentMethod);
        main.get().onBackPressed();
        idle(100);
        assertTrue(screenText(top().getView()).contains("Оплата картой"));

        openPayment(CardBindingFragment.class);
        waitFor("cards", () -> top().getView().findViewById(ViewIds.card_list_container).getVisibility() == View.VISIBLE);
        // Removal waits for the confirmation. Afterwards only the add row is left and no card is
        // selected in the registration.
        row(ViewIds.card_list, 0).findViewById(ViewIds.removeButton).performClick();
        confirm();
        waitFor("card removed", () -> ((ListView) top().getView().findViewById(ViewIds.card_list)).getAdapter().getCount() == 1
                && top().getView().findViewById(ViewIds.card_list_container).getVisibility() == View.VISIBLE);
        assertNull(AppConfig.registration.getSelectedCard());
    }

    @Test
    public void yookassaCardIsBoundKeptOnDeviceAndChosen() throws Exception {
        server.config.put("enableYookassaPayment", "true");
        launch();
        // Only a session exists and no device is registered, so the screen first shows that cards
        // are unavailable, with a link to register.
        waitFor("session", () -> AppConfig.orders.sessionId != 0);
        fillDraft();
        openPayment(YkCardBindingFragment.class);
        assertEquals(View.VISIBLE, top().getView().findViewById(ViewIds.cardsUnavailable).getVisibility());
        top().getView().findViewById(ViewIds.registerLink).performClick();
        waitFor("register screen", () -> top() instanceof app.orders.ui.RegisterFragment);
        String phone = String.format("+7912%07d", nextPhone++);
        register(phone);
        openPayment(YkCardBindingFragment.class);
        assertEquals(View.VISIBLE, top().getView().findViewById(ViewIds.bindingLayout).getVisibility());
        startBinding(ViewIds.cardList, ViewIds.cardWebView);
        main.get().onBackPressed();
        openPayment(YkCardBindingFragment.class);

        WebView web = startBinding(ViewIds.cardList, ViewIds.cardWebView);
        assertEquals(View.VISIBLE, web.getVisibility());
        // After the finish URL the screen shows that it is requesting bound cards, and it waits
        // until the server completes the binding afterwards.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, FINISH));
        idle(500);
        assertTrue(screenText(top().getView()).contains("Запрос привязанных карт"));
        assertNotNull(server.completeBinding(phone));
        assertNull("the first binding was reset", server.completeBinding(phone));
        waitFor("bound card", () -> top().getView().findViewById(ViewIds.bindingLayout).getVisibility() == View.VISIBLE);
        // The bound card is kept in the registration on the device.
        assertEquals(1, AppConfig.registration.getBindings().size());
        assertEquals("411111******1111\nУдалить\n", rowText(ViewIds.cardList, 0));
        row(ViewIds.cardList, 0).performClick();
        // Choosing this card sets payment method 6, and the form again shows the card payment
        // label.
        assertEquals(6, AppConfig.profile.getOrderDraft().paymentMethod);
        main.get().onBackPressed();
        idle(100);
        assertTrue(screenText(top().getView()).contains("Оплата картой"));

        openPayment(YkCardBindingFragment.class);
        row(ViewIds.cardList, 0).findViewById(ViewIds.removeButton).performClick();
        confirm();
        // Removal takes effect on the device's bindings as soon as it is confirmed, with no wait,
        // leaving only the add row.
        assertTrue(AppConfig.registration.getBindings().isEmpty());
        assertEquals(1, ((ListView) top().getView().findViewById(ViewIds.cardList)).getAdapter().getCount());
    }

    /** A binding the bank gives no card form for is cancelled once, and the cards show again. */
    @Test
    public void bindingWithoutBankFormIsCancelledOnce() throws Exception {
        // An empty form URL means the server gives no bank page for the binding.
        server.config.put("payFormUrl", "");
        orderForm();
        // A listener from ServerConnectionTest is added to the profile to record the command of
        // each server reply.
        ServerConnectionTest.Screen replies = new ServerConnectionTest.Screen();
        AppConfig.profile.addListener(replies);
        openPayment(CardBindingFragment.class);
        waitFor("cards", () -> top().getView().findViewById(ViewIds.card_list_container).getVisibility() == View.VISIBLE);
        // With no card bound, row 0 is the add row.
        row(ViewIds.card_list, 0).performClick();
        waitFor("cancelled", () -> replies.seen.contains("cancelTestPayCommand"));
        waitFor("cards again", () -> top().getView().findViewById(ViewIds.card_list_container).getVisibility() == View.VISIBLE);
        // After a further idle the cancel command must still have been seen exactly once, so
        // showing the cards again does not cancel a second time.
        idle(500);
        assertEquals(1, java.util.Collections.frequency(replies.seen, "cancelTestPayCommand"));
    }

    @Test
    public void yookassaBindingWithoutBankFormShowsTheCardsAgain() throws Exception {
        server.config.put("enableYookassaPayment", "true");
        server.config.put("payFormUrl", "");
        orderForm();
        ServerConnectionTest.Screen replies = new ServerConnectionTest.Screen();
        AppConfig.profile.addListener(replies);
        openPayment(YkCardBindingFragment.class);
        // With no card bound, row 0 starts the binding; the reset command must come back and the
        // binding layout must show again.
        row(ViewIds.cardList, 0).performClick();
        waitFor("reset", () -> replies.seen.contains("ykCancelTestPayCommand"));
        assertEquals(View.VISIBLE, top().getView().findViewById(ViewIds.bindingLayout).getVisibility());
    }

    @Test
    public void yookassaHelpOpensItsDescriptionPage() throws Exception {
        server.config.put("enableYookassaPayment", "true");
        orderForm();
        openPayment(YkCardBindingFragment.class);
        top().getView().findViewById(ViewIds.helpText).performClick();
        waitFor("description", () -> top() instanceof AssetPageFragment && top().getView() != null);
        WebView web = top().getView().findViewById(ViewIds.webView);
        // The help link loads a page packaged in the app's assets, and that asset must exist.
        assertEquals("file:///android_asset/YookassaAcquiringDesc.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(main.get().getAssets().open("YookassaAcquiringDesc.html"));
    }

    /** Each method a payment screen offers is one the order keeps (Order.resolveState). */
    @Test
    public void offeredMethodIsKeptByTheOrder() throws Exception {
        server.config.put("enableYookassaPayment", "true");
        // With card payment off and the other two methods on, the payment row opens the Yk screen.
        server.config.put("enableCardPayment", "false");
        server.config.put("enableSberQRPayment", "true");
        orderForm();
        openPayment(YkCardBindingFragment.class);
        View row3 = top().getView().findViewById(ViewIds.rowPayType3);
        assertEquals(View.VISIBLE, row3.getVisibility());
        // The row for type 3 is shown, choosing it stores method 3 in the draft, and the row for
        // type 4 stays hidden.
        row3.performClick();
        assertEquals(3, AppConfig.profile.getOrderDraft().paymentMethod);
        assertFalse(top().getView().findViewById(ViewIds.rowPayType4).getVisibility() == View.VISIBLE);
    }

    /** The bank page's fail URL shows an error and returns to the cards with none bound. */
    @Test
    public void failedSberbankBindingShowsErrorAndBindsNothing() throws Exception {
        orderForm();
        openPayment(CardBindingFragment.class);
        waitFor("cards", () -> top().getView().findViewById(ViewIds.card_list_container).getVisibility() == View.VISIBLE);
        WebView web = startBinding(ViewIds.card_list, ViewIds.card_webview);
        // The fail URL is intercepted as well and raises the binding error dialog. The list then
        // returns with only the add row, so nothing was bound.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, FAIL));
        assertEquals("Ошибка при выполнении привязки карты", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        waitFor("cards", () -> top().getView().findViewById(ViewIds.card_list_container).getVisibility() == View.VISIBLE);
        assertEquals(1, ((ListView) top().getView().findViewById(ViewIds.card_list)).getAdapter().getCount());
    }
}

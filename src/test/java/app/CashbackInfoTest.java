/*
 * Checks the drawer's cashback, tariff and about entries against the server by the texts shown,
 * the action-bar title and the fragment in the container. Most tests launch, register a phone of
 * their own and wait for a cashback entry in the menu before adding server data and tapping the
 * menu as a user would. Flags put into server.config are put back in finally blocks, since the
 * server outlives each test.
 */
package app;

import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.braladex.taxiclient.fragments.NavigationFragment;

import app.core.AppConfig;
import app.core.Strings;
import app.core.ViewIds;
import app.orders.ui.AboutFragment;
import app.orders.ui.CashbackFragment;
import app.orders.ui.PlaceholderFragment;
import app.orders.ui.ServicePickerFragment;
import app.orders.ui.TextInfoFragment;
import app.taxi.ui.Navigator;
import app.ui.adapters.MenuAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CashbackInfoTest extends AppTestBase {

    /** The drawer's menu list. */
    private static ListView menu() {
        // The NavigationFragment's root view is the menu ListView itself.
        for (Fragment f : ((FragmentActivity) main.get()).getSupportFragmentManager().getFragments())
            if (f instanceof NavigationFragment) return (ListView) f.getView();
        throw new AssertionError("no menu");
    }

    /** The menu row whose title is the string, or -1. */
    private static int menuRow(int titleRes) {
        MenuAdapter adapter = (MenuAdapter) menu().getAdapter();
        // Rows with no item, the separators, are skipped.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItemAt(i) != null && adapter.getItemAt(i).titleRes == titleRes) return i;
        return -1;
    }

    /** Taps the menu entry with this title, as a user does in the drawer. */
    private static void tapMenu(int titleRes) {
        int row = menuRow(titleRes);
        assertTrue("menu has " + AppConfig.getInstance().getString(titleRes), row >= 0);
        // A null view and id 0 still fire the list's item listener for that position.
        menu().performItemClick(null, row, 0);
        idle(300);
    }

    private static String title() {
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(((AppCompatActivity) main.get()).getSupportActionBar().getTitle());
    }

    private static void registered(String phone) throws Exception {
        launch();
        register(phone);
        // Only one of the two cashback entries may be present; menuRow gives -1 for a missing one,
        // so the sum passes -2 once either exists, e.g. -1 + 5 = 4.
        waitFor("menu rebuilt", () -> menuRow(Strings.menuCashback) + menuRow(Strings.menuCashbackAlt) > -2);
    }

    @Test
    public void cashbackTotalShowsTheServersTotalAndDescription() throws Exception {
        registered("+79990090001");
        // Added after registration, so the server holds it by the time the screen asks for the
        // total.
        server.addCashback("+79990090001", "svc1", 150, "Подарок");
        tapMenu(Strings.menuCashback);
        // Checking the fragment type first keeps screenText off other screens; the total is shown
        // with the ruble sign.
        waitFor("cashback total", () -> top() instanceof CashbackFragment && screenText(top().getView()).contains("150 ₽"));
        assertTrue(screenText(top().getView()), screenText(top().getView()).contains("Кешбэк 5%"));
        assertEquals("Кешбэк", title());
    }

    @Test
    public void bonusFlagTitlesTheTotalAsBonusesWithoutCurrency() throws Exception {
        // Set before launch so the app reads the flag at start; the finally block turns it off
        // again for later tests.
        server.config.put("nameCashbackAsBonuses", "true");
        try {
            registered("+79990090002");
            server.addCashback("+79990090002", "svc1", 70, "Подарок");
            tapMenu(Strings.menuCashbackAlt);
            // With the flag the entry is menuCashbackAlt, and the total is a bare "70" label right
            // after the "Бонусы" title.
            waitFor("bonus total", () -> top() instanceof CashbackFragment && screenText(top().getView()).contains("Бонусы\n70\n"));
            assertEquals("Бонусы", title());
        } finally {
            server.config.put("nameCashbackAsBonuses", "false");
        }
    }

    @Test
    public void cashbackDescriptionIsTheServersHtml() throws Exception {
        registered("+79990090003");
        tapMenu(Strings.menuCashbackInfo);
        waitFor("cashback description", () -> top() instanceof TextInfoFragment && screenText(top().getView()).contains("Кешбэк 5% от стоимости"));
        // The description comes as HTML and must be rendered, so no tags show in the text.
        assertFalse(screenText(top().getView()).contains("<p>"));
        assertEquals("Условия кешбэка", title());
    }

    @Test
    public void tariffDescriptionOpensThroughTheServicePicker() throws Exception {
        registered("+79990090004");
        tapMenu(Strings.menuTariffDescription);
        waitFor("service picker", () -> top() instanceof ServicePickerFragment);
        ListView list = top().getView().findViewById(ViewIds.serviceList);
        // Waits until the adapter is set and lists exactly two services.
        waitFor("both services", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Building row 1's view directly gives the second service's name.
        assertEquals("Такси Два", screenText(list.getAdapter().getView(1, null, list)).trim());
        list.performItemClick(null, 1, 0);
        waitFor("tariffs of the second service", () -> top() instanceof TextInfoFragment && screenText(top().getView()).contains("Бизнес"));
        // "Комфорт" must be absent, so the text covers only the service tapped.
        assertFalse(screenText(top().getView()).contains("Комфорт"));
    }

    @Test
    public void balanceOfTheFirstServiceIsShownInTheMenu() throws Exception {
        registered("+79990090005");
        server.addCashback("+79990090005", "svc1", 42, "Подарок");
        // Restarting drops the app's static state, so the balance must be read afresh on the new
        // start.
        AppConfig.shutdown();
        launch();
        // The && short-circuits, so the row view is built only once menuRow no longer gives -1.
        waitFor("balance in the menu", () -> menuRow(Strings.menuCashbackInfo) >= 0
                && screenText(menu().getAdapter().getView(menuRow(Strings.menuCashbackInfo), null, menu())).contains("42 ₽"));
    }

    @Test
    public void aboutAndMyRoutesOpenWithTheirTexts() throws Exception {
        launch();
        tapMenu(Strings.menuAbout);
        assertTrue(top() instanceof AboutFragment);
        String about = screenText(top().getView());
        assertTrue(about, about.contains("Программа \"Такси\"") && about.contains("Служба поддержки")
                && about.contains("Заказ такси с телефона") && about.contains("Политика конфиденциальности"));
        assertEquals("О программе", title());
        Navigator.openMyRoutes();
        idle(300);
        assertTrue(top() instanceof PlaceholderFragment);
        assertEquals("Мои маршруты", title());
    }

    @Test
    public void unregisteredCashbackTotalAsksNothing() throws Exception {
        launch();
        waitFor("session", () -> AppConfig.orders.sessionId != 0);
        Navigator.openCashback();
        // A second and a half of idling with no phone: the screen keeps its loading text and no
        // toast appears.
        idle(1500);
        assertTrue(top() instanceof CashbackFragment);
        assertTrue(screenText(top().getView()).contains("Загрузка данных"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}

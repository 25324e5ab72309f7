/*
 * Drives the new-order address screens through the running app under Robolectric and checks the
 * order draft they fill. The helpers find the fragment shown in the main activity's container,
 * type into its inputs, click result rows once they appear, and move the osmdroid map centre so
 * the screen looks up the address there. Each test launches the app, walks the screens in the
 * order a user would, and reads the profile's order draft to see which pickup, stops and city were
 * kept. Some tests stop and relaunch the app to check what holds across a restart.
 */
package app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.osmdroid.views.MapView;

import app.core.AppConfig;
import app.core.Location;
import app.core.Order;
import app.core.ViewIds;
import app.orders.ui.AddressDetailFragment;
import app.orders.ui.AddressPickerFragment;
import app.orders.ui.CalcPriceFragment;
import app.orders.ui.OrderFragment;
import app.orders.ui.RouteSelectFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A new order's pickup and destination, by search and on the map, and the route in the order form. */
public class NewOrderAddressTest extends AppTestBase {

    /**
     * The fragment in the main activity's container is looked up afresh on each call, so a screen
     * that has just been replaced is seen at once.
     */
    static Fragment screen() {
        return ((FragmentActivity) main.get()).getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
    }

    /**
     * Waits until the container holds a fragment of the given class, then idles briefly so its
     * view is in place before the fragment is returned cast to that class.
     */
    static <T extends Fragment> T waitScreen(Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(screen()));
        idle(100);
        return type.cast(screen());
    }

    /**
     * Searches only the current screen's view. It throws if there is no screen or the screen has
     * no view yet, which is why callers wait for the screen first.
     */
    static View view(int id) {
        return screen().getView().findViewById(id);
    }

    /**
     * Setting the text runs the field's text watchers as typing would. The longer idle gives the
     * screen time to react to the change.
     */
    static void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        idle(500);
    }

    /** Waits for a row holding the text in the results list and clicks it. */
    static void pick(String text) {
        ListView list = (ListView) view(ViewIds.resultsList);
        // The wait also covers a list that has no adapter yet, since row then returns -1.
        waitFor("row " + text, () -> row(list, text) >= 0);
        // The position is searched again after the wait, because the condition's result is not
        // kept.
        int i = row(list, text);
        // The row view is built from the adapter and passed to performItemClick, which calls the
        // list's item click listener as a tap would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        idle(100);
    }

    /**
     * Returns the first adapter position whose rendered text contains the given text, or -1 when
     * there is no adapter or no row matches. Each row is built anew with no view to reuse, so rows
     * that are off screen are searched too.
     */
    static int row(ListView list, String text) {
        if (list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (screenText(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        return -1;
    }

    /** Moves the map centre as a drag does and waits for the address found there. */
    static void moveMap(double lat, double lon, String expect) {
        MapView map = (MapView) view(ViewIds.mapView);
        // setCenter moves the map without any touch event. The screen must treat the new centre
        // like the end of a drag and look up the address found there.
        map.getController().setCenter(new org.osmdroid.util.GeoPoint(lat, lon));
        // The whole screen's text is searched, so the expected address may show in any view of it.
        waitFor("address " + expect, () -> screenText(screen().getView()).contains(expect));
    }

    static Order draft() {
        // Read from the profile on each call, so the tests see whatever the screens last wrote to
        // the draft.
        return AppConfig.profile.getOrderDraft();
    }

    /** From a fresh start: the pickup by typing a city and a street. */
    static void pickupBySearch() throws Exception {
        launch();
        waitScreen(OrderFragment.class);
        type(ViewIds.cityInput, "Томск");
        pick("Томск");
        type(ViewIds.addressInput, "проспект Ленина 36");
        // The result row is matched in its listed form, with a comma between street and house, not
        // in the typed form.
        pick("проспект Ленина, 36");
    }

    @Test
    public void startOpensPickupSearchThenPastItOnceSaved() throws Exception {
        launch();
        waitScreen(OrderFragment.class);
        // No position is known: the first city of the stand-in's list is chosen, not the one nearest to (0, 0).
        waitFor("city", () -> ((EditText) view(ViewIds.cityInput)).getText().toString().equals("Томск"));
        // Pressing back on this first screen must make an appcompat AlertDialog the latest dialog
        // shown.
        main.get().onBackPressed();
        assertTrue(androidx.appcompat.app.AlertDialog.class.isInstance(org.robolectric.shadows.ShadowDialog.getLatestDialog()));
        stopApp();

        pickupBySearch();
        waitScreen(AddressPickerFragment.class);
        AppConfig.registration.setLastFromAddress(draft().fromAddress); // as sending the order does
        stopApp();
        // After the restart the saved pickup makes the app open straight at the destination
        // picker, with the pickup restored into the draft.
        launch();
        waitScreen(AddressPickerFragment.class);
        assertEquals("проспект Ленина, 36", draft().fromAddress.getPlaceAddress());
    }

    @Test
    public void emptySearchTextFindsNothingAndChangesNothing() throws Exception {
        launch();
        waitScreen(OrderFragment.class);
        type(ViewIds.cityInput, "Томск");
        pick("Томск");
        // The empty text is also submitted with the keyboard's done action, so even an explicit
        // submit must neither list results nor set a pickup.
        type(ViewIds.addressInput, "");
        idle(1000);
        ((EditText) view(ViewIds.addressInput)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        idle(500);
        ListView list = (ListView) view(ViewIds.resultsList);
        assertTrue(list.getAdapter() == null || list.getAdapter().getCount() == 0);
        assertNull(draft().fromAddress);
        assertTrue(screen() instanceof OrderFragment);
        // A street without a house number is not taken either: the number is asked for.
        type(ViewIds.addressInput, "проспект Ленина");
        pick("проспект Ленина");
        // Picking a street puts a new adapter holding its houses on the list, so waiting for a
        // different adapter object shows that the pick was handled.
        Object shown = list.getAdapter();
        waitFor("the street's houses", () -> list.getAdapter() != shown);
        ((EditText) view(ViewIds.addressInput)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        idle(100);
        // The toast is read through its view; the expected text ends with a newline, the way
        // screenText renders each text.
        assertEquals("Введите номер дома\n", screenText(org.robolectric.shadows.ShadowToast.getLatestToast().getView()));
        assertNull(draft().fromAddress);
        assertTrue(screen() instanceof OrderFragment);
    }

    @Test
    public void pickupOnMapFromSearchHeader() throws Exception {
        launch();
        waitScreen(OrderFragment.class);
        // Tapping the search header opens the map picker for the pickup.
        view(ViewIds.searchHeader).performClick();
        waitScreen(RouteSelectFragment.class);
        moveMap(56.4786, 84.9511, "проспект Ленина, 80");
        // Tapping the address title takes the address at the map centre as the pickup and moves on
        // to the destination picker.
        view(ViewIds.addressTitle).performClick();
        waitScreen(AddressPickerFragment.class);
        assertEquals("проспект Ленина, 80", draft().fromAddress.getPlaceAddress());
        // The pickup stands at the map centre, kept as "lat,lon".
        assertEquals(56.4786, draft().fromAddress.getPosition().latitude, 1e-4);
        assertEquals(84.9511, draft().fromAddress.getPosition().longitude, 1e-4);
    }

    @Test
    public void mapAddressOpensSearchNearCentreAndPickupCityIsRemembered() throws Exception {
        launch();
        waitScreen(OrderFragment.class);
        view(ViewIds.searchHeader).performClick();
        waitScreen(RouteSelectFragment.class);
        moveMap(56.6036, 84.8838, "улица Ленина, 38");
        // Tapping the address text rather than the title opens the text search, not a pickup, with
        // the map centre as its point of reference.
        view(ViewIds.addressText).performClick();
        waitScreen(OrderFragment.class);
        // The search opened at the map centre picks the city nearest to it.
        waitFor("Северск", () -> ((EditText) view(ViewIds.cityInput)).getText().toString().equals("Северск"));
        type(ViewIds.addressInput, "Ленина 120");
        pick("улица Ленина, 120");
        waitScreen(AddressPickerFragment.class);
        stopApp();
        // Without a saved pickup the next start begins in the city of the last one.
        launch();
        waitScreen(OrderFragment.class);
        waitFor("Северск", () -> ((EditText) view(ViewIds.cityInput)).getText().toString().equals("Северск"));
    }

    @Test
    public void destinationBySearchThenAddAndRemoveStopInForm() throws Exception {
        pickupBySearch();
        waitScreen(AddressPickerFragment.class);
        type(ViewIds.addressInput, "Киевская 26");
        pick("улица Киевская, 26");
        // Picking the first destination opens the order form. The destination sits at index 0 of
        // the draft's stop list.
        CalcPriceFragment form = waitScreen(CalcPriceFragment.class);
        assertEquals("улица Киевская, 26", draft().getAddress(0).getPlaceAddress());
        // The last row adds a stop: the picker for stop 1.
        form.getView().findViewById(ViewIds.addStopButton).performClick();
        waitScreen(AddressPickerFragment.class);
        type(ViewIds.addressInput, "Фрунзе 11");
        pick("проспект Фрунзе, 11");
        form = waitScreen(CalcPriceFragment.class);
        assertEquals(2, draft().addresses.size());
        // A stop's row opens the picker for that stop.
        ((ViewGroup) form.getView().findViewById(ViewIds.itemsContainer)).getChildAt(1).performClick();
        waitScreen(AddressPickerFragment.class);
        type(ViewIds.addressInput, "Красноармейская 101");
        pick("улица Красноармейская, 101");
        form = waitScreen(CalcPriceFragment.class);
        assertEquals("улица Красноармейская, 101", draft().getAddress(0).getPlaceAddress());
        assertEquals(2, draft().addresses.size());
        // Removing the first stop leaves the second.
        form.getView().findViewById(ViewIds.removeButton).performClick();
        idle(200);
        assertEquals(1, draft().addresses.size());
        assertEquals("проспект Фрунзе, 11", draft().getAddress(0).getPlaceAddress());
        // Four stops are the most: no row offers another.
        for (int i = 1; i < 4; i++) draft().setAddress(draft().getAddress(0), i);
        // openOrder builds the form again from the draft, so the added stops show as rows.
        app.taxi.ui.Navigator.openOrder(false);
        idle(100);
        form = waitScreen(CalcPriceFragment.class);
        ViewGroup rows = form.getView().findViewById(ViewIds.itemsContainer);
        int stops = 0;
        // Only stop rows hold an add button. Each of them must be hidden, and the count of 4
        // proves that every stop is listed.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View add = rows.getChildAt(i).findViewById(ViewIds.addStopButton);
            if (add == null) continue;
            stops++;
            assertEquals(View.GONE, add.getVisibility());
        }
        assertEquals(4, stops);
    }

    @Test
    public void pickupBySearchThenDestinationOnMapShowOnOrderForm() throws Exception {
        pickupBySearch();
        assertEquals("проспект Ленина, 36", draft().fromAddress.getPlaceAddress());
        assertEquals("Томск", draft().fromAddress.city.cityName);
        waitScreen(AddressPickerFragment.class);
        // From the destination picker the header opens the map on the detail screen, not on the
        // route selection.
        view(ViewIds.searchHeader).performClick();
        waitScreen(AddressDetailFragment.class);
        // Only the street name is waited for, but the form check below then needs the full address
        // with house 26 found at this centre.
        moveMap(56.4733, 84.9766, "Киевская");
        view(ViewIds.addressTitle).performClick();
        CalcPriceFragment form = waitScreen(CalcPriceFragment.class);
        String text = screenText(form.getView());
        assertTrue(text, text.contains("проспект Ленина, 36") && text.contains("улица Киевская, 26"));
    }

    @Test
    public void newTileSourceFromSessionRecreatesMap() throws Exception {
        launch();
        waitScreen(OrderFragment.class);
        view(ViewIds.searchHeader).performClick();
        waitScreen(RouteSelectFragment.class);
        // While the server's mapTileSrc is OSM, which the finally block puts back, the map uses
        // the tile source named Mapnik.
        assertEquals("Mapnik", tileSource());
        server.config.put("mapTileSrc", "https://tiles.example/");
        try {
            // Restarting the server makes the app start a new session. Its reply carries the new
            // tile URL, and the screen must then rebuild the map with the source named MyMap.
            server.stop();
            server.start();
            waitFor("recreated map", () -> screen() instanceof RouteSelectFragment && screen().getView() != null && "MyMap".equals(tileSource()));
            assertEquals("https://tiles.example/", AppConfig.registration.getMapTileSrc());
        } finally {
            // The setting is put back even when an assert fails, so later tests in the run see the
            // usual tile source.
            server.config.put("mapTileSrc", "OSM");
        }
    }

    /**
     * Reads the name of the source the map's tile provider uses now, so a map rebuilt with a new
     * source is detected.
     */
    static String tileSource() {
        return ((MapView) view(ViewIds.mapView)).getTileProvider().getTileSource().name();
    }
}

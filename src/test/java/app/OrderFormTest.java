/*
 * Checks the order form: the prices after tariff, service, comment and time changes, the entrance,
 * paying with bonuses, and what reaches the test server when an order is sent. Helpers register a
 * device, write the pickup and the first stop straight into the draft, open the form through
 * Navigator, and wait until prices arrive. repriced waits for the draft's tariff catalog object to
 * be replaced, which marks a new price reply. send clicks the form's button and waits for the
 * server's last order id to change before it reads that order back. The time tests move the number
 * pickers through a private method, so that change listeners run as they would for a user's
 * finger.
 */
package app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import java.lang.reflect.Method;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.core.AppConfig;
import app.core.City;
import app.core.Location;
import app.core.Order;
import app.core.TariffCatalog;
import app.core.ViewIds;
import app.orders.ui.CommentFragment;
import app.orders.ui.AutoTimeFragment;
import app.orders.ui.CalcPriceFragment;
import app.orders.ui.EntranceFragment;
import app.orders.ui.OrderDetailFragment;
import app.orders.ui.OrderFragment;
import app.orders.ui.TariffListFragment;
import app.server.PriceListResponse;
import app.server.ServerResponse;
import app.taxi.ui.Navigator;
import app.util.XmlUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The order form — services and comment, entrance, tariff, time, price, bonuses and sending. */
public class OrderFormTest extends AppTestBase {
    /**
     * The region code set with each pickup, and the city name of every location that house builds.
     */
    static final String TOMSK = "Россия, Томская область, Томск";

    /**
     * Waits on top() rather than on the container, then idles so the view is in place before the
     * fragment is returned.
     */
    static <T extends Fragment> T waitScreen(Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(top()));
        idle(100);
        return type.cast(top());
    }

    static Order draft() {
        return AppConfig.profile.getOrderDraft();
    }

    /**
     * Builds an address in the city with its position as a "lat,lon" string. A null position
     * leaves the place without coordinates, as unpricedPickupBlocksSending needs.
     */
    static Location house(String street, String house, String position) {
        Location l = new Location();
        l.position = position;
        l.city = new City(TOMSK);
        l.streetName = street;
        l.house = house;
        return l;
    }

    /** Registers a new device and sets the route the way the address screens do; the form opens and prices it. */
    static CalcPriceFragment openForm(String phone) throws Exception {
        launch();
        register(phone);
        return route();
    }

    /**
     * The pickup and stop 0 go straight into the draft, and openOrder shows the form. The wait
     * ends only once the draft holds tariffs from a price reply.
     */
    static CalcPriceFragment route() {
        pickup(house("проспект Ленина", "4", "56.4560,84.9504"));
        draft().setAddress(house("проспект Фрунзе", "103", "56.4810,84.9990"), 0);
        Navigator.openOrder(false);
        CalcPriceFragment form = waitScreen(CalcPriceFragment.class);
        waitFor("prices", () -> draft().hasTariffs());
        idle(100);
        return form;
    }

    static void pickup(Location from) {
        draft().fromAddress = from;
        // The region code is set together with the pickup, so the form prices the order in that
        // region.
        AppConfig.profile.setRegionCode(TOMSK);
    }

    /** Price of the chosen svc1 tariff, checked to show on the form. */
    static long svc1Price(Fragment form) {
        // The first active tariff of group svc1 is used. Its base cost, formatted as the profile
        // formats prices, must appear in the form, and on failure the form's text is the assert
        // message.
        for (TariffCatalog.Tariff t : draft().getActiveTariffs())
            if (t.group.equals("svc1")) {
                String shown = AppConfig.profile.formatPrice(t.baseCost);
                assertTrue(screenText(form.getView()), screenText(form.getView()).contains(shown));
                return t.baseCost;
            }
        // Reached only when no active tariff belongs to svc1.
        throw new AssertionError("no svc1 tariff");
    }

    /** Row i of the form's list; rows are pickup, stops, fare, time, payment, bonus, tariffs. */
    static View row(Fragment form, int i) {
        return ((ViewGroup) form.getView().findViewById(ViewIds.itemsContainer)).getChildAt(i);
    }

    static void repriced(TariffCatalog before) {
        // Each price reply puts a new tariffGroups object in the draft, so a reference comparison
        // with the object read before the change tells a new reply from the old one.
        waitFor("new price", () -> draft().tariffGroups != null && draft().tariffGroups != before);
        idle(100);
    }

    /** A user turning the picker: value set with the change notified. */
    static void turn(NumberPicker picker, int value) throws Exception {
        // setValueInternal is private in NumberPicker. Calling it with true notifies the value
        // change listener, which a plain setValue call does not do.
        Method m = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        m.setAccessible(true);
        m.invoke(picker, value, true);
    }

    static server.Order send(Fragment form) {
        // The last order id is read before the click, so the wait can see a new order arrive. The
        // order returned is the server's own record of it.
        int last = server.lastOrderId();
        form.getView().findViewById(ViewIds.calcButton).performClick();
        waitFor("order received", () -> server.lastOrderId() != last);
        return server.order(server.lastOrderId());
    }

    @Test
    public void tariffServiceCommentAndTimeArePricedAndSent() throws Exception {
        CalcPriceFragment form = openForm("+79005550101");
        long econom = svc1Price(form);

        // tariff from the full list
        ViewGroup rows = form.getView().findViewById(ViewIds.itemsContainer);
        // The tariff row is the one holding a tariff info view; clicking it opens the full tariff
        // list.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).findViewById(ViewIds.tariffInfo) != null) {
                rows.getChildAt(i).performClick();
                break;
            }
        TariffListFragment list = waitScreen(TariffListFragment.class);
        ListView tariffs = list.getView().findViewById(ViewIds.tariffList);
        // svc1.comfort is ticked through the check view of its row, which is built from the
        // adapter.
        for (int i = 0; i < tariffs.getAdapter().getCount(); i++)
            if (((TariffCatalog.Tariff) tariffs.getAdapter().getItem(i)).id.equals("svc1.comfort"))
                tariffs.getAdapter().getView(i, null, tariffs).findViewById(ViewIds.tariffCheck).performClick();
        TariffCatalog before = draft().tariffGroups;
        list.getView().findViewById(ViewIds.confirmButton).performClick();
        form = waitScreen(CalcPriceFragment.class);
        repriced(before);
        long comfort = svc1Price(form);
        // The comfort price must be above the econom price read when the form first opened.
        assertTrue(comfort > econom);

        // a service and a comment
        row(form, 2).performClick();
        CommentFragment extras = waitScreen(CommentFragment.class);
        rows = extras.getView().findViewById(ViewIds.itemsContainer);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (screenText(rows.getChildAt(i)).startsWith("Детское кресло")) rows.getChildAt(i).performClick();
        ((EditText) extras.getView().findViewById(ViewIds.commentInput)).setText("у второго подъезда");
        before = draft().tariffGroups;
        extras.getView().findViewById(ViewIds.confirmButton).performClick();
        form = waitScreen(CalcPriceFragment.class);
        repriced(before);
        // Amounts are in kopecks, as amountsKeepTheirKopecks shows, so the service adds 10000,
        // that is 100.00, to the comfort price.
        assertEquals(comfort + 10000, svc1Price(form));
        assertTrue(screenText(form.getView()).contains("Детское кресло"));

        // a time two hours ahead
        row(form, 3).performClick();
        AutoTimeFragment time = waitScreen(AutoTimeFragment.class);
        waitFor("time zone", () -> draft().getTimeZoneId() != null);
        idle(100);
        // want is two hours from now, in epoch milliseconds.
        long now = System.currentTimeMillis(), want = now + 2 * 3600000L;
        // The instant is shifted by the draft's time zone offset at that moment and read in the
        // device zone, which gives the date, hour and minute the pickers are set to.
        LocalDateTime wall = Instant.ofEpochMilli(want - draft().getTimeZoneOffset(want)).atZone(ZoneId.systemDefault()).toLocalDateTime();
        // The first time the picker offers is 18 minutes from now, shifted the same way. The day
        // picker's value is the number of days from that date to the wanted date.
        LocalDateTime first = Instant.ofEpochMilli(now + 18 * 60000L - draft().getTimeZoneOffset(now)).atZone(ZoneId.systemDefault()).toLocalDateTime();
        View v = time.getView();
        turn(v.findViewById(ViewIds.dayPicker), (int) ChronoUnit.DAYS.between(first.toLocalDate(), wall.toLocalDate()));
        turn(v.findViewById(ViewIds.hourPicker), wall.getHour());
        // The minute picker steps by five, so minute 47 gives value 9, which stands for minute 45.
        turn(v.findViewById(ViewIds.minutePicker), wall.getMinute() / 5);
        before = draft().tariffGroups;
        v.findViewById(ViewIds.applyTimeButton).performClick();
        form = waitScreen(CalcPriceFragment.class);
        repriced(before);
        // Rounding down to five minutes keeps the chosen time within five minutes of want.
        assertTrue(Math.abs(draft().time - want) < 5 * 60000L);
        assertTrue(screenText(form.getView()).contains(draft().getTimeText()));

        server.Order o = send(form);
        assertTrue(o.tariffIds().contains("svc1.comfort"));
        assertEquals(1, (int) o.extras.get("Детское кресло"));
        assertEquals("у второго подъезда", o.comment);
        assertTrue(Math.abs(o.reqAutoTime - want) < 5 * 60000L);
        // Route element 1 is the stop, after the pickup at element 0.
        assertEquals("проспект Фрунзе", o.route.get(1).get("streetName"));
        // The map's search pulse animates without end; frames then come only as the clock reaches them.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // After sending, the app moves on to the order's detail screen.
        waitScreen(OrderDetailFragment.class);
    }

    /** A day picked after the device's clocks go back still gives that day. */
    @Test
    public void pickedDayHoldsAcrossTheDeviceClockChange() throws Exception {
        TimeZone device = TimeZone.getDefault();
        // The test zone's summer time begins 60 days ago and ends two days from today in UTC, so a
        // day picked three days ahead falls after the clocks go back.
        LocalDate change = LocalDate.now(ZoneOffset.UTC).plusDays(2), summer = change.minusDays(60);
        // SimpleTimeZone takes 0-based months, hence the minus one. A day of week of 0 makes each
        // rule fall on that exact day of the month, at 7200000 ms past midnight, that is 02:00,
        // over a raw offset of three hours.
        TimeZone.setDefault(new SimpleTimeZone(3 * 3600000, "DST", summer.getMonthValue() - 1, summer.getDayOfMonth(), 0, 7200000,
                change.getMonthValue() - 1, change.getDayOfMonth(), 0, 7200000));
        try {
            CalcPriceFragment form = openForm("+79005550106");
            row(form, 3).performClick();
            View v = waitScreen(AutoTimeFragment.class).getView();
            waitFor("time zone", () -> draft().getTimeZoneId() != null);
            idle(100);
            // Value 3 is three days after the first day offered, and hour 12 is noon.
            turn(v.findViewById(ViewIds.dayPicker), 3);
            turn(v.findViewById(ViewIds.hourPicker), 12);
            v.findViewById(ViewIds.applyTimeButton).performClick();
            waitScreen(CalcPriceFragment.class);
            // The pickup city's offset, held in milliseconds, becomes seconds for a ZoneOffset, so
            // the chosen time is read as city wall time.
            ZoneOffset city = ZoneOffset.ofTotalSeconds((int) (draft().fromAddress.city.getTimeZoneOffset() / 1000));
            LocalDateTime picked = Instant.ofEpochMilli(draft().time).atOffset(city).toLocalDateTime();
            // The expected date counts three days on from the date that is 18 minutes ahead in the
            // city, the first time the picker offers.
            assertEquals(Instant.ofEpochMilli(System.currentTimeMillis() + 18 * 60000L).atOffset(city).toLocalDate().plusDays(3), picked.toLocalDate());
            assertEquals(12, picked.getHour());
        } finally {
            // The device zone is put back even on failure, so later tests do not run in the test
            // zone.
            TimeZone.setDefault(device);
        }
    }

    /** Kopecks below ten keep their leading zero. */
    @Test
    public void amountsKeepTheirKopecks() {
        // 105 kopecks print as 1.05 followed by the ruble sign, and 307 print as 3.07 with no
        // sign.
        assertEquals("1.05 ₽", AppConfig.profile.formatPrice(105));
        assertEquals("3.07", AppConfig.profile.formatAmount(307));
    }

    /** A tariff may carry its cost as a nested element of the tariff's own name. */
    @Test
    public void priceListWithCostElementsIsRead() throws Exception {
        // The inner price element has the same name as the tariff's element that holds it. The
        // parser must read its text as the cost, 25000, and still find only one tariff.
        String reply = "<response command=\"getPrice\" status=\"OK\" sessionId=\"1\"><prices><taxiService>"
                + "<taxiServiceName>Такси Один</taxiServiceName><taxiServiceId>svc1</taxiServiceId>"
                + "<price><tariffId>svc1.econom</tariffId><tariffName>Эконом</tariffName><price>25000</price></price>"
                + "</taxiService></prices></response>";
        // The parsed reply is turned into a response object by ServerResponse.create and cast to
        // the price list type that this getPrice reply must give.
        PriceListResponse prices = (PriceListResponse) ServerResponse.create(XmlUtils.parse(reply), null);
        assertEquals(1, prices.priceList.tariffsByService.get("svc1").size());
        assertEquals(25000, prices.priceList.tariffsByService.get("svc1").get(0).baseCost);
    }

    @Test
    public void entranceIsEditedAndSent() throws Exception {
        openForm("+79005550102");
        // The entrance screen is opened through Navigator directly, not through a row of the form.
        Navigator.openEntrance();
        EntranceFragment entrance = waitScreen(EntranceFragment.class);
        ((EditText) entrance.getView().findViewById(ViewIds.entranceInput)).setText("3");
        entrance.getView().findViewById(ViewIds.confirmButton).performClick();
        CalcPriceFragment form = waitScreen(CalcPriceFragment.class);
        assertTrue(screenText(form.getView()).contains("3 подъезд"));
        // The entrance travels with the pickup, route element 0.
        assertEquals("3", send(form).route.get(0).get("entrance"));
    }

    @Test
    public void bonusCheckboxDecidesPayingWithCashback() throws Exception {
        String phone = "+79005550103";
        launch();
        register(phone);
        // Cashback of 50 for svc1 is added before the route is priced, so the first price reply
        // already carries the bonus.
        server.addCashback(phone, "svc1", 50, "тест");
        CalcPriceFragment form = route();
        TariffCatalog.Tariff t = draft().getActiveTariffs().get(0);
        assertEquals(32, t.level);
        // full is the price before the bonus discount and paid is the price after it. Until the
        // checkbox is ticked the draft is not valid and the form shows full.
        String full = AppConfig.profile.formatPrice(t.baseCost + t.discount), paid = AppConfig.profile.formatPrice(t.baseCost);
        assertFalse(draft().valid);
        assertTrue(screenText(form.getView().findViewById(ViewIds.tariffInfo)).contains(full));
        form.getView().findViewById(ViewIds.checkBox).performClick();
        idle(100);
        assertTrue(draft().valid);
        assertTrue(screenText(form.getView().findViewById(ViewIds.tariffInfo)).contains(paid));
        // The sent order must ask to pay with cashback.
        assertTrue(send(form).payUsingCashback);
    }

    @Test
    public void incompleteRouteSendsBackToPickup() throws Exception {
        launch();
        register("+79005550104");
        pickup(house("проспект Ленина", "4", "56.4560,84.9504"));
        Fragment before = top();
        // With a pickup but no stop, opening the order leads back to the pickup screen. top() !=
        // before shows that a new screen was put up.
        Navigator.openOrder(false);
        waitFor("pickup screen again", () -> top() != before && top() instanceof OrderFragment);
    }

    @Test
    public void unpricedPickupBlocksSending() throws Exception {
        launch();
        register("+79005550105");
        // A null position leaves the pickup with no coordinates, so the price reply fails with the
        // pickup error that is waited for below.
        pickup(house("улица Несуществующая", "1", null));
        draft().fromAddress.entrance = "1";
        draft().setAddress(house("проспект Фрунзе", "103", "56.4810,84.9990"), 0);
        Navigator.openOrder(false);
        CalcPriceFragment form = waitScreen(CalcPriceFragment.class);
        waitFor("price error", () -> screenText(form.getView()).contains("Не удалось определить адрес подачи"));
        int last = server.lastOrderId();
        // The click must not reach the server: the last order id stays the same, and the draft
        // keeps its pickup.
        form.getView().findViewById(ViewIds.calcButton).performClick();
        idle(1000);
        assertEquals(last, server.lastOrderId());
        assertNotEquals(null, draft().fromAddress);
    }
}

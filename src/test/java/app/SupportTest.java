/*
 * Tests support tickets from end to end: creating a ticket from the drawer's Support entry,
 * listing and reopening it, chatting, and how server replies turn into alerts, a notification, a
 * menu count and list badges. The helpers walk the view tree and the drawer and list adapters,
 * read screens as text through screenText and tap rows; dialogs are reached through ShadowDialog's
 * latest dialog. Each chat test registers its own phone number. Two further tests check that
 * Support stays in the menu across a start without the server, and that ticket XML without
 * messages is parsed.
 */
package app;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.AppConfig;
import app.core.ViewIds;
import app.orders.ui.SupportTicketFragment;
import app.orders.ui.SupportTicketsFragment;
import app.server.ServerResponse;
import app.server.SupportTicketsResponse;
import app.server.TicketResponse;
import app.taxi.ui.Navigator;
import app.ui.adapters.MenuAdapter;
import app.util.XmlUtils;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SupportTest extends AppTestBase {

    /** Registered, from the tickets list: a new ticket with the text to the first service; its chat is shown. */
    private static void newTicket(String phone, String text) throws Exception {
        launch();
        register(phone);
        menu("Поддержка", true);
        idle(300);
        // Opens the dialog that lists the services to write to.
        top().getView().findViewById(ViewIds.newTicketButton).performClick();
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle(100);
        AlertDialog write = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text box is the first EditText found by type in the dialog's view tree.
        find(write.getWindow().getDecorView(), EditText.class, null).setText(text);
        write.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The chat shows the text only after the server has accepted the ticket, so this waits for
        // the whole round trip.
        waitFor("the new ticket's chat", () -> top() instanceof SupportTicketFragment && screenText(top().getView()).contains(text));
    }

    /** The first view of the type (a list only with an adapter of the given class). */
    private static <T extends View> T find(View view, Class<T> type, Class<?> adapter) {
        // The ListView cast runs only when an adapter class is given, so a non-null adapter must
        // come with a ListView type. The search is depth first, and the first match in child order
        // wins.
        if (type.isInstance(view) && (adapter == null || adapter.isInstance(((ListView) view).getAdapter()))) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, adapter);
                if (found != null) return found;
            }
        return null;
    }

    /** The rows of the tickets list as the adapter draws them. */
    private static String rows() {
        ListView list = top().getView().findViewById(ViewIds.ticketList);
        StringBuilder out = new StringBuilder();
        // Every row is built fresh with getView(i, null, list), with no recycled view, and each is
        // followed by '|', so two rows give "A|B|".
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(screenText(list.getAdapter().getView(i, null, list))).append('|');
        return out.toString();
    }

    private static void sendInChat(String text) {
        View root = top().getView();
        ((EditText) root.findViewById(ViewIds.messageInput)).setText(text);
        root.findViewById(ViewIds.sendButton).performClick();
    }

    /** The drawer menu's row that starts with the title, as drawn, tapped when asked. */
    private static String menu(String title, boolean tap) {
        ListView list = find(main.get().getWindow().getDecorView(), ListView.class, MenuAdapter.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Null rows are skipped, and startsWith needs the title to be the row's leading text.
            if (row == null || !screenText(row).startsWith(title)) continue;
            if (tap) list.performItemClick(row, i, 0);
            return screenText(row);
        }
        return null;
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog was shown or the latest one is closed, so tests
        // can compare against "".
        return dialog != null && dialog.isShowing() ? screenText(dialog.getWindow().getDecorView()) : "";
    }

    @Test
    public void newTicketIsListedAndOpensFromTheList() throws Exception {
        newTicket("+79990010001", "Забыл зонт в машине");
        // Going back from the chat is expected to land on the tickets list.
        main.get().onBackPressed();
        waitFor("the ticket in the list", () -> top() instanceof SupportTicketsFragment && rows().contains("Сообщений: 1"));
        // date, and the service's name, since the stand-in has several
        assertTrue(rows(), rows().contains(Calendar.getInstance().get(Calendar.YEAR) + " \nТакси Один\n"));
        ((ListView) top().getView().findViewById(ViewIds.ticketList)).performItemClick(null, 0, 0);
        waitFor("the chat", () -> top() instanceof SupportTicketFragment && screenText(top().getView()).contains("Забыл зонт в машине"));
    }

    /** The services' support flag is kept on the device, so a start without the server still offers Support. */
    @Test
    public void supportStaysInTheMenuWhileTheServerIsAway() throws Exception {
        launch();
        register("+79990010005");
        assertTrue(menu("Поддержка", false) != null);
        // Destroying the activity and shutting AppConfig down means the next launch starts from
        // scratch and must take the Support flag from the device.
        main.pause().stop().destroy();
        AppConfig.shutdown();
        server.stop();
        try {
            launch();
            assertTrue(menu("Поддержка", false) != null);
        } finally {
            server.start();
        }
    }

    /** A ticket the server sends without its messages element is kept, with no messages. */
    @Test
    public void ticketWithoutMessagesIsRead() throws Exception {
        String ticket = "<ticket><id>7</id><taxiServiceId>svc1</taxiServiceId><state>0</state><createTime>1</createTime><updateTime>2</updateTime></ticket>";
        // ServerResponse.create picks the response subclass from the command attribute, which is
        // why the casts match the command names.
        SupportTicketsResponse list = (SupportTicketsResponse) ServerResponse.create(XmlUtils.parse(
                "<response command=\"getSupportTickets\" status=\"OK\" sessionId=\"1\"><tickets>" + ticket + "</tickets></response>"), null);
        // The ticket's id element ends up in orderNumber.
        assertEquals(7, list.tickets.get(0).orderNumber);
        assertTrue(list.tickets.get(0).entries.isEmpty());
        TicketResponse one = (TicketResponse) ServerResponse.create(XmlUtils.parse(
                "<response command=\"getSupportTicketById\" status=\"OK\" sessionId=\"1\">" + ticket + "</response>"), null);
        assertEquals(7, one.ticket.orderNumber);
    }

    @Test
    public void chatSendsMessagesAndMarksTheShownReplyRead() throws Exception {
        newTicket("+79990010002", "Где мой водитель?");
        sendInChat("Жду уже 20 минут");
        waitFor("the second message", () -> screenText(top().getView()).contains("Жду уже 20 минут"));
        // the stand-in refuses an empty message; the app shows its error and the chat stays as it was
        sendInChat("");
        waitFor("the error", () -> screenText(ShadowToast.getLatestToast().getView()).contains("Пустое сообщение"));
        // The reply is addressed by the ticket number the app stored in its profile.
        server.replyToTicket("svc1", AppConfig.profile.getSupportTickets().get(0).orderNumber, "Водитель уже едет");
        waitFor("the reply in the chat", () -> screenText(top().getView()).contains("Водитель уже едет"));
        // An empty newMessageKeys means every new message has been reported as read.
        waitFor("the reply read on the server", () -> AppConfig.profile.newMessageKeys.isEmpty());
        // Three entries: the first message, the second one and the reply; the refused empty
        // message is not kept.
        assertEquals(3, AppConfig.profile.getSupportTickets().get(0).entries.size());
        // no alert while a support screen is open
        assertEquals("", dialogText());
    }

    @Test
    public void oneReplyRaisesTheAlertThatOpensItsTicket() throws Exception {
        newTicket("+79990010003", "Верните деньги");
        int ticket = AppConfig.profile.getSupportTickets().get(0).orderNumber;
        // Leaving the support screens for the order screen allows the alert to be shown.
        Navigator.openOrder(true);
        idle(300);
        server.replyToTicket("svc1", ticket, "Деньги вернём завтра");
        waitFor("the alert", () -> dialogText().contains("Деньги вернём завтра"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification has id 14, and its text is read from the standard android.text extra.
        assertEquals("В поддержке 1 новое сообщение", shadowOf(nm).getNotification(14).extras.getString("android.text"));
        // The menu row shows the unread count as its own line, so "\n1\n" marks one new message.
        assertTrue(menu("Поддержка", false), menu("Поддержка", false).contains("\n1\n"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the reply in the chat", () -> top() instanceof SupportTicketFragment && screenText(top().getView()).contains("Деньги вернём завтра"));
        waitFor("the reply read on the server", () -> AppConfig.profile.newMessageKeys.isEmpty());
        assertFalse(menu("Поддержка", false).contains("\n1\n"));
    }

    @Test
    public void severalRepliesOfferTheListWithItsBadge() throws Exception {
        newTicket("+79990010004", "Вопрос по тарифу");
        int ticket = AppConfig.profile.getSupportTickets().get(0).orderNumber;
        Navigator.openOrder(true);
        idle(300);
        server.replyToTicket("svc1", ticket, "Первый ответ");
        server.replyToTicket("svc1", ticket, "Второй ответ");
        // With two new messages the alert shows the count instead of the reply text.
        waitFor("the alert for two", () -> dialogText().contains("В поддержке 2 новых сообщения"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // "Сообщений: 3\n2\n|" is a row with three messages whose last line is an unread badge of
        // 2.
        waitFor("the badge", () -> top() instanceof SupportTicketsFragment && rows().contains("Сообщений: 3\n2\n|"));
        ((ListView) top().getView().findViewById(ViewIds.ticketList)).performItemClick(null, 0, 0);
        waitFor("the replies in the chat", () -> top() instanceof SupportTicketFragment && screenText(top().getView()).contains("Второй ответ"));
        waitFor("the replies read on the server", () -> AppConfig.profile.newMessageKeys.isEmpty());
        menu("Поддержка", true);
        // The list opened again from the menu ends the row right after the count, so the badge is
        // gone.
        waitFor("no badge", () -> top() instanceof SupportTicketsFragment && rows().contains("Сообщений: 3\n|"));
    }
}

/*
 * Shows the messages of one support ticket and sends new ones. The ticket is looked up in the
 * profile by service id and ticket id. The list is rebuilt from the profile on every resume and
 * whenever progress state 11 arrives. Sending, the first resume and state 15 all ask the server
 * for tickets newer than the profile's latest ticket time. Each redraw also reports incoming
 * unread messages as read, once each.
 */
package app.orders.ui;

import app.core.AppConfig;
import app.core.SupportMessage;
import app.core.LayoutIds;
import app.core.SupportTicket;
import app.core.Strings;
import app.core.ViewIds;
import app.ui.adapters.BubbleListAdapter;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

// Chat of one support ticket.
public class SupportTicketFragment extends BaseFragment {
    String taxiServiceId;
    int ticketId;
    /**
     * A one-shot flag: it is cleared on the first resume, so later resumes only redraw and do not
     * fetch.
     */
    boolean updateOnStart;

    ListView messageList;
    EditText messageInput;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Navigator stores all three with putSerializable.
        Bundle args = getArguments();
        taxiServiceId = (String) args.getSerializable("taxiServiceId");
        // Both casts unbox, so a missing ticketId or updateOnStart argument throws
        // NullPointerException here.
        ticketId = (Integer) args.getSerializable("ticketId");
        updateOnStart = (Boolean) args.getSerializable("updateOnStart");
    }

    @Override
    protected FragmentConfig createConfig() {
        FragmentConfig config = new FragmentConfig();
        config.layoutId = LayoutIds.supportTicket;
        config.titleId = Strings.menuSupportTickets;
        return config;
    }

    @Override
    protected void bindViews(View root) {
        super.bindViews(root);
        messageList = root.findViewById(ViewIds.messageList);
        messageInput = root.findViewById(ViewIds.messageInput);
        root.findViewById(ViewIds.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends whatever is in the input, even empty text. The field is cleared straight
                // away, and a fetch of newer tickets follows.
                AppConfig.orders.sendSupportMessage(taxiServiceId, ticketId, messageInput.getText().toString());
                messageInput.setText("");
                AppConfig.orders.getSupportTickets(AppConfig.profile.getLatestTicketTime());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        showMessages();
        if (updateOnStart) {
            // Cleared before the request is sent, so a fragment resumed again does not fetch a
            // second time.
            updateOnStart = false;
            AppConfig.orders.getSupportTickets(AppConfig.profile.getLatestTicketTime());
        }
    }

    /** A new adapter each time, because BubbleListAdapter sizes its rows in the constructor. */
    void showMessages() {
        SupportTicket ticket = AppConfig.profile.findTicket(taxiServiceId, ticketId);
        // While the profile has no such ticket the screen stays empty; a later state 11 tries
        // again.
        if (ticket == null) return;
        messageList.setAdapter(new BubbleListAdapter(getActivity(), ticket.entries));
        // Selects the last entry so the newest message is in view.
        messageList.setSelection(ticket.entries.size() - 1);
        // The shown incoming messages that are still unread are marked read.
        for (SupportMessage entry : ticket.entries) {
            // Setting archived right after the call stops the same message from being reported
            // again on the next redraw.
            if (entry.status == 2 && !entry.archived) {
                AppConfig.orders.markSupportMessageRead(taxiServiceId, ticketId, entry.index);
                entry.archived = true;
            }
        }
    }

    @Override
    public void onProgress(int state) {
        super.onProgress(state);
        // 11: tickets merged; 15: new support messages arrived, which this screen shows itself.
        if (state == 11) showMessages();
        else if (state == 15) AppConfig.orders.getSupportTickets(AppConfig.profile.getLatestTicketTime());
    }
}

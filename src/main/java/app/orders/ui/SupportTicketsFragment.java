/*
 * Lists the support tickets held in the profile. Each resume shows the cached list and then
 * fetches tickets newer than the latest ticket time. Progress state 11 rebuilds the list. A new
 * ticket starts in chooseService, which picks a service directly when there is only one and
 * through a dialog otherwise. writeTicket then asks for the text, sends createSupportTicket and
 * remembers the service in newTicketServiceId. When the "supportTicket" reply arrives, onSuccess
 * opens the new ticket's chat with updateOnStart set and clears the field.
 */
package app.orders.ui;

import app.core.AppConfig;
import app.core.LayoutIds;
import app.core.SupportTicket;
import app.core.Strings;
import app.core.TaxiInfo;
import app.core.ViewIds;
import app.server.ServerResponse;
import app.server.SupportTicketResponse;
import app.taxi.ui.Navigator;
import app.ui.adapters.ThreadListAdapter;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

// Screen listing the support tickets; a new ticket is written to one of the services.
public class SupportTicketsFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    ListView ticketList;
    /**
     * Replaced on every showTickets; onItemClick reads positions from it, so it always matches the
     * rows on screen.
     */
    ThreadListAdapter adapter;
    /** Service of the ticket being created, to open it when the server returns its id. */
    String newTicketServiceId;

    @Override
    protected FragmentConfig createConfig() {
        FragmentConfig config = new FragmentConfig();
        config.layoutId = LayoutIds.supportTickets;
        config.titleId = Strings.menuSupportTickets;
        return config;
    }

    @Override
    protected void bindViews(View root) {
        super.bindViews(root);
        ticketList = root.findViewById(ViewIds.ticketList);
        ticketList.setOnItemClickListener(this);
        root.findViewById(ViewIds.newTicketButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseService();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cached tickets appear at once; the fetch only adds to them later, through state 11.
        showTickets();
        AppConfig.orders.getSupportTickets(AppConfig.profile.getLatestTicketTime());
    }

    void showTickets() {
        // A fresh adapter over the profile's current list each time, rather than updating the old
        // one.
        adapter = new ThreadListAdapter(getActivity(), AppConfig.profile.getSupportTickets());
        ticketList.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SupportTicket ticket = adapter.getThreadAt(position);
        // A position with no ticket is ignored.
        if (ticket == null) return;
        Navigator.openSupportTicket(ticket.title, ticket.orderNumber, false);
    }

    void chooseService() {
        final List<TaxiInfo> services = AppConfig.profile.getSupportTicketServices();
        // With no services the new-ticket button does nothing.
        if (services.size() == 0) return;
        // With exactly one service the choice dialog is skipped.
        if (services.size() == 1) {
            writeTicket(services.get(0).serviceId);
            return;
        }
        // names keeps the order of services, so the dialog's index which maps straight back to
        // services.get(which).
        String[] names = new String[services.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = services.get(i).serviceName;
        new AlertDialog.Builder(getActivity())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        writeTicket(services.get(which).serviceId);
                    }
                })
                .show();
    }

    void writeTicket(final String serviceId) {
        final EditText input = new EditText(getActivity());
        new AlertDialog.Builder(getActivity())
                .setTitle("Новое обращение")
                .setView(input)
                .setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored before the request goes out, so the reply cannot arrive before
                        // onSuccess can match it.
                        newTicketServiceId = serviceId;
                        AppConfig.orders.createSupportTicket(serviceId, input.getText().toString());
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    @Override
    public void onSuccess(ServerResponse response) {
        super.onSuccess(response);
        // Both checks are needed: replies to other commands are ignored, and so is a
        // "supportTicket" reply when this screen has no ticket creation pending.
        if ("supportTicket".equals(response.getCommand()) && newTicketServiceId != null) {
            Navigator.openSupportTicket(newTicketServiceId, ((SupportTicketResponse) response).ticketId, true);
            // Cleared after the first match, so a second reply does not open a second chat.
            newTicketServiceId = null;
        }
    }

    @Override
    public void onProgress(int state) {
        super.onProgress(state);
        // 11: tickets merged; 15: new support messages arrived, which this screen shows itself.
        if (state == 11) showTickets();
        else if (state == 15) AppConfig.orders.getSupportTickets(AppConfig.profile.getLatestTicketTime());
    }
}

/*
 * Parses a getSupportTickets reply into SupportTicket objects, one for each ticket element. Each
 * ticket carries the msg elements found under its messages element as SupportMessage entries, in
 * document order. A reply without a tickets element leaves the list empty.
 */
package app.server;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.core.SupportMessage;
import app.core.SupportTicket;
import app.util.XmlUtils;

public class SupportTicketsResponse extends ServerResponse {

	public ArrayList<SupportTicket> tickets = new ArrayList<>();

	@Override
	void parseBody(Element body) throws Exception {
		Element tickets = XmlUtils.findElement(body, "tickets");
		if (tickets == null) return;

		NodeList items = tickets.getElementsByTagName("ticket");
		for (int i = 0; i < items.getLength(); i++) {

			SupportTicket oh = new SupportTicket();
			Element e = (Element) items.item(i);
			oh.orderNumber = XmlUtils.getInt(e, "id");
			// title receives the taxiServiceId value, not a text title.
			oh.title = XmlUtils.getString(e, "taxiServiceId");
			oh.stateCode = XmlUtils.getInt(e, "state");
			oh.createdAt = XmlUtils.getLong(e, "createTime");
			oh.updatedAt = XmlUtils.getLong(e, "updateTime");

			Element messages = XmlUtils.findElement(e, "messages");
			// A ticket without a messages element is kept with no entries.
			NodeList msgs = messages == null ? null : messages.getElementsByTagName("msg");
			for (int j = 0; msgs != null && j < msgs.getLength(); j++) {
				SupportMessage he = new SupportMessage();
				// e is reused for the current message element. This is harmless because every
				// field of the ticket element was already read above.
				e = (Element) msgs.item(j);
				he.index = XmlUtils.getInt(e, "id");
				he.timestamp = XmlUtils.getLong(e, "createTime");
				he.status = XmlUtils.getInt(e, "type");
				// archived holds the message's readStatus flag.
				he.archived = XmlUtils.getBoolean(e, "readStatus");
				he.label = XmlUtils.getString(e, "message");
				oh.entries.add(he);
			}

			// Every ticket is added, including one whose message loop ran zero times.
			this.tickets.add(oh);
		}

	}
}

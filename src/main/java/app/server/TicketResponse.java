/*
 * Parses a getSupportTickets-style ticket from a getSupportTicketById reply, with its messages,
 * using the same field mapping as the ticket list reply. When the reply has no ticket element,
 * ticket stays null.
 */
package app.server;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.core.SupportMessage;
import app.core.SupportTicket;
import app.util.XmlUtils;

public class TicketResponse extends ServerResponse {

	public SupportTicket ticket = null;

	@Override
	void parseBody(Element body) throws Exception {
		Element e = XmlUtils.findElement(body, "ticket");
		if (e == null) return;

		ticket = new SupportTicket();
		ticket.orderNumber = XmlUtils.getInt(e, "id");
		// title receives the taxiServiceId value, not a text title.
		ticket.title = XmlUtils.getString(e, "taxiServiceId");
		ticket.stateCode = XmlUtils.getInt(e, "state");
		ticket.createdAt = XmlUtils.getLong(e, "createTime");
		ticket.updatedAt = XmlUtils.getLong(e, "updateTime");

		Element messages = XmlUtils.findElement(e, "messages");
		// A ticket without a messages element is kept with no entries.
		NodeList msgs = messages == null ? null : messages.getElementsByTagName("msg");
		for (int i = 0; msgs != null && i < msgs.getLength(); i++) {
			SupportMessage he = new SupportMessage();
			// e now points at the current message element; the ticket's own fields were all read
			// above.
			e = (Element) msgs.item(i);
			he.index = XmlUtils.getInt(e, "id");
			he.timestamp = XmlUtils.getLong(e, "createTime");
			he.status = XmlUtils.getInt(e, "type");
			he.archived = XmlUtils.getBoolean(e, "readStatus");
			he.label = XmlUtils.getString(e, "message");
			ticket.entries.add(he);
		}
	}

}

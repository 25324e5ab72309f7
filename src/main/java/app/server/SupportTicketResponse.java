/*
 * Parses a supportTicket reply, reading the new ticket's integer ticketId from its supportTicket
 * element.
 */
package app.server;

import org.w3c.dom.Element;

import app.util.XmlUtils;

public class SupportTicketResponse extends ServerResponse {

	public int ticketId;

	@Override
	void parseBody(Element body) throws Exception {
		Element e = XmlUtils.getElement(body, "supportTicket");
		ticketId = XmlUtils.getInt(e, "ticketId");
	}
}

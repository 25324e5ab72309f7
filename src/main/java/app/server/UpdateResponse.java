/*
 * Builds the result of an update reply from one body in a fixed order. Orders come first from
 * TaxiOrder.parseList, then system messages, then the support block with its unread count and
 * message keys. The message lists start empty and each parse appends to them. The key list is
 * sorted only after all keys are added. Missing systemMessages or support elements leave the
 * matching fields at their initial empty or zero values.
 */
package app.server;

import app.core.SortableKey;
import app.core.StatusMessage;
import app.core.TaxiOrder;

import app.util.XmlUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses the lists of orders, system messages and support message keys from a server reply.
 */
public class UpdateResponse extends ServerResponse {

    public ArrayList<TaxiOrder> orders = new ArrayList<>();
    public ArrayList<StatusMessage> systemMessages = new ArrayList<>();
    /**
     * This stays 0 when the reply has no support element.
     */
    public int newMessagesCount = 0;
    public ArrayList<SortableKey> newMessageKeys = new ArrayList<>();

    private void parseSupport(Element body)
            throws Exception {
        Element supportNode = XmlUtils.getChild(body, "support");
        if (supportNode == null) {
            return;
        }

        // The count is read even when the key list below is missing.
        newMessagesCount = XmlUtils.readInt(supportNode, "newMessagesCount");

        Element node = XmlUtils.getChild(supportNode, "newMessageKeys");
        if (node == null) {
            return;
        }

        // This lookup matches message elements at any depth below newMessageKeys.
        NodeList elements = node.getElementsByTagName("message");

        // Each message element becomes one key: taxiId as the name, ticketId as major and
        // messageId as minor.
        for (int i = 0; i < elements.getLength(); i++) {
            SortableKey sortableKey = new SortableKey();
            sortableKey.name = XmlUtils.readString((Element) elements.item(i), "taxiId");
            sortableKey.major = XmlUtils.readInt((Element) elements.item(i), "ticketId");
            sortableKey.minor = XmlUtils.readInt((Element) elements.item(i), "messageId");
            newMessageKeys.add(sortableKey);
        }

        // Keys are kept in the natural order of SortableKey.
        Collections.sort(newMessageKeys);
    }

    private void parseSystemMessages(Element body)
            throws Exception {
        Element node = XmlUtils.getChild(body, "systemMessages");
        if (node != null) {
            // Like the support keys, this matches message elements at any depth below
            // systemMessages, in document order.
            NodeList elements = node.getElementsByTagName("message");
            for (int i = 0; i < elements.getLength(); i++) {
                StatusMessage msg = new StatusMessage();
                msg.message = XmlUtils.readString((Element) elements.item(i), "text");
                // A missing needDispCall reads as 0, so the message asks for no dispatcher call.
                msg.needDispatcherCall = XmlUtils.readIntOrDefault((Element) elements.item(i), "needDispCall", 0) != 0;
                systemMessages.add(msg);
            }
        }
    }

    @Override
    void parseBody(Element body)
            throws Exception {
        // Replaces the initial empty list with the parsed orders.
        orders = TaxiOrder.parseList(body);
        // The system messages and the support block are parsed independently, so either can be
        // absent without affecting the other.
        parseSystemMessages(body);
        parseSupport(body);
    }
}

/*
 * Parses a getHistory reply into TaxiOrder objects.
 */
package app.server;

import java.util.ArrayList;

import org.w3c.dom.Element;

import app.core.TaxiOrder;
import app.util.XmlUtils;

public class OrderHistoryResponse extends ServerResponse {

	public ArrayList<TaxiOrder> orders = new ArrayList<>();

	@Override
	void parseBody(Element body) throws Exception {
		Element e = XmlUtils.findElement(body, "orders");
		// The orders element only decides whether parsing happens; TaxiOrder.parseList receives
		// the whole body, not that element.
		if (e == null)return;
		orders = TaxiOrder.parseList(body);
	}
}

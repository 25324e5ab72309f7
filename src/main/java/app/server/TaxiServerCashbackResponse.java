/*
 * Reads the optional cashback element of a reply into total and description, and leaves both
 * defaults in place when the element is absent.
 */
package app.server;

import org.w3c.dom.Element;

import app.util.XmlUtils;

/**
 * Response to getTaxiServerCashback. total stays 0 and description stays "" when there is no
 * cashback element.
 */
public class TaxiServerCashbackResponse extends ServerResponse {

	public Integer total = 0;
	public String description = "";

	@Override
	void parseBody(Element body) throws Exception {
		Element e = XmlUtils.getElement(body, "cashback");
		if (e == null)
			return;

		// Each child falls back on its own, so an element with only total still leaves description
		// empty.
		total = XmlUtils.getIntOrDefault(e, "total", 0);
		description = XmlUtils.getStringOrDefault(e, "cashbackDescription", "");
	}
}

/*
 * Parses a getBestAddresses reply. It finds the objects element and reads its coords text. Each
 * object element beneath it becomes a Location appended to addresses, in document order.
 */
package app.server;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.core.Location;
import app.util.XmlUtils;

public class BestAddressesResponse extends ServerResponse {

	public ArrayList<Location> addresses = new ArrayList<>();
	public String coords = "";

	@Override
	void parseBody(Element body) throws Exception {

		Element e = XmlUtils.findElement(body, "objects");
		// Without an objects element, addresses stays empty and coords stays an empty string.
		if (e == null) return;

		NodeList areas = e.getElementsByTagName("object");
		coords = XmlUtils.getStringOrDefault(e, "coords", "");

		for (int i = 0; i < areas.getLength(); i++) {
			Element ce = (Element) areas.item(i);
			Location c = Location.fromXml(ce);
			addresses.add(c);
		}
	}
}

/*
 * Parses a getBestCities reply by turning every city element beneath the cities element into a
 * City, appended to cities in document order.
 */
package app.server;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.core.City;
import app.util.XmlUtils;

public class BestCitiesResponse extends ServerResponse {

	public ArrayList<City> cities = new ArrayList<>();

	@Override
	void parseBody(Element body) throws Exception {
		Element c = XmlUtils.findElement(body, "cities");
		// A reply without cities leaves the list empty rather than failing.
		if (c == null) return;

		NodeList areas = c.getElementsByTagName("city");
		for (int i = 0; i < areas.getLength(); i++) {
			Element ce = (Element) areas.item(i);
			City city = City.fromXml(ce);
			cities.add(city);
		}
	}
}

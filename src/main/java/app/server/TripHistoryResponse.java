/*
 * Parses a getHistory2 reply. Every history element under services contributes its trips, tagged
 * with its taxiId and taxiName attributes, to one flat list. It also contributes its cashback
 * operations to a second flat list.
 */
package app.server;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.core.CashbackOperation;
import app.core.Trip;
import app.util.Logger;
import app.util.XmlUtils;

public class TripHistoryResponse extends ServerResponse {

	public ArrayList<Trip> trips = new ArrayList<>();
	public ArrayList<CashbackOperation> cashbackOperations = new ArrayList<>();

	@Override
	void parseBody(Element body) {
		// Exceptions are logged instead of propagated, so parse never wraps them in a
		// CommandException. The lists keep whatever services were added before the failure.
		try {
			Element e = XmlUtils.findElement(body, "services");
			NodeList services = e.getElementsByTagName("history");
			for (int i = 0; i < services.getLength(); i++) {
				Element se = (Element) services.item(i);
				String id = se.getAttribute("taxiId");
				String name = se.getAttribute("taxiName");

				List<Trip> o = Trip.parseList(se, id, name);
				trips.addAll(o);

				List<CashbackOperation> ops = CashbackOperation.parseOperations(se);
				cashbackOperations.addAll(ops);
			}
		} catch (Exception x) {
			Logger.logError(x);
		}
	}
}

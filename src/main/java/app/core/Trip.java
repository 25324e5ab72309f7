/*
 * Parses order entries from server XML into flat records and formats their money, services and
 * route for display. parseList walks the orders element, calls fromXml for each entry, and stamps
 * each result with the caller's source label and key. fromXml reads the scalar fields, then
 * additional services, then the route and the driver. Money texts go through AppConfig.Formatter,
 * and services reuse TaxiOrder.AdditionalService for their display names.
 */
package app.core;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.geo.GeoPoint;
import app.util.Formatter;
import app.util.XmlUtils;

/**
 * An order as read from a server XML element. Route and driver are parsed with it, and it is
 * Serializable so it can be passed around as a whole.
 */
public class Trip implements Serializable {

	private static final HashMap<Integer, String> statusNames = new HashMap<Integer, String>();

	/**
	 * Read from the g5Id element.
	 */
	public int externalId;
	/**
	 * Read from the taxiServerId element.
	 */
	public int serverId;
	public long cost;
	public long cashback;
	public long discount;
	public int discountType;
	public int cashbackDelta;
	public int cashbackTotal;
	public long requestTime;
	public long fillingTime;
	public long endTime;
	public int kind;
	/**
	 * Not taken from the XML. parseList sets this and sourceKey from its arguments.
	 */
	public String sourceLabel;
	public String sourceKey;
	public boolean preorder;
	public String comment;
	public String tariffName;
	public int tariffPriceType;

	/**
	 * Only id, count and name are filled. taxiId and taxiServiceName stay null.
	 */
	public ArrayList<TaxiOrder.AdditionalService> additionalServices = new ArrayList<>();
	public ArrayList<Location> locations = new ArrayList<>();
	public Driver driver;
	
	/**
	 * Returns "" when discount is zero or negative. Otherwise it shows the pre-discount price and
	 * then the discount, e.g. price 900, discount 100 gives the amount for 1000, then ", скидка ",
	 * then the amount for 100.
	 */
	public static String formatDiscount(long price, long discount, int discountType) {
		
		String s = "";
		if (discount > 0) {
			s = formatMoney(price + discount, false) + ", ";
			// 32 is the bonus/cashback discount type
			if (discountType == 32) {
				// For type 32, isBonusProgram chooses between the bonus and cashback wording.
				// Every other type, including 0, reads as a discount.
				if (AppConfig.Formatter.isBonusProgram()) {
					s += "бонусы ";
				} else {
					s += "кешбэк ";
				}
			} else {
				s += "скидка ";
			}

			s += formatMoney(discount, false);
		}
		
		return s;
	}

	/**
	 * onlyRubles picks formatRoundedAmount; otherwise formatAmount is used. formatDiscount always
	 * passes false.
	 */
	public static String formatMoney(long amount, boolean onlyRubles) {
		if (onlyRubles) {
			return AppConfig.Formatter.formatRoundedAmount(amount);
		} else {
			return AppConfig.Formatter.formatAmount(amount);
		}
	}

	public static Trip fromXml(Element e) throws Exception {

		Trip order = new Trip();

		order.externalId = XmlUtils.getInt(e, "g5Id");

		order.serverId = XmlUtils.getInt(e, "taxiServerId");
		// requestTime and fillingTime use getLong with no default, while most other fields use opt
		// getters with defaults.
		order.requestTime = XmlUtils.getLong(e, "reqAutoTime");
		order.fillingTime = XmlUtils.getLong(e, "fillingTime");
		// A missing or zero endTime falls back to requestTime, so endTime is zero only when
		// requestTime is.
		order.endTime = XmlUtils.optLong(e, "endTime", 0L);
		if (order.endTime == 0) {
			order.endTime = order.requestTime;
		}
		order.preorder = XmlUtils.optBoolean(e, "preorder", false);
		order.tariffPriceType=XmlUtils.optInt(e, "tariffPriceType", 0);
		order.tariffName = XmlUtils.optString(e, "tariffName", "");

		// Every order built here gets kind 1.
		order.kind = 1;

		order.cost = XmlUtils.optLong(e, "cost", 0L);
		order.cashback = XmlUtils.optLong(e, "cashback", 0L);
		order.discount = XmlUtils.optLong(e, "discount", 0L);
		order.discountType = XmlUtils.optInt(e, "discountType", 0);
		order.comment = XmlUtils.optString(e, "comment", "");

		order.cashbackDelta = XmlUtils.optInt(e, "cashbackDelta", 0);
		order.cashbackTotal = XmlUtils.optInt(e, "cashbackTotal", 0);

        Element services = XmlUtils.findChild(e, "additionalServices");
    	if (services != null) {
    		// Reads additionalService children with id, count and name. taxiId is never set, so
    		// nothing filters these services later.
    		List<Element> list =  XmlUtils.getChildren(services, "additionalService");
    		for (int i=0; i<list.size(); i++) {
    			TaxiOrder.AdditionalService s = new TaxiOrder.AdditionalService();
                Element se = list.get(i);
                s.id = XmlUtils.getInt(se, "id");
                s.count = XmlUtils.getInt(se, "count");                
                s.name = XmlUtils.getString(se, "name");
                order.additionalServices.add(s);
    		}
        }

		// Route goes through getChild while driver goes through findChild, so only the driver
		// element is treated as optional here.
		parseRoute(e, order);
		
		parseDriver(e, order);

		return order;
	}

	/**
	 * Returns an empty list when there is no orders element. An exception from any single order
	 * aborts the whole list.
	 */
	public static ArrayList<Trip> parseList(Element x, String source, String sKey) throws Exception {
		ArrayList<Trip> result = new ArrayList<>();

		Element orders = XmlUtils.findChild(x, "orders");
		if (orders == null)
			return result;

		// getElementsByTagName matches all descendants in document order, not just direct
		// children.
		NodeList children = orders.getElementsByTagName("order");

		for (int i=0; i<children.getLength(); i++) {
			Element e = (Element) children.item(i);
			// source and sKey are copied onto every parsed trip, so all trips from one call share
			// them.
			Trip acd = Trip.fromXml(e);
			acd.sourceLabel = source;
			acd.sourceKey = sKey;
			result.add(acd);
		}

		return result;
	}

	/**
	 * Leaves order.driver null when the element is absent. Position is parsed only when it is
	 * non-empty.
	 */
	static void parseDriver(Element e, Trip order) throws Exception {
	    Element obj = XmlUtils.findChild(e, "driver");
		if (obj == null) return;

		// Missing text fields become "", so formatCarDescription skips them.
		Driver driver = new Driver();    
        driver.name = XmlUtils.optString(obj, "name", "");
        driver.licencePlate = XmlUtils.optString(obj, "licencePlate", "");
        driver.color = XmlUtils.optString(obj, "color", "");
        driver.model = XmlUtils.optString(obj, "model", "");
        driver.phone = XmlUtils.optString(obj, "phone", "");
        String pos = XmlUtils.optString(obj, "position", "");
        if (!TextUtils.isEmpty(pos)) {
        	driver.position = GeoPoint.parse(pos);
        }
        order.driver = driver;

	}

	/**
	 * Locations are cleared first, so parsing into an existing order replaces the route instead of
	 * appending to it.
	 */
	static void parseRoute(Element e, Trip order) throws Exception {

		Element route = XmlUtils.getChild(e, "route");
		NodeList children = route.getElementsByTagName("location");

		order.locations.clear();

		for (int i=0; i<children.getLength(); i++) {
			Element ee = (Element) children.item(i);			
			Location loc = Location.fromXml(ee);
			order.locations.add(loc);
		}

	}

	/**
	 * Unlike TaxiOrder.getAdditionalServicesText, names are neither filtered by taxiId nor
	 * deduplicated, and they keep list order.
	 */
	public String getServicesText() {
    	List<String> names = new ArrayList<>();
    	for (TaxiOrder.AdditionalService service : additionalServices) {
    		names.add(service.getDisplayName());
    	}    	
    	
    	// Service names come first, comma-joined, followed by the comment.
    	return Formatter.join(TextUtils.join(", ", names), comment, ", ");
	}

	/**
	 * Null when the route is empty.
	 */
	public Location getFirstLocation() {
		return locations.size() > 0 ? locations.get(0) : null;
	}

	/**
	 * When there are two or more locations, this is a subList view backed by locations, so changes
	 * through it change the order.
	 */
	public List<Location> getIntermediateLocations() {
		// Two locations give a one-element view. Zero or one give a new empty list that is not
		// tied to locations.
		return locations.size() > 1 ? locations.subList(1, locations.size()) : new ArrayList<Location>();
	}
}

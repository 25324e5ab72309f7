/*
 * Models one taxi order read from a server XML element and derives the texts and numbers the UI
 * shows for it. parse fills the top-level fields first, then the tariff quotes, route, driver and
 * nearby cars. An order may carry several TariffOrder quotes from different services. Price
 * display hinges on isSingleTariff: a single or chosen tariff goes through getActiveTariffOrder
 * and getCostText, while several unchosen tariffs are summarised as a range. Status labels are
 * cached in a static map shared by all instances.
 */
package app.core;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.geo.GeoPoint;
import app.base.App;
import app.util.Formatter;
import app.util.XmlUtils;

public class TaxiOrder implements Serializable {
	/* Статусы заказа (order/status):
	0	Ожидание обработки заказа
	1	Выполнен
	2	Отменён
	6	В пути
	*/

	public int id;
	/**
	 * isCarWaiting, canChangeDriver, hasAvailableCostAdditions, getWarningText and getStatusText
	 * all branch on this code.
	 */
	public int status;
	public long reqAutoTime;
	public long filingTime;
	public String taxiId;
	/**
	 * Holds whole minutes, rounded up at parse time. isCarWaiting and getCarOnSiteText read it.
	 */
	public int carOnSiteLeftMinutes;

	/**
	 * When non-empty, the order counts as single-tariff, and getActiveTariffOrder looks this id up
	 * in tariffOrders.
	 */
	public String tariffId;
	public String tariffName;
	public String taxiServiceName;
	public int paymentType;
	/**
	 * Kept as raw server text. getPriceText and getPriceInfo read their prices from tariffOrders,
	 * not from this field.
	 */
	public String price;
	public long cashback;
	public long discount;
	public int discountType;
	public int tariffPriceType;
	/* Типы тарификации (taxiServiceOrder/tariffPriceType):
	2	По таксометру
	*/
	public String comment;
	public boolean preorder;
	public boolean confirmCarOnSiteMessage;
	public boolean arrivalConfirmed; // клиент подтвердил прибытие машины
	public String dispPhone;
	public String driverAppointmentForecast;
	public int prepaymentState;
	/**
	 * getWarningText compares this with the current epoch time in milliseconds. It is 0 when
	 * absent, so the warning shows at once for statuses other than 4 and 6.
	 */
	public long beforeCancelWarningTime;
	public String beforeCancelWarningText;

	public String orderStateDetails;

	public Driver driver; // null означает, что нет инфы о водиле
	/**
	 * Filled in document order by parseTariffOrders. getFirstServiceCost and the empty-tariffId
	 * branch of getActiveTariffOrder take index 0 from this order.
	 */
	public ArrayList<TariffOrder> tariffOrders = new ArrayList<TariffOrder>();
	/**
	 * route[0] is the pickup point used by getPickupPoint and getFirstLocation.
	 */
	public ArrayList<Location> route = new ArrayList<Location>();
	public ArrayList<NearestDriver> nearestDrivers = new ArrayList<NearestDriver>();
	
	/**
	 * This returns "" unless the discount is positive. Otherwise it shows the pre-discount price,
	 * then the discount, labelled cashback for type 32. For example, a price of 900 with a
	 * discount of 100 shows 1000, then "скидка" and 100. plus5 only adds the "~" prefix here.
	 */
	public static String discountText(long price, long discount, int discountType, boolean plus5) {
		String result = "";
		if (discount > 0) {
			// Adding price and discount rebuilds the pre-discount amount. Both amounts are
			// formatted with plus5 false, so they always go through format, never formatInWords.
			result = formatPrice(price + discount, false) + ", ";
			if (plus5) {
				result = "~" + result;
			}
			result += (discountType == 32) ? "кэшбэк " : "скидка ";
			result = result + formatPrice(discount, false);
		}
		return result;
	}
	
	/**
	 * Every price text in this class passes through here. plus5 picks formatInWords; otherwise
	 * format is used.
	 */
	public static String formatPrice(long price, boolean plus5) {
		return plus5 ? AppConfig.formatter.formatInWords(price) : AppConfig.formatter.format(price);
	}

	/**
	 * approximateCost wins over price when positive and is marked with "~".
	 */
	private String getCostText(boolean plus5) {
		// All three early exits give the same pending text: no tariff orders, no active tariff, or
		// a tariff whose price answer has not arrived (state 0).
		if (tariffOrders.size() == 0) {
			return "Стоимость уточняется";
		}
		TariffOrder order = getActiveTariffOrder();
		if (order == null) {
			return "Стоимость уточняется";
		}
		if (order.state == 0) {
			return "Стоимость уточняется";
		}
		if (order.approximateCost > 0) {
			// For example, approximateCost 700 gives "~" plus the formatted 700, ignoring price
			// and the taximeter note.
			return "~" + formatPrice(order.approximateCost, plus5);
		}
		// For example, price 500 with tariffPriceType 2 gives the formatted 500 followed by ", по
		// таксометру".
		String text = formatPrice(order.price, plus5);
		if (order.tariffPriceType == 2) {
			text += ", по таксометру";
		}
		return text;
	}
	
	/**
	 * getElementsByTagName matches nested descendants too, not only direct children. Orders are
	 * appended to result.tariffOrders without clearing it.
	 */
	private static void parseTariffOrders(Element elemOrder, TaxiOrder result) throws Exception {
		NodeList serviceOrderElems = elemOrder.getElementsByTagName("taxiServiceOrder");
		
		for (int j = 0; j < serviceOrderElems.getLength(); j++) {
			TariffOrder tariffOrder = new TariffOrder();
			Element elemServiceOrder = (Element)serviceOrderElems.item(j);
			
			// Fields read with the OrDefault getters fall back to 0 or "" when missing. The plain
			// getters here pass no default.
			tariffOrder.tariffId = XmlUtils.getText(elemServiceOrder, "tariffId");
			tariffOrder.price = XmlUtils.getLong(elemServiceOrder, "price");
			tariffOrder.tariffPriceType = XmlUtils.getInt(elemServiceOrder, "tariffPriceType");
			tariffOrder.tariffName = XmlUtils.getText(elemServiceOrder, "tariffName");
			tariffOrder.taxiServiceName = XmlUtils.getText(elemServiceOrder, "taxiServiceName");
			tariffOrder.paymentType = XmlUtils.getInt(elemServiceOrder, "paymentType");
			tariffOrder.state = XmlUtils.getInt(elemServiceOrder, "state");
			tariffOrder.cashback = XmlUtils.getLongOrDefault(elemServiceOrder, "cashback", 0);
			tariffOrder.discount = XmlUtils.getLongOrDefault(elemServiceOrder, "discount", 0);
			tariffOrder.discountType = XmlUtils.getIntOrDefault(elemServiceOrder, "discountType", 0);
			tariffOrder.tariffAvailableCostAdditions = XmlUtils.getTextOrDefault(elemServiceOrder, "tariffAvailableCostAdditions", "");
			tariffOrder.clientCostAddition = XmlUtils.getLongOrDefault(elemServiceOrder, "clientCostAddition", 0);
			tariffOrder.sberOnlinePhone = XmlUtils.getTextOrDefault(elemServiceOrder, "sberOnlinePhone", "");
			tariffOrder.approximateCost = XmlUtils.getLongOrDefault(elemServiceOrder, "approximateCost", 0);

			String taxiId = XmlUtils.getText(elemServiceOrder, "taxiId");
			// The service list stays empty when findChild finds no additionalServices element.
			Element services = XmlUtils.findChild(elemServiceOrder, "additionalServices");
			if (services != null) {
				List<Element> serviceList = XmlUtils.getChildren(services, "s");
				for (int s = 0; s < serviceList.size(); s++) {
					AdditionalService addService = new AdditionalService();
					Element servElem = serviceList.get(s);
					addService.id = XmlUtils.getInt(servElem, "id");
					addService.count = XmlUtils.getInt(servElem, "count");
					addService.name = XmlUtils.getText(servElem, "name");
					// Each service inherits the taxiId of its own taxiServiceOrder.
					// getAdditionalServicesText filters on this taxiId.
					addService.taxiId = taxiId;
					addService.taxiServiceName = tariffOrder.taxiServiceName;
					tariffOrder.additionalServices.add(addService);
				}
			}

			result.tariffOrders.add(tariffOrder);
		}
	}

	/**
	 * Builds a fresh order from one order element. Any exception from an XmlUtils getter or a
	 * nested parser propagates, so no partial order is returned.
	 */
	public static TaxiOrder parse(Element elemOrder) throws Exception {
		TaxiOrder result = new TaxiOrder();
		result.id = XmlUtils.getInt(elemOrder, "id");
		result.status = XmlUtils.getInt(elemOrder, "status");
		result.reqAutoTime = XmlUtils.getLong(elemOrder, "reqAutoTime");
		result.filingTime = XmlUtils.getLong(elemOrder, "filingTime");
		// An empty taxiId means getAdditionalServicesText lists services from every tariff order.
		result.taxiId = XmlUtils.getText(elemOrder, "taxiId");
		// carOnSiteLeftTime arrives in milliseconds and is rounded up to whole minutes, so 61000
		// ms gives 2 and a missing value gives 0.
		result.carOnSiteLeftMinutes = (int)Math.ceil((double)XmlUtils.getLongOrDefault(elemOrder, "carOnSiteLeftTime", 0) / 60.0 / 1000.0);

		// Defaults to "", which isSingleTariff treats as no chosen tariff.
		result.tariffId = XmlUtils.getTextOrDefault(elemOrder, "tariffId", "");
		result.tariffName = XmlUtils.getTextOrDefault(elemOrder, "tariffName", "");
		result.taxiServiceName = XmlUtils.getTextOrDefault(elemOrder, "taxiServiceName", "");
		result.paymentType = XmlUtils.getIntOrDefault(elemOrder, "paymentType", 0);
		// Read as text, unlike the numeric prices of the tariff orders.
		result.price = XmlUtils.getText(elemOrder, "price");
		result.cashback = XmlUtils.getLongOrDefault(elemOrder, "cashback", 0);
		result.discount = XmlUtils.getLongOrDefault(elemOrder, "discount", 0);
		result.discountType = XmlUtils.getIntOrDefault(elemOrder, "discountType", 0);
		result.tariffPriceType = XmlUtils.getIntOrDefault(elemOrder, "tariffPriceType", 0);
		// getAdditionalServicesText appends this after the service names.
		result.comment = XmlUtils.getText(elemOrder, "comment");
		result.preorder = XmlUtils.getBooleanOrDefault(elemOrder, "preorder", false);
		result.confirmCarOnSiteMessage = XmlUtils.getBooleanOrDefault(elemOrder, "confirmCarOnSiteMessage", false);
		result.dispPhone = XmlUtils.getTextOrDefault(elemOrder, "dispPhone", "");
		result.driverAppointmentForecast = XmlUtils.getTextOrDefault(elemOrder, "driverAppointmentForecast", "");
		result.beforeCancelWarningTime = XmlUtils.getLongOrDefault(elemOrder, "beforeCancelWarningTime", 0);
		result.beforeCancelWarningText = XmlUtils.getTextOrDefault(elemOrder, "beforeCancelWarningText", "");
		result.orderStateDetails = XmlUtils.getTextOrDefault(elemOrder, "orderStateDetails", "");
		result.prepaymentState = XmlUtils.getIntOrDefault(elemOrder, "prepaymentState", 0);

		// The nested parts are parsed after all scalar fields. parseRoute clears route first,
		// parseDriver sets driver, and the other two only append.
		parseTariffOrders(elemOrder, result);
		parseRoute(elemOrder, result);
		parseDriver(elemOrder, result);
		parseNearestDrivers(elemOrder, result);
		return result;
	}

	/**
	 * This returns an empty list when there is no "orders" child. One order failing to parse
	 * aborts the whole list.
	 */
	public static ArrayList<TaxiOrder> parseList(Element root) throws Exception {
		ArrayList<TaxiOrder> result = new ArrayList<TaxiOrder>();
		Element elemOrders = XmlUtils.findChild(root, "orders");
		if (elemOrders == null) {
			return result;
		}
		// getElementsByTagName also matches order elements nested deeper under orders, in document
		// order.
		NodeList orderElems = elemOrders.getElementsByTagName("order");
		for (int i = 0; i < orderElems.getLength(); i++) {
			Element elemOrder = (Element)orderElems.item(i);
			TaxiOrder curr = parse(elemOrder);
			result.add(curr);
		}
		return result;
	}
	
	/**
	 * driver stays null when the element is absent. position is set only for non-empty text.
	 */
	static void parseDriver(Element elemOrder, TaxiOrder result) throws Exception {
		Element elemDriver = XmlUtils.findChild(elemOrder, "driver");
		if (elemDriver == null) {
			return;
		}
		Driver driver = new Driver();
		driver.name = XmlUtils.getTextOrDefault(elemDriver, "name", "");
		driver.licencePlate = XmlUtils.getTextOrDefault(elemDriver, "licencePlate", "");
		driver.color = XmlUtils.getTextOrDefault(elemDriver, "color", "");
		driver.model = XmlUtils.getTextOrDefault(elemDriver, "model", "");
		driver.phone = XmlUtils.getTextOrDefault(elemDriver, "phone", "");
		String pos = XmlUtils.getTextOrDefault(elemDriver, "position", "");
		if (!TextUtils.isEmpty(pos)) {
			driver.position = GeoPoint.parse(pos);
		}
		result.driver = driver;
	}
	
	/**
	 * The route is cleared first, so calling this again replaces the points instead of appending
	 * them.
	 */
	static void parseRoute(Element elemOrder, TaxiOrder result) throws Exception {
		Element elemRoute = XmlUtils.getChild(elemOrder, "route");
		NodeList points = elemRoute.getElementsByTagName("location");
		result.route.clear();
		for (int i = 0; i < points.getLength(); i++) {
			Element elemLoc = (Element)points.item(i);
			// Location.fromXml converts each location element, keeping document order, so route[0]
			// is the first location in the XML.
			Location loc = Location.fromXml(elemLoc);
			result.route.add(loc);
		}
	}
	
	/**
	 * Adds one NearestDriver per nearestDriver element, reading its pos and azimuth. Nothing is
	 * added when the container is absent, and the list is not cleared first.
	 */
	static void parseNearestDrivers(Element elemOrder, TaxiOrder result) throws Exception {
		Element elemDrivers = XmlUtils.findChild(elemOrder, "nearestDrivers");
		if (elemDrivers == null) {
			return;
		}
		
		List<Element> driverElems = XmlUtils.getChildren(elemDrivers, "nearestDriver");
		for (Element elemDriver : driverElems) {
			NearestDriver nd = new NearestDriver();
			String posText = XmlUtils.getText(elemDriver, "pos");
			nd.position = GeoPoint.parse(posText);
			nd.azimuth = XmlUtils.getDouble(elemDriver, "azimuth");
			result.nearestDrivers.add(nd);
		}
	}
	
	/**
	 * Statuses 4 and 6 always count as waiting. Status 5 counts only once the remaining minutes
	 * reach 0 or below.
	 */
	public boolean isCarWaiting() {
		switch (status) {
		case 4:
		case 6:
			return true;

		case 5:
			// carOnSiteLeftMinutes is rounded up at parse time, so any time left, even 1 ms,
			// becomes 1 minute and keeps status 5 out of waiting.
			return carOnSiteLeftMinutes <= 0;

		default:
			return false;
		}
	}

	/**
	 * A driver is assigned and still on the way (status 5).
	 */
	public boolean canChangeDriver() {
		return status == 5;
	}

	/**
	 * This is offered only in status 3, and only once no type-3 tariff is still waiting for its
	 * answer (state 0).
	 */
	public boolean hasAvailableCostAdditions() {
		if (status != 3) {
			return false;
		}

		// One type-3 tariff still in state 0 blocks the offer, even if another tariff already
		// lists additions.
		for (TariffOrder o : tariffOrders) {
			if (o.tariffPriceType == 3 && o.state == 0) {
				return false;
			}
		}

		// Any tariff with a non-empty addition list is enough here. The values themselves are
		// parsed only in getCostAdditions.
		for (TariffOrder o : tariffOrders) {
			if (!TextUtils.isEmpty(o.tariffAvailableCostAdditions)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when the order has several tariffs and no chosen tariffId, or when the chosen
	 * id matches none of them.
	 */
	public TariffOrder getActiveTariffOrder() {
		if (!isSingleTariff()) { // у заказа более 1 тарифа
			return null;
		}

		// With no chosen tariffId, this point is reached only with at most one tariff order.
		// getCostText checks for an empty list before calling.
		if (TextUtils.isEmpty(tariffId)) {
			return tariffOrders.get(0);
		}

		// Matches on exact tariffId text. With duplicate ids, the first in list order wins.
		for (int i = 0; i < tariffOrders.size(); i++) {
			if (TextUtils.equals(tariffOrders.get(i).tariffId, tariffId)) {
				return tariffOrders.get(i);
			}
		}

		return null;
	}

	/**
	 * Returns 0 when there are no orders. Negative additions never raise the result.
	 */
	public long getMaxCostAddition() {
		long maxCostAddition = 0;
		for (TariffOrder o : tariffOrders) {
			if (o.clientCostAddition > maxCostAddition) {
				maxCostAddition = o.clientCostAddition;
			}
		}
		return maxCostAddition;
	}

	/**
	 * Reads approximateCost of the first tariff only and returns 0 when there are none. A
	 * non-positive value is returned as is, with no fallback to price as in getEffectiveCost.
	 */
	public long getFirstServiceCost() {
		return tariffOrders.size() > 0 ? tariffOrders.get(0).approximateCost : 0;
	}

	/**
	 * Entries in tariffAvailableCostAdditions are scaled by 100, so "50" becomes 5000. Only values
	 * at or above the largest current client addition are kept. Blank or non-numeric entries are
	 * skipped, duplicates across tariffs collapse, and the result is ascending. For example,
	 * "50;70" with a current addition of 6000 gives [7000].
	 */
	public ArrayList<Long> getCostAdditions() {
		// объединение надбавок всех тарифов, не меньших текущей максимальной надбавки

		HashSet<Long> resultSet = new HashSet<Long>();
		ArrayList<Long> result;
		// Tariffs with no addition list are skipped. Each remaining list is split on ';'.
		for (TariffOrder o : tariffOrders) {
			if (TextUtils.isEmpty(o.tariffAvailableCostAdditions)) {
				continue;
			}

			// The threshold is the same for every tariff, because getMaxCostAddition scans all
			// tariff orders each time.
			long maxCostAddition = getMaxCostAddition();
			for (String s : o.tariffAvailableCostAdditions.split(";")) {
				if (s.trim().isEmpty()) {
					continue;
				}
				try {
					// Long.parseLong throws on text such as "5a", and the empty catch below drops
					// that entry.
					Long val = Long.parseLong(s.trim()) * 100;
					if (val >= maxCostAddition) {
						if (!resultSet.contains(val)) {
							resultSet.add(val);
						}
					}
				} catch (Exception e) {
				}
			}
		}

		result = new ArrayList<Long>(resultSet);
		// The sort is needed because HashSet iteration order is unspecified.
		Collections.sort(result, new Comparator<Long>() {
			public int compare(Long lhs, Long rhs) {
				if (lhs > rhs) {
					return 1;
				} else if (lhs < rhs) {
					return -1;
				}
				return 0;
			}
		});

		return result;
	}
	
	/**
	 * This returns an empty string when there is no warning text. Status 6 never warns and status
	 * 4 always does. Other statuses warn only once the current time in milliseconds has passed
	 * beforeCancelWarningTime.
	 */
	public String getWarningText() {
		String result = "";
		if (!TextUtils.isEmpty(beforeCancelWarningText)) {
			if (status == 6) {
				return result;
			}
			if (status == 4) {
				return beforeCancelWarningText;
			}
			// Calendar.getInstance().getTimeInMillis() gives the current epoch time, so
			// beforeCancelWarningTime is treated as an epoch millisecond value.
			long current = Calendar.getInstance().getTimeInMillis();
			if (current > beforeCancelWarningTime) {
				return beforeCancelWarningText;
			}
		}
		return result;
	}

	/**
	 * When the order has a taxiId, only that taxi's services are listed. The set drops repeated
	 * display names, and their order is not fixed. The comment is appended after them.
	 */
	public String getAdditionalServicesText() {
		HashSet<String> services = new HashSet<String>();
		for (TariffOrder tariffOrder : tariffOrders) {
			for (AdditionalService add : tariffOrder.additionalServices) {
				// With an empty order taxiId, every service of every tariff order is included.
				if (TextUtils.isEmpty(taxiId) || TextUtils.equals(taxiId, add.taxiId)) {
					services.add(add.getDisplayName());
				}
			}
		}
		return Formatter.join(TextUtils.join(", ", services), comment, ", ");
	}

	/**
	 * With an empty route, this returns a new empty GeoPoint instead of null.
	 */
	public GeoPoint getPickupPoint() {
		Location loc = getFirstLocation();
		return loc == null ? new GeoPoint() : loc.getPosition();
	}

	/**
	 * Unanswered type-3 tariffs are left out. Each price has the client's addition removed and is
	 * floored at 0, so 50000 with an addition of 5000 counts as 45000. With nothing left to count,
	 * the amount is 0 and flagged as a range.
	 */
	public PriceInfo getPriceInfo() {
		// The sentinels stay untouched when every tariff is skipped, and the check below detects
		// that case.
		long minPrice = Long.MAX_VALUE;
		long maxPrice = Long.MIN_VALUE;
		for (TariffOrder o : tariffOrders) {
			if (o.tariffPriceType == 3 && o.state == 0) {
				continue;
			}
			long price = o.price - o.clientCostAddition;
			if (price < 0) {
				price = 0;
			}
			if (price < minPrice) {
				minPrice = price;
			}
			if (price > maxPrice) {
				maxPrice = price;
			}
		}

		if (minPrice == Long.MAX_VALUE || maxPrice == Long.MIN_VALUE) {
			return new PriceInfo(0, true);
		}

		// This check covers every tariff order, including the ones skipped above.
		if (hasTariffPriceType(2)) { // есть тариф по таксометру
			return new PriceInfo(minPrice, true);
		}

		// For example, counted prices 45000 and 45000 give an exact amount, while 45000 and 60000
		// give 45000 flagged as a range.
		if (minPrice == maxPrice) {
			return new PriceInfo(minPrice, false);
		}
		return new PriceInfo(minPrice, true);
	}
	
	/**
	 * In a multi-tariff order, one tariff still in state 0 makes the whole price pending. Only
	 * state-3 tariffs count toward the "от … до …" range.
	 */
	public String getPriceText(boolean plus5) {
		// With a single or chosen tariff, the text comes from the active tariff alone.
		if (isSingleTariff()) {
			return getCostText(plus5);
		}
		
		long minPrice = Long.MAX_VALUE;
		long maxPrice = Long.MIN_VALUE;
		// Unlike getPriceInfo, this loop does not subtract client additions and does not skip
		// type-3 tariffs. A state-0 tariff ends it at once.
		for (TariffOrder o : tariffOrders) {
			if (o.state == 0) {
				return "Стоимость уточняется";
			}
			if (o.state != 3) {
				continue;
			}
			if (o.price > maxPrice) {
				maxPrice = o.price;
			}
			if (o.price < minPrice) {
				minPrice = o.price;
			}
		}
		
		// Reached when no tariff order has state 3.
		if (minPrice == Long.MAX_VALUE ||
				maxPrice == Long.MIN_VALUE) {
			return "Стоимость уточняется";
		}

		if (hasTariffPriceType(2)) { // тариф по таксометру есть, отображаем "от"
			return "от " + formatPrice(minPrice, plus5);
		}

		if (minPrice == maxPrice) {
			return formatPrice(minPrice, plus5);
		}
		// For example, state-3 prices 300 and 450 give "от " plus the formatted 300, then " до "
		// plus the formatted 450.
		return "от " + formatPrice(minPrice, plus5) + " до " + formatPrice(maxPrice, plus5);
	}

	/**
	 * Shared by all orders and filled lazily by getStatusText. The resource texts are read once at
	 * the first fill, so later resource changes are not picked up.
	 */
	private static final HashMap<Integer, String> statusTexts = new HashMap<Integer, String>();
	@SuppressLint("DefaultLocale")
	public String getStatusText() {
		// The shared map is filled once, on first use. Statuses 3 to 5 take their texts from app
		// resources.
		synchronized (statusTexts) {
			if (statusTexts.isEmpty()) {
				statusTexts.put(0, "Ожидание обработки заказа");
				statusTexts.put(1, "Выполнен");
				statusTexts.put(2, "Отменён");
				statusTexts.put(3, App.loadString(Strings.orderStatus3));
				statusTexts.put(4, App.loadString(Strings.orderStatus4));
				statusTexts.put(5, App.loadString(Strings.orderStatus5));
				statusTexts.put(6, "В пути");
			}
		}

		// The map is written only inside the lock while it is empty, and never again after the
		// first fill. This read happens outside the lock.
		String text = statusTexts.get(status);
		if (text == null) {
			// Any code other than 0 to 6, such as 9, gives the unknown-status text with that
			// number.
			return String.format("Неизвестное состояние заказа: %d", status);
		}
		return text;
	}

	/**
	 * Returns an empty GeoPoint when idx is the last point or beyond. For a 3-point route, idx 1
	 * gives route[2] and idx 2 gives the empty point.
	 */
	public GeoPoint getNextPoint(int idx) {
		if (idx >= route.size() - 1) {
			return new GeoPoint(); // нет следующего
		}
		Location loc = route.get(idx + 1);
		return loc == null ? new GeoPoint() : loc.getPosition();
	}

	public boolean hasTariffPriceType(int type) {
		for (TariffOrder o : tariffOrders) {
			if (o.tariffPriceType == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The order counts as single-tariff when a tariffId is chosen or there is at most one tariff
	 * order, including none.
	 */
	public boolean isSingleTariff() {
		return !TextUtils.isEmpty(tariffId) || tariffOrders.size() <= 1;
	}

	/**
	 * 125 minutes gives "2 ч 5 мин", and 2 to 59 give "N мин". Values of 1 or less fall through to
	 * the fixed text.
	 */
	public String getCarOnSiteText() {
		int mins = carOnSiteLeftMinutes;
		if (mins >= 60) { // час и более
			// mins % 60 keeps the leftover minutes, so 60 gives "1 ч 0 мин".
			return String.format("%d ч %d мин", mins / 60, mins % 60);
		} else if (mins > 1) {
			return String.format("%d мин", mins);
		}
		return "менее 3 мин";
	}

	public Location getFirstLocation() {
		return route.size() > 0 ? route.get(0) : null;
	}

	/**
	 * subList is a live view of route, so changes to route show through it. The result includes
	 * every point after the first, including the last.
	 */
	public List<Location> getIntermediatePoints() {
		List<Location> result;
		if (route.size() > 1) {
			result = route.subList(1, route.size());
		} else {
			result = new ArrayList<Location>();
		}
		return result;
	}

	/**
	 * One extra service within a tariff. parseTariffOrders copies taxiId and taxiServiceName from
	 * the enclosing taxiServiceOrder, while Trip.fromXml leaves both null.
	 */
	public static class AdditionalService implements Serializable {
		public String taxiId;
		public String taxiServiceName;

		public int id;
		public int count;
		public String name;

		/**
		 * name and taxiServiceName are not compared. The same id with a different count is a
		 * different service.
		 */
		public boolean isSameService(AdditionalService other) {
			return id == other.id &&
					TextUtils.equals(taxiId, other.taxiId) &&
					count == other.count;
		}

		public String getDisplayName() {
			// A count of 3 gives "name(3)". A count of 1 or less shows the name alone.
			return name + (count > 1 ? String.format("(%d)", count) : "");
		}
	}

	/**
	 * Result of getPriceInfo. hasRange is true when the counted prices differ, when any taximeter
	 * tariff exists, or when nothing was counted.
	 */
	public static class PriceInfo {
		public PriceInfo(long amount, boolean hasRange) {
			this.amount = amount;
			this.hasRange = hasRange;
		}

		public long amount;
		public boolean hasRange;
	}

	/**
	 * Filled by parseNearestDrivers from each nearestDriver's pos and azimuth elements.
	 */
	public static class NearestDriver implements Serializable {
		public GeoPoint position;
		public double azimuth;
	}

	/**
	 * One service's price quote within an order. getCostText and getPriceText show the pending
	 * text while state is 0, and only state-3 quotes enter the multi-tariff range.
	 */
	public static class TariffOrder implements Serializable {
		/* Статусы ответа (state):
		0	Ответ на запрос на стоимость поездки в данном тарифе не получен.
		3	Ответ на запрос на стоимость поездки в тарифе получен, параметры стоимости доступны.
		*/

		public String tariffId;
		public String tariffName;
		public String taxiServiceName;

		/**
		 * getPriceInfo subtracts clientCostAddition from this before comparing. getCostText and
		 * getPriceText use it as is.
		 */
		public long price;
		public int state;
		public int tariffPriceType;

		public int paymentType;
		public long cashback;
		public long discount;
		public int discountType;
		public long approximateCost;
		public long clientCostAddition;

		public String tariffAvailableCostAdditions; // формат: 50;70;100
		public String sberOnlinePhone;

		public ArrayList<AdditionalService> additionalServices = new ArrayList<AdditionalService>(); // дополнительные услуги заказа

		/**
		 * approximateCost is used only when positive. Otherwise price is used.
		 */
		public long getEffectiveCost() {
			return approximateCost > 0 ? approximateCost : price;
		}
	}
}

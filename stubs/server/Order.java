package server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the taxi company's server (the real one can't be had): an order as it
 * received it, with one tariff order per requested tariff, the driver and the status. Tests may
 * read the public fields.
 */
public final class Order {

	static final class TariffOrder {
		final RefData.Tariff tariff;
		final RefData.Service service;
		/** Price of the route with the service's extras, the client's addition, the bonuses paid; hundredths. */
		final long full, discount;
		long addition;

		TariffOrder(RefData.Tariff tariff, RefData.Service service, long full, long discount) {
			this.tariff = tariff;
			this.service = service;
			this.full = full;
			this.discount = discount;
		}

		long price() {
			return full + addition - discount;
		}
	}

	public final int id;
	final Device device;
	public final long filingTime = System.currentTimeMillis();
	public long reqAutoTime;
	public boolean preorder, payUsingCashback;
	public String comment = "";
	public int paymentMethod;
	/** Route locations exactly as received (child name to text). */
	public final List<Map<String, String>> route = new ArrayList<>();
	/** Extras as received: name to count. */
	public final Map<String, Integer> extras = new LinkedHashMap<>();
	final Map<RefData.Extra, Integer> extraCounts = new LinkedHashMap<>();
	final List<double[]> points = new ArrayList<>();
	boolean open;
	final List<TariffOrder> tariffs = new ArrayList<>();
	TariffOrder chosen;

	public int status;
	long since = filingTime;
	RefData.Driver driver;
	double[] driverFrom;
	final Set<RefData.Driver> refused = new HashSet<>();
	public boolean confirmCarOnSite;
	public int prepaymentState;
	long endTime, cost;
	int cashbackDelta, cashbackTotal;
	/** An order that ended is reported by one more update, then only by the history. */
	boolean reported;

	Order(int id, Device device) {
		this.id = id;
		this.device = device;
	}

	public List<String> tariffIds() {
		List<String> ids = new ArrayList<>();
		for (TariffOrder t : tariffs) ids.add(t.tariff.id);
		return ids;
	}

	/** Price of the chosen tariff, or of the first one while none is chosen; hundredths. */
	public long price() {
		return active().price();
	}

	boolean isFinal() {
		return status == 1 || status == 2;
	}

	TariffOrder active() {
		return chosen != null ? chosen : tariffs.get(0);
	}

	int priceType() {
		return open ? 2 : 0;
	}

	void writeCurrent(Xml x, long now, long arriveMs, long rideMs) {
		TariffOrder a = active();
		long t = now - since;
		String none = "";
		x.open("order").el("id", id).el("status", status).el("reqAutoTime", reqAutoTime).el("filingTime", filingTime)
				.el("taxiId", chosen == null ? none : chosen.service.id)
				.el("carOnSiteLeftTime", status == 5 ? Math.max(0, arriveMs - t) : 0)
				.el("tariffId", chosen == null ? none : chosen.tariff.id)
				.el("tariffName", chosen == null ? none : chosen.tariff.name)
				.el("taxiServiceName", chosen == null ? none : chosen.service.name)
				.el("paymentType", paymentMethod).el("price", a.price()).el("cashback", 0)
				.el("discount", a.discount).el("discountType", a.discount > 0 ? 32 : 0)
				.el("tariffPriceType", priceType()).el("comment", comment).el("preorder", preorder)
				.el("confirmCarOnSiteMessage", confirmCarOnSite)
				.el("dispPhone", chosen == null ? none : chosen.service.dispPhone)
				.el("driverAppointmentForecast", driver == null && !isFinal() ? "Ищем автомобиль" : none)
				.el("prepaymentState", prepaymentState);
		x.open("taxiServiceOrders");
		for (TariffOrder to : tariffs) {
			x.open("taxiServiceOrder").el("tariffId", to.tariff.id).el("price", to.price())
					.el("tariffPriceType", priceType()).el("tariffName", to.tariff.name)
					.el("taxiServiceName", to.service.name).el("paymentType", paymentMethod).el("state", 3)
					.el("taxiId", to.service.id).el("cashback", 0).el("discount", to.discount)
					.el("discountType", to.discount > 0 ? 32 : 0)
					.el("tariffAvailableCostAdditions", to.service.costAdditions)
					.el("clientCostAddition", to.addition)
					.el("sberOnlinePhone", paymentMethod == 4 ? to.service.sberOnlinePhone : none)
					.el("approximateCost", 0).open("additionalServices");
			for (Map.Entry<RefData.Extra, Integer> e : extraCounts.entrySet())
				if (to.service.extras.contains(e.getKey()))
					x.open("s").el("id", e.getKey().id).el("count", e.getValue()).el("name", e.getKey().name).close();
			x.close().close();
		}
		x.close();
		writeRoute(x);
		if (driver != null) writeDriver(x, driverPosition(t, arriveMs, rideMs));
		x.close();
	}

	void writeHistory(Xml x) {
		TariffOrder a = active();
		long discount = status == 1 ? a.discount : 0;
		x.open("order").el("g5Id", id).el("taxiServerId", id)
				.el("reqAutoTime", reqAutoTime != 0 ? reqAutoTime : filingTime).el("fillingTime", filingTime)
				.el("endTime", endTime).el("preorder", preorder).el("tariffPriceType", priceType())
				.el("tariffName", a.tariff.name).el("cost", cost).el("cashback", 0).el("discount", discount)
				.el("discountType", discount > 0 ? 32 : 0).el("comment", comment)
				.el("cashbackDelta", cashbackDelta).el("cashbackTotal", cashbackTotal).open("additionalServices");
		for (Map.Entry<RefData.Extra, Integer> e : extraCounts.entrySet())
			if (a.service.extras.contains(e.getKey()))
				x.open("additionalService").el("id", e.getKey().id).el("count", e.getValue()).el("name", e.getKey().name).close();
		x.close();
		writeRoute(x);
		if (driver != null) writeDriver(x, null);
		x.close();
	}

	private void writeRoute(Xml x) {
		x.open("route");
		for (Map<String, String> location : route) {
			x.open("location");
			for (Map.Entry<String, String> e : location.entrySet()) x.el(e.getKey(), e.getValue());
			x.close();
		}
		x.close();
	}

	private void writeDriver(Xml x, double[] position) {
		x.open("driver").el("name", driver.name).el("licencePlate", driver.plate).el("color", driver.color)
				.el("model", driver.model).el("phone", driver.phone)
				.el("position", position == null ? "" : RefData.format(position[0], position[1])).close();
	}

	/** On the way to the pickup, at it, or on the ride to the last point, by the time in the stage. */
	private double[] driverPosition(long t, long arriveMs, long rideMs) {
		double[] from = driverFrom, to = points.get(0);
		double f = Math.min(1, (double) t / Math.max(1, arriveMs));
		if (status == 4) f = 1;
		if (status == 6) {
			from = to;
			to = points.get(points.size() - 1);
			f = Math.min(1, (double) t / Math.max(1, rideMs));
		}
		if (status != 4 && status != 5 && status != 6) return null;
		return new double[]{from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f};
	}

	@Override
	public String toString() {
		StringBuilder r = new StringBuilder();
		for (Map<String, String> l : route) {
			String name = l.getOrDefault("objectName", "");
			if (name.isEmpty()) name = (l.getOrDefault("streetName", "") + " " + l.getOrDefault("house", "")).trim();
			r.append(r.length() > 0 ? " -> " : "").append(name.isEmpty() ? l.getOrDefault("position", "?") : name);
		}
		return "order " + id + ": route=[" + r + "], tariffs=" + tariffIds() + ", extras=" + extras
				+ ", comment=\"" + comment + "\", reqAutoTime=" + reqAutoTime + ", paymentMethod=" + paymentMethod
				+ ", payUsingCashback=" + payUsingCashback + ", price=" + price();
	}
}

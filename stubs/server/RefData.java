package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the taxi company's server (the real one can't be had): its reference
 * data. Two cities with a small gazetteer, two taxi services with their tariffs, extras and
 * drivers, and the geometry the stand-in computes routes and prices with.
 */
final class RefData {

	static final double ROAD_FACTOR = 1.3;
	static final double SPEED_KMH = 25;
	static final double NEAREST_LIMIT_M = 5000;

	static final class City {
		final String id, name;
		final long timeZone;
		final double lat, lon;

		City(String id, long timeZone, double lat, double lon) {
			this.id = id;
			this.name = id.substring(id.lastIndexOf(',') + 1).trim();
			this.timeZone = timeZone;
			this.lat = lat;
			this.lon = lon;
		}
	}

	/** A house (street and number), a point of interest (objectName), or a street (no position). */
	static final class Place {
		final City city;
		final String street, house, object, typeName;
		final int type;
		final double lat, lon;

		Place(City city, String street, String house, String object, String typeName, int type, double lat, double lon) {
			this.city = city;
			this.street = street;
			this.house = house;
			this.object = object;
			this.typeName = typeName;
			this.type = type;
			this.lat = lat;
			this.lon = lon;
		}

		boolean hasPosition() {
			return !Double.isNaN(lat);
		}
	}

	static final class Tariff {
		final String id, name, icon, color;
		/** Rates in hundredths of a rouble. */
		final long base, perKm, perMin, min;

		Tariff(String id, String name, String icon, String color, long base, long perKm, long perMin, long min) {
			this.id = id;
			this.name = name;
			this.icon = icon;
			this.color = color;
			this.base = base * 100;
			this.perKm = perKm * 100;
			this.perMin = perMin * 100;
			this.min = min * 100;
		}

		/** Price in hundredths, rounded to whole roubles; an open route costs the minimum ("от"). */
		long price(double km, double minutes, boolean open) {
			if (open) return min;
			double p = base + perKm * km + perMin * minutes;
			return Math.max(min, Math.round(p / 100) * 100);
		}

		String describe() {
			return "подача " + base / 100 + " ₽, " + perKm / 100 + " ₽/км, " + perMin / 100 + " ₽/мин, минимум " + min / 100 + " ₽";
		}
	}

	static final class Extra {
		final int id, maxAmount;
		final String name;
		final long cost;

		Extra(int id, String name, long cost, int maxAmount) {
			this.id = id;
			this.name = name;
			this.cost = cost * 100;
			this.maxAmount = maxAmount;
		}
	}

	static final class Driver {
		final Service service;
		final String name, model, color, plate, phone;
		double lat, lon;
		Order busy;

		Driver(Service service, String name, String model, String color, String plate, String phone, double lat, double lon) {
			this.service = service;
			this.name = name;
			this.model = model;
			this.color = color;
			this.plate = plate;
			this.phone = phone;
			this.lat = lat;
			this.lon = lon;
		}
	}

	static final class Service {
		final String id, name, dispPhone, costAdditions, cashbackText;
		final int declSec, cashbackPercent;
		final Set<Integer> payments;
		final Set<City> cities = new HashSet<>();
		final List<Tariff> tariffs = new ArrayList<>();
		final List<Extra> extras = new ArrayList<>();
		/** Transfer details for prepayment. */
		String sberOnlinePhone = "", bankName = "", bankCardOwner = "";

		Service(String id, String name, String dispPhone, String costAdditions, int cashbackPercent, String cashbackText, Integer... payments) {
			this.id = id;
			this.name = name;
			this.dispPhone = dispPhone;
			this.costAdditions = costAdditions;
			this.declSec = 900;
			this.cashbackPercent = cashbackPercent;
			this.cashbackText = cashbackText;
			this.payments = new HashSet<>(Arrays.asList(payments));
		}

		String tariffHtml() {
			StringBuilder sb = new StringBuilder("<p><b>" + name + "</b></p>");
			for (Tariff t : tariffs) sb.append("<p>").append(t.name).append(": ").append(t.describe()).append("</p>");
			for (Extra e : extras) sb.append("<p>").append(e.name).append(": ").append(e.cost / 100).append(" ₽</p>");
			return sb.toString();
		}
	}

	final List<City> cities = new ArrayList<>();
	final List<Place> places = new ArrayList<>();
	final List<Service> services = new ArrayList<>();
	final List<Driver> drivers = new ArrayList<>();

	RefData() {
		City tomsk = new City("Россия, Томская область, Томск", 25200000L, 56.4977, 84.9744);
		City seversk = new City("Россия, Томская область, Северск", 25200000L, 56.6031, 84.8809);
		cities.add(tomsk);
		cities.add(seversk);

		house(tomsk, "проспект Ленина", "4", 56.4560, 84.9504);
		house(tomsk, "проспект Ленина", "36", 56.4694, 84.9478);
		house(tomsk, "проспект Ленина", "80", 56.4786, 84.9511);
		house(tomsk, "улица Киевская", "26", 56.4733, 84.9766);
		house(tomsk, "улица Киевская", "109", 56.4604, 84.9948);
		house(tomsk, "проспект Фрунзе", "11", 56.4765, 84.9718);
		house(tomsk, "проспект Фрунзе", "103", 56.4810, 84.9990);
		house(tomsk, "улица Красноармейская", "101", 56.4556, 84.9712);
		house(tomsk, "проспект Кирова", "70", 56.4665, 85.0023);
		house(tomsk, "Иркутский тракт", "42", 56.5050, 85.0250);
		places.add(new Place(tomsk, "проспект Ленина", "36", "Томский государственный университет", "Университет", 3, 56.4694, 84.9478));
		places.add(new Place(tomsk, "проспект Кирова", "70", "Вокзал Томск-1", "Железнодорожный вокзал", 3, 56.4665, 85.0023));
		places.add(new Place(tomsk, "Комсомольский проспект", "13б", "ТЦ Изумрудный город", "Торговый центр", 3, 56.4735, 85.0003));
		places.add(new Place(tomsk, "", "", "Аэропорт Богашёво", "Аэропорт", 3, 56.3803, 85.2083));
		house(seversk, "улица Ленина", "38", 56.6036, 84.8838);
		house(seversk, "улица Ленина", "120", 56.5990, 84.8720);
		house(seversk, "Коммунистический проспект", "51", 56.6067, 84.8868);

		Service one = new Service("svc1", "Такси Один", "+73822000001", "50;100;150", 5,
				"<p>Кешбэк 5% от стоимости каждой поездки. Кешбэком можно оплатить следующую поездку.</p>", 1, 2, 3, 4, 6, 8, 9);
		one.cities.add(tomsk);
		one.cities.add(seversk);
		one.tariffs.add(new Tariff("svc1.econom", "Эконом", "taxi", "FFC107", 100, 18, 4, 150));
		one.tariffs.add(new Tariff("svc1.comfort", "Комфорт", "taxi", "4CAF50", 150, 24, 6, 220));
		one.extras.add(new Extra(1, "Детское кресло", 100, 2));
		one.extras.add(new Extra(2, "Перевозка животных", 150, 1));
		one.sberOnlinePhone = "+79001112233";
		one.bankName = "Сбербанк";
		one.bankCardOwner = "Иван И.";
		Service two = new Service("svc2", "Такси Два", "+73822000002", "30;60", 0, "", 1, 2, 8);
		two.cities.add(tomsk);
		two.tariffs.add(new Tariff("svc2.start", "Старт", "taxi", "2196F3", 80, 16, 3, 130));
		two.tariffs.add(new Tariff("svc2.business", "Бизнес", "taxi", "212121", 250, 35, 8, 400));
		two.extras.add(new Extra(3, "Багаж", 50, 3));
		services.add(one);
		services.add(two);

		drivers.add(new Driver(one, "Иван", "Kia Rio", "белый", "А123ВС70", "+79000000001", 56.4800, 84.9600));
		drivers.add(new Driver(one, "Пётр", "Hyundai Solaris", "серый", "В456ОР70", "+79000000002", 56.4600, 84.9900));
		drivers.add(new Driver(two, "Сергей", "Skoda Octavia", "чёрный", "Е789КХ70", "+79000000003", 56.4900, 84.9800));
		drivers.add(new Driver(two, "Андрей", "Toyota Camry", "синий", "К012МН70", "+79000000004", 56.4700, 84.9600));
	}

	private void house(City city, String street, String house, double lat, double lon) {
		places.add(new Place(city, street, house, "", "", 2, lat, lon));
	}

	City city(String id) {
		for (City c : cities) if (c.id.equals(id)) return c;
		return null;
	}

	boolean served(City c) {
		for (Service s : services) if (s.cities.contains(c)) return true;
		return false;
	}

	Service service(String idOrName) {
		for (Service s : services) if (s.id.equals(idOrName) || s.name.equals(idOrName)) return s;
		return null;
	}

	Tariff tariff(Service s, String id) {
		for (Tariff t : s.tariffs) if (t.id.equals(id)) return t;
		return null;
	}

	/** Cities whose name holds the text; with no text all, the nearest first and fromCity before them. */
	List<City> findCities(String text, double[] near, String fromCity) {
		String q = text.trim().toLowerCase();
		List<City> result = new ArrayList<>();
		for (City c : cities) if (c.name.toLowerCase().contains(q)) result.add(c);
		if (q.isEmpty()) {
			if (near != null) result.sort((a, b) -> Double.compare(distance(near, new double[]{a.lat, a.lon}), distance(near, new double[]{b.lat, b.lon})));
			City from = city(fromCity);
			if (from != null) {
				result.remove(from);
				result.add(0, from);
			}
		}
		return result;
	}

	private static final Pattern STREET_HOUSE = Pattern.compile("^(.*?)[\\s,]+(\\d+\\S*)$");

	/**
	 * Text search in a city (any city when cityId is empty): points of interest by name, streets by
	 * name, and with a trailing number the houses of those streets whose number starts with it.
	 */
	List<Place> search(String cityId, String text, int max) {
		List<Place> result = new ArrayList<>();
		String q = text.trim().toLowerCase();
		if (q.isEmpty()) return result;
		String street = q, house = "";
		Matcher m = STREET_HOUSE.matcher(q);
		if (m.matches()) {
			street = m.group(1).trim();
			house = m.group(2);
		}
		Set<String> streets = new HashSet<>();
		for (Place p : places) {
			if (!cityId.isEmpty() && !p.city.id.equals(cityId)) continue;
			if (!p.object.isEmpty()) {
				if (p.object.toLowerCase().contains(q)) result.add(p);
			} else if (!street.isEmpty() && p.street.toLowerCase().contains(street)) {
				if (house.isEmpty() && streets.add(p.city.id + "|" + p.street))
					result.add(new Place(p.city, p.street, "", "", "Улица", 1, Double.NaN, Double.NaN));
				if (p.house.toLowerCase().startsWith(house)) result.add(p);
			}
		}
		return result.size() > max ? result.subList(0, max) : result;
	}

	/** The known house or point of interest nearest to the point, if within NEAREST_LIMIT_M. */
	Place nearest(double[] point) {
		Place best = null;
		double bestDistance = NEAREST_LIMIT_M;
		for (Place p : places) {
			double d = distance(point, new double[]{p.lat, p.lon});
			if (d < bestDistance) {
				best = p;
				bestDistance = d;
			}
		}
		return best;
	}

	/** Coordinates of a route location: its position, else its object name, else street and house. */
	double[] resolve(String cityId, String street, String house, String object, String position) {
		double[] p = parse(position);
		if (p != null) return p;
		for (Place pl : places) {
			if (!pl.city.id.equals(cityId)) continue;
			if (!object.isEmpty() ? pl.object.equalsIgnoreCase(object)
					: !house.isEmpty() && pl.street.equalsIgnoreCase(street) && pl.house.equalsIgnoreCase(house))
				return new double[]{pl.lat, pl.lon};
		}
		return null;
	}

	/** "lat,lon" with '.' decimals, or null; the client sends "0.0,0.0" when it knows no position. */
	static double[] parse(String s) {
		String[] parts = s == null ? new String[0] : s.split(",");
		if (parts.length != 2) return null;
		try {
			double[] p = {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
			return p[0] == 0 && p[1] == 0 ? null : p;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static String format(double lat, double lon) {
		return String.format(java.util.Locale.ROOT, "%.6f,%.6f", lat, lon);
	}

	/** Great-circle distance in metres. */
	static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}

package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.w3c.dom.Element;

/**
 * Stand-in for the taxi company's server, which can't be had. It is started in-process by the
 * tests and by the local start command (main, port 16112), and speaks the client's protocol:
 * TLS with the key in server.p12 (its certificate is the app's assets/server.cer), each message a
 * 4-byte big-endian length and UTF-8 XML, one reply per request in order. Every reply is computed
 * from the state it keeps (sessions, devices, orders, history, cashback, tickets, card bindings)
 * and from RefData. It also stands in for the SMS gateway (codes go to its log) and for the bank:
 * a card binding stays unpaid until a test calls completeBinding. Operator actions are its public
 * methods.
 */
public class TaxiServer {

	static final String KEYSTORE_PASSWORD = "taxistub";
	static final String[] FLAGS = {"enableCardPayment", "enableYookassaPayment", "enableSberOnlinePayment",
			"enableSberQRPayment", "assignedAutoCallEnabled", "g5CashbackEnabled", "taxiServerCashbackEnabled",
			"nameCashbackAsBonuses"};
	/** Commands an unregistered device may send. */
	static final Set<String> OPEN = new HashSet<>(Arrays.asList("sessionInit", "update", "getRegisterDeviceParams",
			"smsForRegisterDevice", "registerDevice", "getBestCities", "getBestAddresses", "getCityTimeZone", "getPrice",
			"getClientTariffDescription2", "getCashbackDescription"));

	/** Settings sent by sessionInit and registerDevice, and the bank's form address; tests may change them. */
	public final Map<String, String> config = new ConcurrentHashMap<>();
	/** How long an order stays in each status before it moves on by itself (ms). */
	public volatile long processMs = 2000, searchMs = 60000, arriveMs = 180000, boardMs = 60000, rideMs = 300000;

	final RefData data = new RefData();
	private final Map<String, Device> devices = new HashMap<>();
	private final Map<String, String> smsCodes = new HashMap<>();
	private final Map<Integer, Order> orders = new LinkedHashMap<>();
	private final Map<String, Integer> ticketCounters = new HashMap<>();
	private final ArrayDeque<String[]> broadcast = new ArrayDeque<>();
	private final Set<Integer> sessions = ConcurrentHashMap.newKeySet();
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private int nextOrderId = 1001, nextBindingId = 1;
	private int port;
	private ServerSocket listener;

	static final class Fail extends Exception {
		final String status;
		final int code;

		Fail(String status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}

		Fail(String message) {
			this("Error", 0, message);
		}
	}

	public TaxiServer(int port) {
		this.port = port;
		for (String f : FLAGS) config.put(f, "false");
		config.put("enableCardPayment", "true");
		config.put("g5CashbackEnabled", "true");
		config.put("taxiServerCashbackEnabled", "true");
		config.put("mapTileSrc", "OSM");
		config.put("minVersionCode", "0");
		config.put("isMultyOrderCorporateClient", "false");
		config.put("isOnTheHouseCorporateClient", "false");
		config.put("payFormUrl", "https://server.example/pay/"); // the bank's card form; empty when it has none
	}

	static void log(String line) {
		System.out.println("[server] " + line);
	}

	// ---- transport ----

	/** Listens on 127.0.0.1; after a stop, on the same port again. */
	public synchronized void start() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = keystore()) {
			ks.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		ServerSocket ss = ctx.getServerSocketFactory().createServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName(System.getProperty("stub.bind", "127.0.0.1")), port));
		port = ss.getLocalPort();
		listener = ss;
		Thread t = new Thread(() -> accept(ss), "stand-in server");
		t.setDaemon(true);
		t.start();
		log("listening on 127.0.0.1:" + port);
	}

	private InputStream keystore() throws IOException {
		InputStream in = TaxiServer.class.getResourceAsStream("server.p12");
		return in != null ? in : new FileInputStream(new File("stubs/server/server.p12"));
	}

	public int port() {
		return port;
	}

	/** Closes the listener and every connection; the state is kept for a later start. */
	public synchronized void stop() {
		try {
			if (listener != null) listener.close();
		} catch (IOException ignored) {
		}
		for (Socket s : sockets) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
		log("stopped");
	}

	private void accept(ServerSocket ss) {
		while (!ss.isClosed()) {
			try {
				Socket s = ss.accept();
				sockets.add(s);
				Thread t = new Thread(() -> serve(s), "stand-in connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket s) {
		int[] session = {0};
		log("client connected");
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true) {
				int length = in.readInt();
				if (length < 0 || length > (1 << 24)) break;
				byte[] request = new byte[length];
				in.readFully(request);
				byte[] reply = handle(session, new String(request, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
				out.writeInt(reply.length);
				out.write(reply);
				out.flush();
			}
		} catch (IOException e) {
			// the connection ended
		} finally {
			sockets.remove(s);
			sessions.remove(session[0]);
			log("client disconnected");
		}
	}

	/** One reply for one request, whatever it holds. */
	String handle(int[] session, String request) {
		String command = "";
		try {
			Element root = Xml.parse(request);
			command = Xml.text(root, "command");
			log("<- " + command);
			Xml x = new Xml();
			synchronized (this) {
				process(session, root, command, x);
			}
			log("-> " + command + " OK");
			return envelope(command, "OK", session[0], x.toString());
		} catch (Fail f) {
			log("-> " + command + " " + f.status + ": " + f.getMessage());
			int sid = f.status.equals("Invalid Session") ? 0 : session[0];
			return envelope(command, f.status, sid, "<error errorCode=\"" + f.code + "\">" + Xml.escape(f.getMessage()) + "</error>");
		} catch (Exception e) {
			log("-> " + command + " Error: " + e);
			return envelope(command, "Error", session[0], "<error errorCode=\"0\">Ошибка сервера</error>");
		}
	}

	private static String envelope(String command, String status, int sessionId, String payload) {
		return "<response command=\"" + Xml.escape(command) + "\" status=\"" + status + "\" sessionId=\"" + sessionId + "\">"
				+ payload + "</response>";
	}

	// ---- commands ----

	private void process(int[] session, Element root, String command, Xml x) throws Exception {
		long sid = Xml.num(root, "sessionId", 0);
		String uid = Xml.text(root, "deviceUid");
		Element body = null;
		for (Element e : Xml.children(root, null))
			if (!Arrays.asList("deviceUid", "sessionId", "command").contains(e.getNodeName())) body = e;
		Device dev = uid.isEmpty() ? null : devices.get(uid);
		if (!command.equals("sessionInit") && (session[0] == 0 || (sid != 0 && sid != session[0])))
			throw new Fail("Invalid Session", 0, "Сессия недействительна");
		if (!uid.isEmpty() && dev == null) throw new Fail("Unauthorized", 0, "Устройство не зарегистрировано");
		if (dev == null && !OPEN.contains(command)) throw new Fail("Требуется регистрация");
		tick();
		switch (command) {
			case "sessionInit": {
				int id;
				do id = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE); while (!sessions.add(id));
				sessions.remove(session[0]);
				session[0] = id;
				Element version = Xml.child(root, "version");
				boolean obsolete = Xml.num(version, "versionCode", 0) < Long.parseLong(config.get("minVersionCode"));
				x.open("settings").el("versionIsObsolete", obsolete);
				for (String f : FLAGS) x.el(f, Boolean.parseBoolean(config.get(f)));
				x.el("mapTileSrc", config.get("mapTileSrc"));
				clientSettings(x);
				x.open("taxiList");
				for (RefData.Service s : data.services)
					x.open("taxi").el("serviceId", s.id).el("name", s.name).el("dispPhone", s.dispPhone)
							.el("hasClientTariffDescription", true).el("hasCashbackDescription", s.cashbackPercent > 0)
							.el("enableSupportTickets", true).close();
				break;
			}
			case "update":
				update(dev, x);
				break;
			case "getProfile":
				x.open("profile").el("phone", dev.phone).el("name", "");
				break;
			case "getRegisterDeviceParams":
				x.open("registerDeviceParams").el("registerType", 1);
				break;
			case "smsForRegisterDevice": {
				String phone = phone(Xml.text(body, "phone"));
				String code = String.format("%04d", ThreadLocalRandom.current().nextInt(10000));
				smsCodes.put(phone, code);
				log("SMS code for " + phone + ": " + code);
				x.open("message").el("value", "SMS с кодом отправлена на " + phone);
				break;
			}
			case "registerDevice": {
				String phone = phone(Xml.text(body, "phone"));
				if (!Xml.text(body, "smsCode").equals(smsCodes.get(phone))) throw new Fail("Неверный код");
				smsCodes.remove(phone);
				Device d = new Device(UUID.randomUUID().toString().replace("-", ""), phone);
				devices.put(d.uid, d);
				log("device " + d.uid + " registered for " + phone);
				x.open("registerDevice").el("uid", d.uid);
				clientSettings(x);
				break;
			}
			case "deleteAccount":
				devices.remove(dev.uid);
				log("device " + dev.uid + " deleted");
				x.open("message").el("value", "Аккаунт удалён");
				break;
			case "getBestCities": {
				x.open("cities");
				for (RefData.City c : data.findCities(Xml.text(body, "partOfCityName"), RefData.parse(Xml.text(body, "coords")), Xml.text(body, "fromCity")))
					x.open("city").el("cityId", c.id).el("fullName", c.id).el("timeZone", c.timeZone).close();
				break;
			}
			case "getBestAddresses": {
				String coords = Xml.text(body, "coords");
				x.open("objects").el("coords", coords);
				List<RefData.Place> found = new ArrayList<>();
				if (Xml.num(body, "searchType", 1) == 2) {
					double[] p = RefData.parse(coords);
					RefData.Place near = p == null ? null : data.nearest(p);
					if (near != null) found.add(near);
				} else {
					found = data.search(Xml.text(body, "cityId"), Xml.text(body, "partOfAddress"), (int) Xml.num(body, "maxResults", 20));
				}
				for (RefData.Place p : found) place(x, p);
				break;
			}
			case "getCityTimeZone": {
				RefData.City c = data.city(Xml.text(body, "cityId"));
				if (c == null) throw new Fail("Город не найден");
				x.open("city").el("cityId", c.id).el("timeZone", c.timeZone);
				break;
			}
			case "getPrice":
				prices(dev, body, x);
				break;
			case "sendOrder":
				sendOrder(dev, body, x);
				break;
			case "cancelOrder": {
				Order o = own(dev, body);
				if (o.isFinal()) throw new Fail("Заказ уже завершён");
				cancel(o);
				x.open("message").el("value", "Заказ отменён");
				break;
			}
			case "changeOrderDriver": {
				Order o = own(dev, body);
				if (o.status != 5) throw new Fail("Сменить водителя сейчас нельзя");
				o.refused.add(o.driver);
				o.driver.busy = null;
				o.driver = null;
				o.chosen = null;
				setStatus(o, 3);
				x.open("message").el("value", "Ищем другой автомобиль");
				break;
			}
			case "carOnSiteMessageRead":
				own(dev, body).confirmCarOnSite = false;
				break;
			case "increaseOrderCost": {
				Order o = own(dev, body);
				long addition = Xml.num(body, "costAddition", -1);
				if (o.status != 3) throw new Fail("Поднять стоимость можно только во время поиска автомобиля");
				if (addition < o.active().addition) throw new Fail("Новая надбавка меньше текущей");
				for (Order.TariffOrder t : o.tariffs) t.addition = addition;
				log("order " + o.id + " cost addition " + addition);
				break;
			}
			case "processPrepayment": {
				Order o = own(dev, body);
				String cmd = Xml.text(body, "command");
				RefData.Service s = o.active().service;
				x.open("prepayment");
				if (o.prepaymentState != 1) x.el("error", "Предоплата по заказу не требуется");
				x.el("command", cmd);
				if (cmd.equals("getDetails"))
					x.el("amount", o.price()).el("sberOnlinePhone", s.sberOnlinePhone).el("bankName", s.bankName).el("bankCardOwner", s.bankCardOwner);
				else if (cmd.equals("confirm") && o.prepaymentState == 1) o.prepaymentState = 2;
				break;
			}
			case "getHistory2":
				history(dev, x);
				break;
			case "getCashBack":
				x.open("cashbackList");
				for (RefData.Service s : data.services)
					if (s.cashbackPercent > 0)
						x.open("cashback").el("taxies", s.name).el("balance", dev.balance(s) * 100L).close();
				break;
			case "getTaxiServerCashback": {
				int total = 0;
				StringBuilder text = new StringBuilder();
				for (RefData.Service s : data.services) {
					total += dev.balance(s);
					text.append(s.cashbackText);
				}
				x.open("cashback").el("total", total).el("cashbackDescription", text);
				break;
			}
			case "getClientTariffDescription2": {
				RefData.Service s = data.service(Xml.text(body, "name"));
				if (s == null) throw new Fail("Служба не найдена");
				x.open("message").el("value", s.tariffHtml());
				break;
			}
			case "getCashbackDescription": {
				String name = Xml.text(body, "name");
				StringBuilder text = new StringBuilder();
				for (RefData.Service s : data.services)
					if (name.isEmpty() || s == data.service(name)) text.append(s.cashbackText);
				if (text.length() == 0) throw new Fail("Описание не найдено");
				x.open("message").el("value", text);
				break;
			}
			case "supportTicket": {
				String service = Xml.text(body, "taxiServiceId"), message = Xml.text(body, "message");
				if (data.service(service) == null) throw new Fail("Служба не найдена");
				if (message.isEmpty()) throw new Fail("Пустое сообщение");
				int id = ticketCounters.merge(service, 1, Integer::sum);
				Device.Ticket t = new Device.Ticket(service, id, System.currentTimeMillis());
				t.add(1, message, true);
				dev.tickets.add(t);
				log("ticket " + service + "/" + id + " opened: " + message);
				x.open("supportTicket").el("ticketId", id);
				break;
			}
			case "supportMessage": {
				String message = Xml.text(body, "message");
				if (message.isEmpty()) throw new Fail("Пустое сообщение");
				ticket(dev, body).add(1, message, true);
				log("ticket " + Xml.text(body, "taxiServiceId") + "/" + Xml.text(body, "ticketId") + " message: " + message);
				break;
			}
			case "supportMessageRead": {
				Device.Ticket t = ticket(dev, body);
				long id = Xml.num(body, "messageId", 0);
				for (Device.Msg m : t.messages)
					if (m.id == id && !m.read) {
						m.read = true;
						t.updated = System.currentTimeMillis();
					}
				break;
			}
			case "getSupportTickets": {
				long from = Xml.num(body, "fromTime", 0);
				x.open("tickets");
				for (Device.Ticket t : dev.tickets) if (t.updated >= from) t.write(x);
				break;
			}
			case "getSupportTicketById":
				ticket(dev, body).write(x);
				break;
			case "bindCard":
			case "ykBindCard": {
				Device.Binding b = new Device.Binding("b" + nextBindingId++, command.equals("bindCard") ? 1 : 2);
				dev.bindings.add(b);
				log("card binding " + b.id + " pending; it stays unpaid until completeBinding");
				String form = config.get("payFormUrl");
				x.open("TestPay").el("PayUrl", form.isEmpty() ? "" : form + b.id);
				if (b.kind == 2) x.el("TestOrderBankId", b.id);
				break;
			}
			case "cancelTestPayCommand":
			case "ykCancelTestPayCommand":
				for (Device.Binding b : dev.bindings)
					if (b.state.equals("pending") && b.kind == (command.equals("cancelTestPayCommand") ? 1 : 2)) {
						b.state = "cancelled";
						log("card binding " + b.id + " cancelled");
					}
				break;
			case "bindingCardComplete":
				for (Device.Binding b : dev.bindings)
					if (b.state.equals("pending")) log("card binding " + b.id + " still unpaid");
				break;
			case "getBindings":
				x.open("Bindings").open("BindingInfoList");
				for (Device.Binding b : dev.bindings) if (b.kind == 1 && b.state.equals("done")) b.write(x);
				break;
			case "unbindCard": {
				Device.Binding b = dev.binding(Xml.text(body, "BindingId"));
				if (b == null || !b.state.equals("done")) throw new Fail("Карта не найдена");
				dev.bindings.remove(b);
				log("card " + b.id + " unbound");
				break;
			}
			case "ykGetBindingInfo": {
				Device.Binding b = dev.binding(Xml.text(body, "TestOrderBankId"));
				String state = b == null ? "" : b.state;
				x.open("GetBindingInfo").el("BindingState", state.equals("pending") ? 1 : state.equals("done") ? 2 : 3);
				if (state.equals("done")) b.write(x);
				break;
			}
			default:
				throw new Fail("Неизвестная команда " + command);
		}
	}

	private void clientSettings(Xml x) {
		x.open("clientSettings").el("isMultyOrderCorporateClient", Boolean.parseBoolean(config.get("isMultyOrderCorporateClient")))
				.el("isOnTheHouseCorporateClient", Boolean.parseBoolean(config.get("isOnTheHouseCorporateClient"))).close();
	}

	/** "+7" and ten digits from what the client typed. */
	private static String phone(String typed) throws Fail {
		String digits = typed.replaceAll("\\D", "");
		if (digits.length() == 10) digits = "7" + digits;
		if (digits.length() == 11 && digits.charAt(0) == '8') digits = "7" + digits.substring(1);
		if (digits.length() != 11 || digits.charAt(0) != '7') throw new Fail("Неверный номер телефона");
		return "+" + digits;
	}

	private void place(Xml x, RefData.Place p) {
		x.open("object").el("cityId", p.city.id).el("fullName", p.city.id).el("timeZone", p.city.timeZone)
				.el("streetName", p.street).el("house", p.house).el("entrance", "").el("objectName", p.object)
				.el("type", p.type).el("typeName", p.typeName)
				.el("position", p.hasPosition() ? RefData.format(p.lat, p.lon) : "")
				.el("supportedCity", data.served(p.city)).close();
	}

	private void update(Device dev, Xml x) {
		long now = System.currentTimeMillis();
		x.open("orders");
		if (dev != null)
			for (Order o : new ArrayList<>(dev.orders)) {
				o.writeCurrent(x, now, arriveMs, rideMs);
				if (o.isFinal()) dev.orders.remove(o);
			}
		x.close().open("systemMessages");
		List<String[]> messages = new ArrayList<>(broadcast);
		broadcast.clear();
		if (dev != null) {
			messages.addAll(dev.messages);
			dev.messages.clear();
		}
		for (String[] m : messages) x.open("message").el("text", m[0]).el("needDispCall", m[1]).close();
		x.close().open("support");
		List<String[]> keys = new ArrayList<>();
		if (dev != null)
			for (Device.Ticket t : dev.tickets)
				for (Device.Msg m : t.messages)
					if (m.type == 2 && !m.read) keys.add(new String[]{t.service, "" + t.id, "" + m.id});
		x.el("newMessagesCount", keys.size()).open("newMessageKeys");
		for (String[] k : keys) x.open("message").el("taxiId", k[0]).el("ticketId", k[1]).el("messageId", k[2]).close();
	}

	/** The route's locations and resolved points; the pickup must resolve in a served city. */
	private RefData.City route(Element order, Order into) throws Fail {
		List<Element> locations = Xml.children(Xml.child(order, "route"), "location");
		for (Element l : locations) {
			Map<String, String> fields = new LinkedHashMap<>();
			for (Element f : Xml.children(l, null)) fields.put(f.getNodeName(), f.getTextContent());
			double[] p = data.resolve(Xml.text(l, "cityId"), Xml.text(l, "streetName"), Xml.text(l, "house"),
					Xml.text(l, "objectName"), Xml.text(l, "position"));
			if (into.route.isEmpty() && p == null) throw new Fail("Error", 1, "Не удалось определить адрес подачи");
			into.route.add(fields);
			if (p != null) into.points.add(p);
		}
		if (locations.isEmpty()) throw new Fail("Error", 1, "Не указан адрес подачи");
		RefData.City city = data.city(Xml.text(locations.get(0), "cityId"));
		if (city == null || !data.served(city)) throw new Fail("Error", 1, "Город не обслуживается");
		into.open = into.points.size() < 2;
		return city;
	}

	/** Route length with the road factor, in km. */
	private static double km(Order o) {
		double m = 0;
		for (int i = 1; i < o.points.size(); i++) m += RefData.distance(o.points.get(i - 1), o.points.get(i));
		return m * RefData.ROAD_FACTOR / 1000;
	}

	/** Extras the request asks of this service, at most maxAmount each, into the order; their cost. */
	private static long extras(Element order, RefData.Service s, Order into) {
		long cost = 0;
		for (Element e : Xml.children(Xml.child(order, "additionalServices"), "s")) {
			if (!Xml.text(e, "taxiId").equals(s.id)) continue;
			for (RefData.Extra extra : s.extras)
				if (extra.id == Xml.num(e, "id", -1)) {
					int count = (int) Math.min(extra.maxAmount, Xml.num(e, "count", 0));
					if (count <= 0) continue;
					cost += extra.cost * count;
					into.extraCounts.put(extra, count);
					into.extras.put(extra.name, count);
				}
		}
		return cost;
	}

	private long full(RefData.Tariff t, Order o, long extras) {
		double km = km(o);
		return t.price(km, km / RefData.SPEED_KMH * 60, o.open) + extras;
	}

	/** Bonuses the device can pay with at this service, up to the price (hundredths). */
	private static long bonus(Device dev, RefData.Service s, long full) {
		return dev == null ? 0 : Math.min(dev.balance(s) * 100L, full);
	}

	private void prices(Device dev, Element body, Xml x) throws Fail {
		Order o = new Order(0, dev);
		RefData.City city = route(body, o);
		int payment = (int) Xml.num(body, "paymentMethod", 1);
		x.open("prices");
		int count = 0;
		for (RefData.Service s : data.services) {
			if (!s.cities.contains(city) || !s.payments.contains(payment)) continue;
			count++;
			long extras = extras(body, s, o);
			x.open("taxiService").el("taxiServiceName", s.name).el("taxiServiceId", s.id).el("taxiServicePreliminaryDeclSec", s.declSec);
			for (RefData.Tariff t : s.tariffs) {
				long full = full(t, o, extras), bonus = bonus(dev, s, full);
				x.empty("price", "tariffId", t.id, "tariffName", t.name, "price", "" + (full - bonus), "tariffDesc", t.describe(),
						"priceComment", "", "tariffShortName", t.name, "tariffIconName", t.icon, "tariffIconColor", t.color,
						"approximateCost", "0", "cashback", "0", "discount", "" + bonus, "discountType", bonus > 0 ? "32" : "0",
						"availableReqAutoTimes", "", "tariffPriceType", "" + o.priceType(), "paymentType", "" + payment,
						"cantCreateWarning", "", "beforeCreateWarning", "");
			}
			x.open("additionalServices");
			for (RefData.Extra e : s.extras)
				x.open("s").el("id", e.id).el("cost", e.cost).el("relativeCost", 0).el("maxAmount", e.maxAmount).el("name", e.name).close();
			x.close().close();
		}
		if (count == 0) throw new Fail("Error", 1, "Нет служб для этого адреса и способа оплаты");
	}

	private void sendOrder(Device dev, Element body, Xml x) throws Fail {
		if (dev.hasActiveOrder() && !Boolean.parseBoolean(config.get("isMultyOrderCorporateClient")))
			throw new Fail("У вас уже есть активный заказ");
		Order o = new Order(nextOrderId, dev);
		RefData.City city = route(body, o);
		o.reqAutoTime = Xml.num(body, "reqAutoTime", 0);
		o.preorder = o.reqAutoTime > o.filingTime + 15 * 60000;
		o.comment = Xml.text(body, "comment");
		o.paymentMethod = (int) Xml.num(body, "paymentMethod", 1);
		o.payUsingCashback = Xml.bool(body, "payUsingCashback");
		if (o.paymentMethod == 2 || o.paymentMethod == 6) {
			Device.Binding b = dev.binding(Xml.text(Xml.child(body, "BindingInfo"), "BindingId"));
			if (b == null || !b.state.equals("done") || b.kind != (o.paymentMethod == 2 ? 1 : 2)) throw new Fail("Карта не привязана");
		}
		Map<RefData.Service, Long> extras = new HashMap<>();
		for (String id : Xml.text(body, "taxiFilter").split(";")) {
			if (id.trim().isEmpty()) continue;
			RefData.Tariff t = null;
			RefData.Service s = null;
			for (RefData.Service candidate : data.services)
				if (data.tariff(candidate, id.trim()) != null) {
					s = candidate;
					t = data.tariff(candidate, id.trim());
				}
			if (t == null || !s.cities.contains(city) || !s.payments.contains(o.paymentMethod))
				throw new Fail("Тариф недоступен: " + id.trim());
			if (!extras.containsKey(s)) extras.put(s, extras(body, s, o));
			long full = full(t, o, extras.get(s));
			o.tariffs.add(new Order.TariffOrder(t, s, full, o.payUsingCashback ? bonus(dev, s, full) : 0));
		}
		if (o.tariffs.isEmpty()) throw new Fail("Не выбран тариф");
		nextOrderId++;
		orders.put(o.id, o);
		dev.orders.add(o);
		log("received " + o);
		x.open("message").el("value", "Заказ принят");
	}

	private Order own(Device dev, Element body) throws Fail {
		Order o = orders.get((int) Xml.num(body, "orderId", 0));
		if (o == null || o.device != dev) throw new Fail("Заказ не найден");
		return o;
	}

	private Device.Ticket ticket(Device dev, Element body) throws Fail {
		Device.Ticket t = dev.ticket(Xml.text(body, "taxiServiceId"), Xml.num(body, "ticketId", 0));
		if (t == null) throw new Fail("Обращение не найдено");
		return t;
	}

	private void history(Device dev, Xml x) {
		x.open("services");
		for (RefData.Service s : data.services) {
			x.open("history", "taxiId", s.id, "taxiName", s.name).open("orders");
			for (Order o : dev.history) if (o.active().service == s) o.writeHistory(x);
			x.close().open("cashbackOperations");
			for (Device.Op op : dev.ops)
				if (op.service == s)
					x.open("op").el("operTime", op.time).el("delta", op.delta).el("total", op.total).el("comment", op.comment).close();
			x.close().close();
		}
	}

	// ---- the order's life ----

	/** Moves every order on whose time in its status has run out. */
	private void tick() {
		long now = System.currentTimeMillis();
		for (Order o : orders.values()) {
			boolean moved = true;
			while (moved) {
				long t = now - o.since;
				moved = false;
				if (o.status == 0 && t >= processMs) moved = setStatus(o, 3);
				else if (o.status == 3 && t >= searchMs
						&& (!o.preorder || now >= o.reqAutoTime - o.active().service.declSec * 1000L)) moved = assign(o);
				else if (o.status == 5 && t >= arriveMs) moved = arrive(o);
				else if (o.status == 4 && t >= boardMs) moved = setStatus(o, 6);
				else if (o.status == 6 && t >= rideMs) moved = finishOrder(o);
			}
		}
	}

	private boolean setStatus(Order o, int status) {
		o.status = status;
		o.since = System.currentTimeMillis();
		log("order " + o.id + " status " + status);
		return true;
	}

	/** The nearest free driver of a requested service; false when there is none. */
	private boolean assign(Order o) {
		RefData.Driver best = null;
		double bestDistance = Double.MAX_VALUE;
		for (RefData.Driver d : data.drivers) {
			boolean requested = false;
			for (Order.TariffOrder t : o.tariffs) requested |= t.service == d.service;
			double distance = RefData.distance(new double[]{d.lat, d.lon}, o.points.get(0));
			if (d.busy == null && requested && !o.refused.contains(d) && distance < bestDistance) {
				best = d;
				bestDistance = distance;
			}
		}
		if (best == null) return false;
		best.busy = o;
		o.driver = best;
		o.driverFrom = new double[]{best.lat, best.lon};
		for (Order.TariffOrder t : o.tariffs)
			if (o.chosen == null && t.service == best.service) o.chosen = t;
		log("order " + o.id + " driver " + best.name + " (" + best.plate + "), tariff " + o.chosen.tariff.id);
		return setStatus(o, 5);
	}

	private boolean arrive(Order o) {
		o.confirmCarOnSite = true;
		o.driver.lat = o.points.get(0)[0];
		o.driver.lon = o.points.get(0)[1];
		return setStatus(o, 4);
	}

	private void release(Order o) {
		o.endTime = System.currentTimeMillis();
		if (o.driver != null) o.driver.busy = null;
		o.device.history.add(o);
	}

	private boolean finishOrder(Order o) {
		Order.TariffOrder t = o.active();
		o.cost = t.price();
		int spent = (int) (t.discount / 100), earned = (int) (o.cost * t.service.cashbackPercent / 10000);
		if (spent > 0) o.device.addCashback(t.service, -spent, "Оплата бонусами заказа " + o.id);
		if (earned > 0) o.device.addCashback(t.service, earned, "Начисление за заказ " + o.id);
		o.cashbackDelta = earned - spent;
		o.cashbackTotal = o.device.balance(t.service);
		double[] last = o.points.get(o.points.size() - 1);
		o.driver.lat = last[0];
		o.driver.lon = last[1];
		release(o);
		return setStatus(o, 1);
	}

	private void cancel(Order o) {
		release(o);
		setStatus(o, 2);
	}

	// ---- operator and test API ----

	/** Moves the order on to the status, through the ones between; false when it can't. */
	private synchronized boolean advance(int orderId, int target) {
		tick();
		Order o = orders.get(orderId);
		List<Integer> chain = Arrays.asList(0, 3, 5, 4, 6, 1);
		if (o == null || chain.indexOf(o.status) < 0 || chain.indexOf(o.status) >= chain.indexOf(target)) return false;
		while (o.status != target) {
			boolean moved = o.status == 0 || o.status == 3 ? assign(o)
					: o.status == 5 ? arrive(o) : o.status == 4 ? setStatus(o, 6) : finishOrder(o);
			if (!moved) return false;
		}
		return true;
	}

	public boolean assignDriver(int orderId) {
		return advance(orderId, 5);
	}

	public boolean carOnSite(int orderId) {
		return advance(orderId, 4);
	}

	public boolean startRide(int orderId) {
		return advance(orderId, 6);
	}

	public boolean finish(int orderId) {
		return advance(orderId, 1);
	}

	/** Asks the client to prepay the order (prepaymentState 1). */
	public synchronized boolean requirePrepayment(int orderId) {
		Order o = orders.get(orderId);
		if (o == null || o.isFinal()) return false;
		o.prepaymentState = 1;
		return true;
	}

	/** The prepayment has arrived (prepaymentState 4). */
	public synchronized boolean confirmPrepayment(int orderId) {
		Order o = orders.get(orderId);
		if (o == null || o.prepaymentState == 0) return false;
		o.prepaymentState = 4;
		return true;
	}

	public synchronized Order order(int orderId) {
		tick();
		return orders.get(orderId);
	}

	/** Id of the last order received, or 0. */
	public synchronized int lastOrderId() {
		return nextOrderId > 1001 ? nextOrderId - 1 : 0;
	}

	/** The support operator's reply: an unread message in the ticket; its id, or 0 when there is no such ticket. */
	public synchronized int replyToTicket(String taxiServiceId, int ticketId, String text) {
		for (Device d : devices.values()) {
			Device.Ticket t = d.ticket(taxiServiceId, ticketId);
			if (t != null) {
				log("operator reply to ticket " + taxiServiceId + "/" + ticketId + ": " + text);
				return t.add(2, text, false).id;
			}
		}
		return 0;
	}

	/** A system message for the devices of the phone, or for the next update of anyone when phone is null. */
	public synchronized void queueSystemMessage(String phone, String text, boolean needDispCall) {
		String[] m = {text, needDispCall ? "1" : "0"};
		if (phone == null) broadcast.add(m);
		for (Device d : devices.values()) if (d.phone.equals(phone)) d.messages.add(m);
	}

	/** The last SMS code sent to the phone and not used yet, or null. */
	public synchronized String lastSmsCode(String phone) {
		try {
			return smsCodes.get(phone(phone));
		} catch (Fail e) {
			return null;
		}
	}

	/** Credits (or with a negative amount debits) cashback of the service to the devices of the phone. */
	public synchronized void addCashback(String phone, String serviceId, int amount, String comment) {
		for (Device d : devices.values()) if (d.phone.equals(phone)) d.addCashback(data.service(serviceId), amount, comment);
	}

	/** The bank's side of a card binding: completes the newest pending binding of the phone's devices; its BindingId, or null. */
	public synchronized String completeBinding(String phone, String cardNumber, String expiry) {
		Device.Binding found = null;
		for (Device d : devices.values())
			if (d.phone.equals(phone))
				for (Device.Binding b : d.bindings) if (b.state.equals("pending")) found = b;
		if (found == null) return null;
		found.state = "done";
		found.maskedPan = cardNumber.substring(0, 6) + "X".repeat(cardNumber.length() - 10) + cardNumber.substring(cardNumber.length() - 4);
		found.expiry = expiry;
		log("card binding " + found.id + " completed: " + found.maskedPan);
		return found.id;
	}

	public String completeBinding(String phone) {
		return completeBinding(phone, "4111111111111111", "203012");
	}

	/**
	 * Runs the stand-in on 16112 (or the port given) until killed. Operator lines on stdin:
	 * assign|onsite|ride|finish ORDER, prepay ORDER, reply SERVICE TICKET TEXT, message TEXT.
	 */
	public static void main(String[] args) throws Exception {
		TaxiServer server = new TaxiServer(args.length > 0 ? Integer.parseInt(args[0]) : 16112);
		server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			String[] w = line.trim().split("\\s+", 4);
			try {
				boolean done = switch (w[0]) {
					case "assign" -> server.assignDriver(Integer.parseInt(w[1]));
					case "onsite" -> server.carOnSite(Integer.parseInt(w[1]));
					case "ride" -> server.startRide(Integer.parseInt(w[1]));
					case "finish" -> server.finish(Integer.parseInt(w[1]));
					case "prepay" -> server.requirePrepayment(Integer.parseInt(w[1]));
					case "reply" -> server.replyToTicket(w[1], Integer.parseInt(w[2]), w[3]) > 0;
					case "message" -> {
						server.queueSystemMessage(null, line.trim().substring(7).trim(), false);
						yield true;
					}
					default -> false;
				};
				log(done ? "done" : "not done: " + line);
			} catch (RuntimeException e) {
				log("not done: " + line);
			}
		}
		Thread.currentThread().join();
	}
}

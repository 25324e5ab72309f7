package server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Part of the stand-in for the taxi company's server (the real one can't be had): what it keeps
 * for one registered device: orders and their history, cashback, support tickets, card bindings
 * and system messages waiting for the next update.
 */
final class Device {

	static final class Op {
		final RefData.Service service;
		final long time;
		final int delta, total;
		final String comment;

		Op(RefData.Service service, long time, int delta, int total, String comment) {
			this.service = service;
			this.time = time;
			this.delta = delta;
			this.total = total;
			this.comment = comment;
		}
	}

	static final class Msg {
		final int id, type;
		final long time;
		final String text;
		boolean read;

		Msg(int id, int type, long time, String text, boolean read) {
			this.id = id;
			this.type = type;
			this.time = time;
			this.text = text;
			this.read = read;
		}
	}

	static final class Ticket {
		final String service;
		final int id;
		final long created;
		long updated;
		final List<Msg> messages = new ArrayList<>();

		Ticket(String service, int id, long created) {
			this.service = service;
			this.id = id;
			this.created = created;
			this.updated = created;
		}

		Msg add(int type, String text, boolean read) {
			updated = System.currentTimeMillis();
			Msg m = new Msg(messages.size() + 1, type, updated, text, read);
			messages.add(m);
			return m;
		}

		void write(Xml x) {
			x.open("ticket").el("id", id).el("taxiServiceId", service).el("state", 0)
					.el("createTime", created).el("updateTime", updated).open("messages");
			for (Msg m : messages)
				x.open("msg").el("id", m.id).el("createTime", m.time).el("type", m.type)
						.el("readStatus", m.read).el("message", m.text).close();
			x.close().close();
		}
	}

	/** A card binding: kind 1 = Sberbank flow, 2 = YooKassa flow; state pending, done or cancelled. */
	static final class Binding {
		final String id;
		final int kind;
		String state = "pending", maskedPan = "", expiry = "";

		Binding(String id, int kind) {
			this.id = id;
			this.kind = kind;
		}

		void write(Xml x) {
			x.open("BindingInfo").el("BindingId", id).el("MaskedPan", maskedPan).el("ExpiryDate", expiry)
					.el("AcquiringKind", kind).el("WayOfPayment", kind == 1 ? 2 : 6).el("Title", "").close();
		}
	}

	final String uid, phone;
	final List<Order> orders = new ArrayList<>();
	final List<Order> history = new ArrayList<>();
	final List<Op> ops = new ArrayList<>();
	final List<Ticket> tickets = new ArrayList<>();
	final List<Binding> bindings = new ArrayList<>();
	final Deque<String[]> messages = new ArrayDeque<>();

	Device(String uid, String phone) {
		this.uid = uid;
		this.phone = phone;
	}

	/** Cashback balance with the service, in whole roubles (points). */
	int balance(RefData.Service s) {
		int total = 0;
		for (Op op : ops) if (op.service == s) total = op.total;
		return total;
	}

	void addCashback(RefData.Service s, int delta, String comment) {
		ops.add(new Op(s, System.currentTimeMillis(), delta, balance(s) + delta, comment));
	}

	Ticket ticket(String service, long id) {
		for (Ticket t : tickets) if (t.service.equals(service) && t.id == id) return t;
		return null;
	}

	Binding binding(String id) {
		for (Binding b : bindings) if (b.id.equals(id)) return b;
		return null;
	}

	boolean hasActiveOrder() {
		for (Order o : orders) if (!o.isFinal()) return true;
		return false;
	}
}

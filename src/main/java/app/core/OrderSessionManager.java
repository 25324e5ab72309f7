/*
 * Keeps the client-side view of the taxi session and updates it from server responses, then tells
 * registered listeners. onSuccess passes each response to handleEvent, which switches on the
 * command name, casts the response to its subtype, updates cached orders, bindings, history,
 * support tickets or feature flags, and fires numeric progress codes. After that it forwards the
 * response to every listener's onSuccess. Error responses skip both the state update and that
 * forwarding. Failures are shown as a message and then sent to onError. Much of the state is
 * shared with AppConfig.registration and AppConfig.orders, and several handlers trigger new
 * refresh requests through the latter.
 */
package app.core;

import android.text.TextUtils;

import app.server.CashBackResponse;
import app.server.MessageResponse;
import app.server.ProfileResponse;
import app.server.RawResponse;
import app.server.RegisterDeviceResponse;
import app.server.ResponseListener;
import app.server.ResultMessage;
import app.server.ServerResponse;
import app.server.SettingsResponse;
import app.server.UpdateResponse;
import app.server.SupportTicketsResponse;
import app.server.TicketResponse;
import app.server.TripHistoryResponse;
import app.server.PriceListResponse;
import app.taxi.ui.Notifications;
import app.base.App;
import app.util.Formatter;
import app.util.Logger;
import app.messaging.Messenger;
import app.util.XmlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class OrderSessionManager implements ResponseListener {

	public static boolean rateDialogShown = false;
	/**
	 * Read by getCurrentCity; setRegionCode writes the same value to registration and the
	 * formatter as well.
	 */
	public String regionCode = "1";
	public int newMessagesCount = 0;
	/**
	 * Replaced by applySessionState; its multiOrderCorporate flag decides how updateOrderList
	 * picks the selected order.
	 */
	private CorporateClientSettings sessionState = new CorporateClientSettings();
	/**
	 * Replaced as a whole on each update response, and getOrders hands out this live list rather
	 * than a copy.
	 */
	private ArrayList<TaxiOrder> orders = new ArrayList<>();
	/**
	 * Recomputed by updateOrderList on every update; setSelectedOrder can overwrite it in between.
	 */
	private TaxiOrder selectedOrder;
	/**
	 * Callbacks run synchronously in registration order; addListener refuses duplicates.
	 */
	private Vector<OrderCallback> listeners = new Vector<>();
	/**
	 * Null until getOrderDraft creates one lazily. It is cleared after a successful sendOrder, and
	 * getPrice results apply only to this exact instance.
	 */
	private Order orderDraft;
	/**
	 * Kept sorted by updatedAt, newest first, by mergeSupportTickets.
	 */
	private ArrayList<SupportTicket> supportTickets = new ArrayList<>();

	public ArrayList<SortableKey> newMessageKeys = new ArrayList<>();
	private SupportTicket chosenTicket = null;
	/**
	 * It is public, so code elsewhere can release the freeze that value 2 places on
	 * updateNewMessageKeys.
	 */
	public int newMessagesState = 0;

	private ArrayList<BindingInfo> bindings = new ArrayList<>();
	/**
	 * Makes the first update response fire progress 2 once per instance; later updates fire only
	 * 4.
	 */
	private boolean updateSeen;
	private boolean cardPaymentEnabled = false;
	private boolean yookassaPaymentEnabled = false;
	private boolean sberOnlinePaymentEnabled = false;
	private boolean sberQRPaymentEnabled = false;
	private boolean assignedAutoCallEnabled = false;
	private boolean g5CashbackEnabled = false;
	private boolean taxiServerCashbackEnabled = false;
	private boolean nameCashbackAsBonuses = false;
	private int displayMode = 1;
	private boolean versionObsolete = false;

	/**
	 * Every update appends its system messages without deduplication; entries leave only through
	 * removeAlert.
	 */
	private ArrayList<StatusMessage> alerts = new ArrayList<>();

	public ArrayList<Trip> history = new ArrayList<>();
	/**
	 * Stays null until the first getCashBack response arrives.
	 */
	public List<CashbackBalance> cashBacks;
	public boolean hasCashbackDescription;
	public boolean hasTariffDescription;

	public String profileName;
	public String profilePhone;

	private void dispatchError(ResultMessage result) {
		for (OrderCallback l: listeners)
			l.onError(result);
	}

	/**
	 * Runs after the switch in handleEvent, so each listener's onSuccess already sees the updated
	 * state.
	 */
	private void dispatchEvent(ServerResponse e) {
		for (OrderCallback l: listeners) {
			l.onSuccess(e);
		}
	}

	/**
	 * Each cast assumes the command name matches the response subclass. A mismatch throws to
	 * onSuccess, where it is logged, and then no listener receives onSuccess.
	 */
	private void handleEvent(ServerResponse response) throws Exception {

		if (response.isError())
			return;

		switch (response.getCommand()) {

			case "callToDriver":
			case "changeOrderDriver":
			case "cancelOrder": {
				MessageResponse m = (MessageResponse) response;
				AppConfig.showMessage(m.message);
				break;
			}

			case "getHistory2":
				// The list is swapped by reference, not merged, so trips missing from the new
				// response disappear.
				history = ((TripHistoryResponse) response).trips;
				break;

			case "getBindings": {
				bindings = BindingInfo.fromXmlList(XmlUtils.getChild(((RawResponse) response).getElement(), "Bindings"));
				BindingInfo selectedBinding = AppConfig.registration.getSelectedCard();
				boolean found = false;
				for (BindingInfo binding: bindings) {
					if (binding.isSameBinding(selectedBinding)) {
						found = true;
						break;
					}
				}
				// the selected binding is dropped when the server no longer lists it
				if (!found)
					AppConfig.registration.setSelectedCard(null);
				break;
			}

			case "sendOrder": {
				// Dropping the draft makes the next getOrderDraft call build a fresh empty one.
				orderDraft = null;
				notifyStateChanged(7);
				break;
			}

			case "registerDeviceByFirebase":
			case "registerDevice": {
				RegisterDeviceResponse m = (RegisterDeviceResponse) response;
				// The uid must be stored before the refresh calls below, because hasPhone and the
				// server requests depend on it.
				AppConfig.registration.setUid(m.uid);
				notifyStateChanged(3);
				applySessionState(m.user);
				AppConfig.orders.refresh();
				// Unlike sessionInit, registration always requests the full refresh, since a uid
				// has just been set.
				AppConfig.orders.refreshAll();
				break;
			}

			case "getProfile": {
				ProfileResponse p = (ProfileResponse) response;
				profileName = p.name;
				profilePhone = p.phone;
				break;
			}

			case "smsForRegisterDevice": {
				AppConfig.showMessage("SMS с кодом отправлена");
				break;
			}

			case "getCashBack": {
				cashBacks = ((CashBackResponse) response).cashBacks;
				break;
			}

			case "getSupportTickets": {
				SupportTicketsResponse m = (SupportTicketsResponse) response;
				// An empty ticket list leaves the cache unchanged and fires no progress 11.
				if (m.tickets.size() > 0) {
					mergeSupportTickets(m.tickets);
					notifyStateChanged(11);
				}
				break;
			}
			case "getSupportTicketById":
				selectSupportTicket(((TicketResponse) response).ticket);
				break;
			case "update": {
				UpdateResponse result = (UpdateResponse) response;

					// The order list is swapped before alerts, message keys and progress events, so
					// listeners notified below already see the new orders.
					updateOrderList(result.orders);

				for (StatusMessage msg: result.systemMessages)
					alerts.add(msg);

				// The count is stored even while updateNewMessageKeys is frozen in state 2.
				newMessagesCount = result.newMessagesCount;
				updateNewMessageKeys(result.newMessageKeys);

				notifyStateChanged(4);
				if (!updateSeen) {
					updateSeen = true;
					notifyStateChanged(2);
				}
				break;
			}

			case "sessionInit": {

				SettingsResponse m = (SettingsResponse) response;
				// An obsolete version fires progress 1 and breaks out of the switch. The flags,
				// taxi list and user settings keep their earlier values, but dispatchEvent still
				// runs.
				versionObsolete = m.versionIsObsolete;

				if (versionObsolete) {
					notifyStateChanged(1);
					break;
				}

				// Both flags are reset and then OR-ed across services, so each ends true if any
				// service has a description. A null taxiList leaves both false and keeps the
				// stored service list.
				hasTariffDescription = false;
				hasCashbackDescription = false;
				List<TaxiInfo> tl = m.taxiList;
				if (tl != null) {
					for (TaxiInfo i : tl) {
						hasTariffDescription |= i.hasTariffDescription;
						hasCashbackDescription |= i.hasCashbackDescription;
					}

					AppConfig.registration.setTaxiServicesInfo(m.taxiList);
				}

				cardPaymentEnabled = m.cardPaymentEnabled;
				yookassaPaymentEnabled = m.yookassaPaymentEnabled;
				sberOnlinePaymentEnabled = m.sberOnlinePaymentEnabled;
				sberQRPaymentEnabled = m.sberQRPaymentEnabled;
				assignedAutoCallEnabled = m.assignedAutoCallEnabled;
				g5CashbackEnabled = m.g5CashbackEnabled;
				taxiServerCashbackEnabled = m.taxiServerCashbackEnabled;
				nameCashbackAsBonuses = m.nameCashbackAsBonuses;

				// User settings are applied before the draft resolves its state, so a payment
				// method forced there is already in place. getOrderDraft creates a draft if none
				// exists.
				applySessionState(m.user);

				getOrderDraft().resolveState();

				// TextUtils.equals treats two nulls as equal, so progress 14 fires only when the
				// tile source really changes.
				if (!TextUtils.equals(AppConfig.registration.getMapTileSrc(), m.mapTileSrc)) {
					AppConfig.registration.setMapTileSrc(m.mapTileSrc);
					notifyStateChanged(14);
				}

				notifyStateChanged(1);
				AppConfig.orders.refresh();
				// The full refresh is requested only once a uid is stored.
				if (hasPhone())
					AppConfig.orders.refreshAll();

				break;
			}
			case "getPrice": {

				PriceListResponse m = (PriceListResponse) response;
				// The draft is compared by reference, so a price list requested for a draft that
				// has since been replaced or cleared is dropped.
				if (m.tag == orderDraft) {
					orderDraft.tariffGroups = m.priceList;
					orderDraft.updateSelectedIds();
					orderDraft.updateTime();
					notifyStateChanged(6);
				}
				break;
			}

			default:
				break;

		}

		dispatchEvent(response);
	}

	private void updateOrderList(ArrayList<TaxiOrder> newArray) {

		// The new list is installed and the selection cleared before notifyOrderStatus runs,
		// because that method reads the orders field.
		ArrayList<TaxiOrder> oldArray = orders;
		orders = newArray;

		TaxiOrder oldSelected = selectedOrder;
		selectedOrder = null;

		notifyOrderStatus();
		compareAndNotify(oldArray, newArray);
		addTaxiServiceFromOrder(newArray);

		if (sessionState.multiOrderCorporate) {
			// In multi-order mode with nothing selected before, the selection stays null and no
			// selection progress fires.
			if (oldSelected == null)
				return;

			// In multi-order mode the previous selection is kept only if an order with the same id
			// is still present; the fresh object from the new list replaces the old one.
			for (TaxiOrder order: orders) {
				if (oldSelected.id != order.id)
					continue;
				selectedOrder = order;
				break;
			}
		} else {
			// In single-order mode the first order is always selected, and an empty list leaves
			// the selection null.
			if (newArray.size() > 0)
				selectedOrder = newArray.get(0);
		}

		// && binds tighter than ||, so this fires on a changed id or on a new selection. When the
		// id changes, the branch at 289 still runs and compares two different orders. For example,
		// old id 5 and new id 7 give progress 8, then 12 if their statuses differ, then 9.
		if (selectedOrder != null && oldSelected != null && selectedOrder.id != oldSelected.id
				|| oldSelected == null && selectedOrder != null) {
			notifyStateChanged(8);
			AppConfig.orders.refresh();
		}

		if (selectedOrder == null && oldSelected != null) {
			// A selection that disappeared cancels every shown notification, not only the
			// order-related ones.
			Notifications.cancelAll();
			notifyStateChanged(8);
			AppConfig.orders.refresh();

		} else if (selectedOrder != null && oldSelected != null) {
			// A status change fires 12 and then 9 as well, because compareOrders also checks
			// status.
			if (selectedOrder.status != oldSelected.status)
				notifyStateChanged(12);

			int trmsg = compareOrders(oldSelected, selectedOrder);
			if (trmsg != 0)
				notifyStateChanged(trmsg);
		}
	}

	private void updateNewMessageKeys(ArrayList<SortableKey> keys) {

		// State 2 freezes the key list until newMessagesState is changed elsewhere.
		if (newMessagesState == 2)
			return;

		// Lists of equal size count as unchanged when each pair at the same index isSameAs. A size
		// difference always counts as a change; for example, [A,B] against [A,C] is a change.
		if (keys.size() == newMessageKeys.size()) {
			boolean changed = false;
			for (int i = 0; i < newMessageKeys.size(); i++) {
				if (!newMessageKeys.get(i).isSameAs(keys.get(i))) {
					changed = true;
					break;
				}
			}
			if (!changed)
				return;
		}

		newMessageKeys = keys;
		if (newMessageKeys.size() > 0) {
			String messageBody = String.format(App.getContext().getString(Strings.zonesSelectedFormat), newMessageKeys.size(),
					Formatter.pluralize(AppConfig.profile.newMessageKeys.size(),
							App.getContext().getString(Strings.zoneWordOne),
							App.getContext().getString(Strings.zoneWordFew),
							App.getContext().getString(Strings.zoneWordMany)));
			// The notification is shown again each time a non-empty list changes.
			Notifications.show(14, App.getContext(), messageBody);
		}

		// newMessagesState: 0 means no keys, 1 means exactly one (auto-shown, any chosen ticket
		// cleared), 2 means several (progress 15).
		if (newMessageKeys.size() == 0) {
			newMessagesState = 0;
		} else if (newMessageKeys.size() == 1) {
			newMessagesState = 1;
			// The chosen ticket is cleared so getMatchingTicket returns null until the requested
			// ticket comes back through getSupportTicketById and selectSupportTicket.
			chosenTicket = null;
			SortableKey code = newMessageKeys.get(0);
			AppConfig.orders.getSupportTicketById(code.name, code.major);
		}
		else {
			newMessagesState = 2;
			notifyStateChanged(15);
		}
	}

	/**
	 * Tickets are identified by orderNumber plus title. Each incoming ticket removes at most one
	 * cached match and is then appended. For example, cached (12,"A",100) and incoming
	 * (12,"A",250) leave one ticket with time 250. A second duplicate inside the same batch
	 * replaces the first one.
	 */
	private void mergeSupportTickets(ArrayList<SupportTicket> incomingTickets) {

		for (int i = 0; i < incomingTickets.size(); i++) {
			for (int j = 0; j < supportTickets.size(); j++) {
				if (incomingTickets.get(i).orderNumber == supportTickets.get(j).orderNumber
						&& incomingTickets.get(i).title.equals(supportTickets.get(j).title)) {
					supportTickets.remove(j);
					break;
				}
			}

			supportTickets.add(incomingTickets.get(i));
		}

		Collections.sort(supportTickets, new Comparator<SupportTicket>() {
			@Override
			public int compare(SupportTicket lhs, SupportTicket rhs) {
				// Negating the -1/0/1 result of compareTo sorts in descending order without
				// overflow risk.
				return (-1) * Long.valueOf(lhs.updatedAt).compareTo(rhs.updatedAt);
			}
		});
	}

	private void selectSupportTicket(SupportTicket ticket) {
		if (ticket == null)
			return;
		// A ticket is accepted only while exactly one key is shown in state 1 and it matches that
		// key. Accepting it moves to state 2, which freezes updateNewMessageKeys.
		if (newMessagesState != 1)
			return;

		if (newMessageKeys.size() != 1)
			return;

		SortableKey codeCheck = newMessageKeys.get(0);
		// The title is matched against the key's name and orderNumber against its major, the same
		// pairing getMatchingTicket checks later.
		if (ticket.title.equals(codeCheck.name) && ticket.orderNumber == codeCheck.major) {
			chosenTicket = ticket;
			newMessagesState = 2;
			notifyStateChanged(15);
		}
	}

	private void notifyStateChanged(int what) {
		for (OrderCallback l: listeners)
			l.onProgress(what);
	}

	/**
	 * The earlier on-the-house value is read before it is overwritten. Payment method 8 is
	 * therefore forced, and the draft re-resolved, only on a false-to-true transition and not on
	 * every session init.
	 */
	private void applySessionState(CorporateClientSettings state) {
		sessionState = state;

		AppConfig.registration.setMultyOrderClient(state.multiOrderCorporate);

		boolean onTheHouse = AppConfig.registration.isOnTheHouseCorporateClient();
		AppConfig.registration.setOnTheHouseCorporateClient(state.onTheHouseCorporate);
		if (!onTheHouse && state.onTheHouseCorporate) {
			AppConfig.registration.setPaymentMethod(8);
			AppConfig.profile.getOrderDraft().resolveState();
		}
	}

	/**
	 * Returns 9 for any order-level change, 10 only when the driver position appears, disappears or
	 * changes, and 0 for no change. Position checks come last, so 9 wins when both apply.
	 */
	private int compareOrders(TaxiOrder oldOrder, TaxiOrder order) {
		if (oldOrder.status != order.status
				|| oldOrder.reqAutoTime != order.reqAutoTime
				|| oldOrder.carOnSiteLeftMinutes != order.carOnSiteLeftMinutes
				|| !TextUtils.equals(oldOrder.tariffId, order.tariffId)
				|| !TextUtils.equals(oldOrder.tariffName, order.tariffName)
				|| (oldOrder.tariffPriceType != order.tariffPriceType)
				|| !TextUtils.equals(oldOrder.comment, order.comment)
				|| !TextUtils.equals(oldOrder.price, order.price)
				|| oldOrder.confirmCarOnSiteMessage != order.confirmCarOnSiteMessage
				|| oldOrder.tariffOrders.size() != order.tariffOrders.size()
				|| !TextUtils.equals(oldOrder.driverAppointmentForecast, order.driverAppointmentForecast)
				|| !TextUtils.equals(oldOrder.orderStateDetails, order.orderStateDetails)
				|| (oldOrder.prepaymentState != order.prepaymentState)
						)
			return 9;

		// Route points are compared by position with sameAs, so a reordered route counts as a
		// change.
		if (oldOrder.route.size() != order.route.size())
			return 9;
		for (int i = 0; i < oldOrder.route.size(); i++) {
			if (!oldOrder.route.get(i).sameAs(order.route.get(i)))
				return 9;
		}

		// Indexing the new tariffOrders by i is safe here because the first check already returned
		// 9 when the two sizes differ.
		for (int i = 0; i < oldOrder.tariffOrders.size(); i++) {
			ArrayList<TaxiOrder.AdditionalService> oldServices = oldOrder.tariffOrders.get(i).additionalServices;
			ArrayList<TaxiOrder.AdditionalService> services = order.tariffOrders.get(i).additionalServices;

			if (oldServices.size() != services.size())
				return 9;

			for (int j = 0; j < oldServices.size(); j++) {
				if (!oldServices.get(j).isSameService(services.get(j)))
					return 9;
			}
		}

		// A driver who appears or disappears counts as an order-level change (9), not a position
		// change.
		if (oldOrder.driver == null && order.driver != null || oldOrder.driver != null && order.driver == null)
			return 9;

		// Payment types are paired by tariffId rather than by index, so reordered tariff orders do
		// not count as a change.
		for (TaxiOrder.TariffOrder t: order.tariffOrders) {
			for (TaxiOrder.TariffOrder o: oldOrder.tariffOrders) {
				if (!TextUtils.equals(t.tariffId, o.tariffId))
					continue;
				if (t.paymentType != o.paymentType)
					return 9;
			}
		}

		if (oldOrder.driver != null && order.driver != null) {
			if (!TextUtils.equals(oldOrder.driver.color, order.driver.color)
				|| !TextUtils.equals(oldOrder.driver.licencePlate, order.driver.licencePlate)
				|| !TextUtils.equals(oldOrder.driver.model, order.driver.model)
				|| !TextUtils.equals(oldOrder.driver.name, order.driver.name)
				|| !TextUtils.equals(oldOrder.driver.phone, order.driver.phone)
				)
				return 9;

			if (oldOrder.driver.position == null && order.driver.position != null || oldOrder.driver.position != null && order.driver.position == null)
				return 10;

			// Positions are compared only through getName, so a move that keeps the same name
			// reports no change.
			if (oldOrder.driver.position != null && order.driver.position != null
					&& !TextUtils.equals(oldOrder.driver.position.getName(), order.driver.position.getName()))
				return 10;
		}

		return 0;
	}

	public boolean hasPhone() {
		// A non-empty uid from registration counts as having a phone; registerDevice is what
		// stores it.
		return !TextUtils.isEmpty(AppConfig.registration.getUid());
	}

	public boolean isSberOnlinePaymentEnabled() {
		return sberOnlinePaymentEnabled;
	}

	public boolean isSberQRPaymentEnabled() {
		return sberQRPaymentEnabled;
	}

	public boolean isG5CashbackEnabled() {
		return g5CashbackEnabled;
	}

	public boolean hasSupportTickets() {
		List<TaxiInfo> taxiList = AppConfig.registration.getTaxiServicesInfo();
		// Returns true as soon as any stored service has tickets enabled.
		for (TaxiInfo i: taxiList) {
			if (i.supportTicketsEnabled)
				return true;
		}
		return false;
	}

	public boolean isTaxiServerCashbackEnabled() {
		return taxiServerCashbackEnabled;
	}

	public boolean isYookassaPaymentEnabled() {
		return yookassaPaymentEnabled;
	}

	public boolean isCashbackNamedBonuses() {
		return nameCashbackAsBonuses;
	}

	public boolean canSubmitOrder() {
		// Requires single-order mode and a selected order.
		return !isMultiOrder() && selectedOrder != null;
	}

	/**
	 * Each new order is paired with the old order of the same id. Orders with no old counterpart
	 * produce no notices. A status change to 4 or 5 is announced through the messenger when it is
	 * connected, otherwise with a sound. Any exception is logged and ends the loop without
	 * disturbing the rest of the update.
	 */
	public void compareAndNotify(ArrayList<TaxiOrder> oldArray, ArrayList<TaxiOrder> newArray) {

		try {
			for (TaxiOrder order: newArray) {

				for (TaxiOrder e : oldArray) {
					if (e.id != order.id)
						continue;

					switch (order.status) {

					case 4:
						if (e.status == order.status)
							break;

						if (Messenger.getInstance().isConnected())
							Messenger.getInstance().send(App.loadString(Strings.driverArrivedText), null);
						else
							AppConfig.playSound(RawIds.driverArrivedSound);
						break;

					case 5:
						if (e.status == order.status)
							break;

						if (Messenger.getInstance().isConnected())
							Messenger.getInstance().send(App.loadString(Strings.orderCanceledText), null);
						else
							AppConfig.playSound(RawIds.orderCanceledSound);
						break;
					}

					// A price change is announced unless the price type is 2. A first price after
					// an empty one is announced only when the order has price type 3.
					if (order.tariffPriceType != 2
							&& !TextUtils.equals(e.price, order.price)
							&& (!"".equals(e.price) || order.hasTariffPriceType(3))) {

						if (Messenger.getInstance().isConnected())
							Messenger.getInstance().send("Стоимость заказа " + order.getPriceText(true), null);
					}

					for (TaxiOrder.TariffOrder t: order.tariffOrders) {
						for (TaxiOrder.TariffOrder o : e.tariffOrders) {
							if (!TextUtils.equals(t.tariffId, o.tariffId))
								continue;
							// The notice fires only when a tariff's payment type changes to 0, not
							// for other changes.
							if (t.paymentType != o.paymentType && t.paymentType == 0) {
								Notifications.show(13, App.getContext(), "Способ оплаты изменён на наличный расчёт");
								if (Messenger.getInstance().isConnected())
									Messenger.getInstance().send("Способ оплаты изменён на наличный расчёт", null);
							}
						}
					}

					// Stops after the first old order with a matching id.
					break;
				}
			}

		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	public void setOrderDraft(Order draft) {
		orderDraft = draft;
	}

	public void createOrderDraft(Trip prototype, boolean reverse) {
		orderDraft = new Order(prototype, reverse);
	}

	public void setRegionCode(String a) {
		AppConfig.registration.setLastFromCity(a);
		regionCode = a;
		AppConfig.Formatter.currentCityId = a;
	}

	public void setDisplayMode(int val) {
		displayMode = val;
	}

	public boolean isMultiOrder() {
		// True for a corporate multi-order client or whenever more than one order is cached.
		return AppConfig.registration.isMultyOrderClient() || orders.size() > 1;
	}

	public void addListener(OrderCallback callback) {

		if (listeners.contains(callback))
			return;

		listeners.addElement(callback);
	}

	public void removeListener(OrderCallback callback) {

		listeners.removeElement(callback);
	}

	void addTaxiServiceFromOrder(List<TaxiOrder> newArray) {

		// Adds nothing unless the addTaxiServiceFromOrder setting is on.
		if (!AppConfig.getSettings().addTaxiServiceFromOrder)
			return;

		for (TaxiOrder e: newArray) {
			if (TextUtils.isEmpty(e.dispPhone))
				continue;
			List<TaxiInfo> taxiList = AppConfig.registration.getTaxiServicesInfo();

			for (TaxiInfo i: taxiList) {
				if (!TextUtils.equals(i.serviceId, e.taxiId))
					continue;
				// Returning here ends the method, so orders after the first one whose service is
				// already known are not examined.
				return; // already there
			}

			TaxiInfo info = new TaxiInfo();
			info.serviceId = e.taxiId;
			info.serviceName = e.taxiServiceName;
			info.dispatcherPhone = e.dispPhone;

			// The list returned by the getter is extended and then written back, adding at most
			// one service per call.
			taxiList.add(info);

			AppConfig.registration.setTaxiServicesInfo(taxiList);
			break;
		}
	}

	public boolean isVersionObsolete() {
		return versionObsolete;
	}

	public TaxiOrder getSelectedOrder() {
		return selectedOrder;
	}

	/**
	 * The order the screens show: the selected active order, or null.
	 */
	public TaxiOrder getCurrentOrder() {
		return selectedOrder;
	}

	/**
	 * Done (1) or cancelled (2). Callers check hasSelectedOrder first.
	 */
	public boolean isCurrentOrderFinished() {
		return selectedOrder.status == 1 || selectedOrder.status == 2;
	}

	/**
	 * The city of the chosen pickup (regionCode holds its id); never null.
	 */
	public City getCurrentCity() {
		// Builds a new City from regionCode on every call.
		return new City(regionCode);
	}

	/**
	 * The Sberbank screen opens only without YooKassa and the YooKassa screen only with it, so on
	 * each screen this is that screen's own card flag.
	 */
	public boolean isCardPayEnabled() {
		return cardPaymentEnabled || yookassaPaymentEnabled;
	}


	@Override
	public void onFailure(ResultMessage result) {
			// The user sees the message before listeners receive onError.
			AppConfig.showMessage(result.message);
			dispatchError(result);
	}

	public StatusMessage getFirstAlert() {
		// Returns the oldest alert without removing it; callers use removeAlert for that.
		return alerts.size() > 0 ? alerts.get(0) : null;
	}

	@Override
	public void onSuccess(ServerResponse data) {
		// Exceptions from handleEvent are logged and swallowed. A throw partway through the switch
		// leaves state partly updated, and listeners get no onSuccess.
		try {
			handleEvent(data);

		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	public boolean hasSelectedOrder() {
		return selectedOrder != null;
	}

	public boolean isPaymentReady() {

		// The skipRegistrationCheck setting bypasses the location and address checks entirely.
		if (AppConfig.getSettings().skipRegistrationCheck)
			return true;

		if (AppConfig.location.getCurrentPosition() == null)
			return false;

		Order orderDraft = AppConfig.profile.getOrderDraft();
		if (orderDraft != null) {
			Location orderFrom = orderDraft.fromAddress;
			// Ready only when the draft's pickup address has a city and is marked as a supported
			// city.
			if (orderFrom != null && orderFrom.city != null && orderFrom.supportedCity) {
				return true;
			}
		}

		return false;
	}

	public boolean hasOrders() {
		return orders.size() > 0;
	}

	public void notifyOrderStatus() {
		try {
			boolean hasNewCarOnSite = false;
			// Any order with a pending car-on-site confirmation and status 4 raises notification
			// 11. Otherwise the notification is cancelled and the notifications service stopped.
			// This runs on every update.
			for (TaxiOrder order: orders) {
				if (order.confirmCarOnSiteMessage && order.status == 4)
					hasNewCarOnSite = true;
			}

			if (hasNewCarOnSite) {
				Notifications.show(11, App.getContext(), App.getContext().getString(Strings.waitingForDriverText));
				if (AppConfig.getSettings().notifyEnabled)
					AppConfig.notifications.start();
			} else {
				Notifications.cancel(11);
				AppConfig.notifications.stop();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}		
	}

	public void clearOrderDraft() {
		orderDraft = null;
	}

	public void removeAlert(StatusMessage alert) {
		alerts.remove(alert);
	}

	/**
	 * Amounts are in minor units: 12345 gives "123.45", 1205 gives "12.05" and 1200 gives "12",
	 * each followed by the currency symbol. This holds for non-negative amounts.
	 */
	public String formatPrice(long price) {

		String text = Long.toString(price / 100);

		long copicks = price % 100;

		if (copicks != 0) {
			text += (copicks < 10 ? ".0" : ".") + copicks;
		}

		return text + " " + AppConfig.getSettings().currencySymbol;
	}

	public void setSelectedOrder(TaxiOrder newSelectedOrder) {
		selectedOrder = newSelectedOrder;
		
	}

	/**
	 * Splits the amount the same way and adds the unit word forms. For example, 12345 gives "123"
	 * with its main-unit form and "45" with its minor-unit form, and a zero remainder omits the
	 * minor part.
	 */
	public String formatAmountInWords(long q) {

		long mainPart = q / 100;

		String text = mainPart + " " + Formatter.formatWithUnit((int) mainPart, AppConfig.getSettings().mainUnitForms);

		long minorUnit = q % 100;

		if (minorUnit != 0)
			text += " " + minorUnit + " " + Formatter.formatWithUnit((int) minorUnit, AppConfig.getSettings().minorUnitForms);

		return text;
	}

	/**
	 * Same split as formatPrice without the currency symbol; for example, 705 gives "7.05".
	 */
	public String formatAmount(long a) {

		String text = Long.toString(a / 100);

		long copicks = a % 100;

		if (copicks != 0) {
			text += (copicks < 10 ? ".0" : ".") + copicks;
		}

		return text;
	}

	public String formatPriceWithUnit(long a) {
		return formatPrice(a);
	}

	public ArrayList<BindingInfo> getBindings() {
		return bindings;
	}

	/**
	 * Never returns null: an empty, invalid draft is created and stored on first use.
	 */
	public Order getOrderDraft() {
		if (orderDraft == null) {
			orderDraft = new Order();
			orderDraft.selectedIds = "";
			orderDraft.time = 0;
			orderDraft.comment = "";
			orderDraft.valid = false;
		}
		return orderDraft;
	}

	/**
	 * Uses the selected order's phone first, then the first stored service with a phone, and
	 * returns "" when neither exists.
	 */
	public String getDispatcherPhone() {
		TaxiOrder candidateOrder = AppConfig.profile.getSelectedOrder();

		if (candidateOrder != null) {
			if (!TextUtils.isEmpty(candidateOrder.dispPhone))
				return candidateOrder.dispPhone;
		}

		List<TaxiInfo> taxiList = AppConfig.registration.getTaxiServicesInfo();

		for (TaxiInfo c: taxiList) {
			if (TextUtils.isEmpty(c.dispatcherPhone))
				continue;
			return c.dispatcherPhone;
		}

		return "";
	}

	public String getOrderDispatcherPhone() {
		TaxiOrder candidateOrder = AppConfig.profile.getSelectedOrder();

		// Returns "" unless the selected order carries its own dispatcher phone.
		return candidateOrder != null && !TextUtils.isEmpty(candidateOrder.dispPhone) ? candidateOrder.dispPhone : "";
	}

	public ArrayList<TaxiOrder> getOrders() {
		return orders;
	}

	public SupportTicket findTicket(String name, int num) {

		// A linear scan using the same title and orderNumber key as mergeSupportTickets.
		for (int i = 0; i < supportTickets.size(); i++) {
			if (supportTickets.get(i).title.equals(name) && supportTickets.get(i).orderNumber == num)
				return supportTickets.get(i);
		}

		return null;
	}

	/**
	 * Non-null only in state 2, with a chosen ticket that still matches the single key.
	 */
	public SupportTicket getMatchingTicket() {

		if (newMessagesState != 2)
			return null;

		if (chosenTicket == null)
			return null;

		if (newMessageKeys.size() != 1)
			return null;

		SortableKey codeCheck = newMessageKeys.get(0);
		if (chosenTicket.title.equals(codeCheck.name) && chosenTicket.orderNumber == codeCheck.major) {
			return chosenTicket;
		}

		return null;
	}

	public ArrayList<SupportTicket> getSupportTickets() {
		// Copying the list keeps callers from reordering or removing entries in the sorted cache;
		// the tickets themselves are shared.
		ArrayList<SupportTicket> result = new ArrayList<>();
		result.addAll(supportTickets);
		return result;
	}

	public long getLatestTicketTime() {
		// Returns 0 when no tickets are cached.
		long result = 0;
		for (int i = 0; i < supportTickets.size(); i++) {
			if (supportTickets.get(i).updatedAt > result)
				result = supportTickets.get(i).updatedAt;
		}
		return result;
	}

	public boolean hasDraft() {
		return orderDraft != null;
	}

	public boolean isAssignedAutoCallEnabled() {
		return assignedAutoCallEnabled;
	}

	public List<TaxiInfo> getServicesWithDispatcherPhone() {
		// Keeps the stored order of services and skips those without a dispatcher phone.
		List<TaxiInfo> result = new ArrayList<>();
		List<TaxiInfo> taxiList = AppConfig.registration.getTaxiServicesInfo();
		for (TaxiInfo i: taxiList) {
			if (TextUtils.isEmpty(i.dispatcherPhone))
				continue;
			result.add(i);
		}
		return result;
	}

	public String getServiceNameById(String id) {
		List<TaxiInfo> taxiList = AppConfig.registration.getTaxiServicesInfo();
		for (TaxiInfo i: taxiList) {
			if (i.serviceId.equals(id)) {
				return i.serviceName;
			}
		}
		// Returns "" when no stored service has that id.
		return "";
	}


	public List<TaxiInfo> getSupportTicketServices() {
		// Returns services with tickets enabled, in stored order; hasSupportTickets checks the
		// same flag.
		ArrayList<TaxiInfo> result = new ArrayList<TaxiInfo>();
		List<TaxiInfo> taxiList = AppConfig.registration.getTaxiServicesInfo();
		for (TaxiInfo i: taxiList) {
			if (i.supportTicketsEnabled)
				result.add(i);
		}
		return result;
	}

	public boolean isCardPaymentEnabled() {
		return cardPaymentEnabled;
	}
}

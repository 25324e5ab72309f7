/*
 * Builds XML command requests for the taxi server, queues them through the inherited request
 * machinery, and turns replies into success or failure callbacks for registered listeners. Each
 * public request method creates a CommandRequest stamped with the device uid and current session
 * id, adds its own elements, and passes it to enqueueRequest. enqueueRequest finishes the XML,
 * tags it with the command name and an optional value, and either dispatches it or drops it when
 * no session exists. handleResponse parses the reply, stores the session id it carries, reconnects
 * on session or authorization statuses, and posts results to a Handler that calls the listeners.
 * Connection callbacks start a session on connect and clear the session id and listeners on
 * disconnect, while checkKeepAlive uses the shared timestamps to poll for updates or reconnect
 * when replies stop.
 */
package app.server;

import app.core.AppPreferences;
import app.core.City;
import app.core.Location;
import app.core.Order;
import app.core.AppConfig;
import app.core.TaxiOrder;

import app.geo.GeoPoint;
import app.base.App;
import app.util.Logger;
import app.net.Request;
import app.net.RequestClient;
import app.xml.XmlWriter;
import app.util.XmlUtils;

import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Организует информационный обмен между приложением и сервером. Создаёт запросы, обрабатывает ответы сервера.
 */
public class TaxiServerClient
        extends RequestClient {

    /**
     * Time of the last update poll started by checkKeepAlive; zero makes the next check poll at
     * once if a session exists.
     */
    private long lastUpdateTime = 0;
    /**
     * Time the last reply arrived or the connection came up; while it is zero, the
     * silence-triggered reconnect in checkKeepAlive is disabled.
     */
    private long lastResponseTime = 0;
    /**
     * Set on each connect; enqueueRequest stays silent about requests dropped for lack of a
     * session during the first 10 seconds after it.
     */
    private long lastEnqueueTime = 0;
    /**
     * Time of the last request other than update; once it is 60 seconds old and there are no
     * orders, polling slows down.
     */
    private long lastRequestTime = 0;

    /**
     * Listeners notified on the handler's thread; addListener keeps duplicates out and
     * onDisconnected empties the list.
     */
    private Vector<ResponseListener> observers = new Vector<>();

    /**
     * Устанавливает таймер запроса.
     */
    public void updateRequestTime() {
        // Called by enqueueRequest for every request except update, so user actions keep polling
        // at the fast interval.
        lastRequestTime = System.currentTimeMillis();
    }

    @Override
    protected void checkKeepAlive() {
        // Example: with no orders and the last request 90 s ago, the timeout is 30000, so a poll
        // goes out every 30 s and a reconnect follows 60 s without a reply; otherwise the values
        // are 5 s and 35 s.
        int updateTimeout;

        // после минуты без запросов опрос выполняется реже
        if (!AppConfig.profile.hasOrders() && System.currentTimeMillis() - lastRequestTime >= 60000) {
            updateTimeout = 30000;
        } else {
            updateTimeout = 5000;
        }

        // The reconnect check comes first, so a silent server is not polled further in the same
        // check.
        if ((lastResponseTime != 0) && (System.currentTimeMillis() - lastResponseTime > (updateTimeout + 30000))) {
            reconnect();
        } else if (System.currentTimeMillis() - lastUpdateTime > updateTimeout && sessionId != 0) {
            // Polling happens only while a session exists; the timestamp is taken before the call,
            // so the next check waits a full interval even if this poll fails.
            lastUpdateTime = System.currentTimeMillis();
            AppConfig.orders.requestUpdate();
        }
    }

    /**
     * Copied from every parsed reply and reset to zero on disconnect; zero means no session, and
     * enqueueRequest then holds back every request not sent with the retry flag.
     */
    public int sessionId = 0;

    @Override
    public void onConnectionChanged(boolean connected) {
        super.onConnectionChanged(connected);
        if (connected) {
            // initSession goes out with the retry flag because sessionId is still zero here;
            // lastResponseTime restarts so the silence timeout counts from this connection, not
            // from a reply on the old one.
            initSession();
            lastResponseTime = System.currentTimeMillis();
        } else {
            // With a zero id, ordinary requests stop being dispatched until a sessionInit reply
            // supplies a new one.
            sessionId = 0;
        }
    }

    @Override
    public void onConnected() {
        super.onConnected();
        // Opens the 10-second window in which requests dropped for lack of a session are not
        // reported as failures.
        lastEnqueueTime = System.currentTimeMillis();
        // disconnect() clears the listeners through onDisconnected, so a later start registers the session again.
        addListener(AppConfig.profile);
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        observers.clear();
    }

    /**
     * Command names written into each request and kept as the request tag key; handleResponse and
     * reportRequestFailure compare the key against these to choose special handling.
     */
    private class Commands {
        final static String update = "update";
        final static String cancelOrder = "cancelOrder";
        final static String carOnSiteMessageRead = "carOnSiteMessageRead";
        final static String getProfile = "getProfile";
        final static String registerDevice = "registerDevice";
        final static String registerDeviceByFirebase = "registerDeviceByFirebase";
        final static String changeOrderDriver = "changeOrderDriver";
        final static String deleteAccount = "deleteAccount";
        final static String bindCard = "bindCard";
        final static String bindCardYk = "ykBindCard";

        final static String unbindCard = "unbindCard";
        final static String getBindings = "getBindings";
        final static String getBindingInfo = "ykGetBindingInfo";

        final static String cancelTestPayCommand = "cancelTestPayCommand";
        final static String cancelYkTestPay = "ykCancelTestPayCommand";
        final static String bindingCardComplete = "bindingCardComplete";
        final static String getRegisterDeviceParams = "getRegisterDeviceParams";
        final static String smsForRegisterDevice = "smsForRegisterDevice";
        final static String getBestCities = "getBestCities";
        final static String getCityTimeZone = "getCityTimeZone";
        final static String getBestAddresses = "getBestAddresses";
        final static String getPrice = "getPrice";
        final static String sendOrder = "sendOrder";
        final static String getHistory = "getHistory2";
        final static String getTaxiServerCashback = "getTaxiServerCashback";
        final static String increaseOrderCost = "increaseOrderCost";
        final static String processPrepayment = "processPrepayment";
        final static String sessionInit = "sessionInit";
        final static String getCashBack = "getCashBack";
        final static String supportTicket = "supportTicket";
        final static String supportMessage = "supportMessage";
        final static String supportMessageRead = "supportMessageRead";
        final static String getSupportTickets = "getSupportTickets";
        final static String getSupportTicketById = "getSupportTicketById";
    }

    /**
     * Posts a requestFailed message with the command name, a fixed no-connection text and error
     * code 0, so listeners get onFailure on the handler thread; failures of update and sessionInit
     * reach no listener.
     */
    private void reportRequestFailure(String key, String caller) {
        try {
            // для update и sessionInit сообщение об ошибке не отправляется
            switch (key) {
                case Commands.update:
                case Commands.sessionInit:
                    break;
                default:
                    handler.sendMessage(handler.obtainMessage(MessageWhat.requestFailed, new ResultMessage(key, "Отсутствует соединение с сервером", 0)));
                    return;
            }
        } catch (Exception ex) {
            // A failure while posting is only logged.
            Logger.write(ex.getMessage());
        }


    }

    @Override
    protected void onRequestNotSent(Request request) {
        // The tag is the NamedValue set by enqueueRequest, whose key is the command name.
        reportRequestFailure(((NamedValue) request.tag).key, "RequestNotSent");
    }

    private void logException(Exception e) {
        Logger.write(e.getMessage());
    }

    /**
     * Values of Message.what, chosen by the sender and switched on in handleMessage.
     */
    private static class MessageWhat {
        final static int response = 1;
        final static int requestFailed = 2;
        final static int showMessage = 3;
    }

    /**
     * Обработчик ответов сервера
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The catch wraps the whole loop, so a listener that throws stops the remaining
            // listeners from hearing that message.
            try {
                switch (msg.what) {
                    case MessageWhat.requestFailed:
                        for (ResponseListener listener : observers) {
                            listener.onFailure((ResultMessage) msg.obj);
                        }
                        break;
                    case MessageWhat.response:
                        for (ResponseListener listener : observers) {
                            listener.onSuccess((ServerResponse) msg.obj);
                        }
                        break;
                    case MessageWhat.showMessage:
                        // For showMessage the payload is a plain string shown to the user.
                        AppConfig.showMessage((String) msg.obj);
                }
            } catch (Exception e) {
                Logger.writeException(e);
            }

        }
    };

    @Override
    protected void handleResponse(Request request, String body) {
        try {
            // Recorded before parsing, so even a reply that fails to parse counts as a sign of
            // life for checkKeepAlive.
            lastResponseTime = System.currentTimeMillis();
            Element rootNode = XmlUtils.parse(body);

            // A root element other than response is handled like a parse failure: log, message to
            // the user, reconnect.
            if (!"response".equalsIgnoreCase(rootNode.getNodeName()))
                throw new Exception("Не найден элемент response");

            // The tag value is whatever object was passed with the request, such as the Order from
            // getPrice, and the response is built with it.
            ServerResponse response = ServerResponse.create(rootNode, ((NamedValue) request.tag).value);
            // Every reply, whatever its status, replaces the session id; the reply to sessionInit
            // is how a session first gets one.
            sessionId = response.sessionId;

            switch (((NamedValue) request.tag).key) {
                // For deleteAccount the user is cleared and the connection restarted on any
                // status, and no listener hears the reply.
                case Commands.deleteAccount: {
                    AppConfig.registration.clearUser();
                    reconnect();
                    return;
                }
                case Commands.registerDevice:
                case Commands.registerDeviceByFirebase: {
                    // onRegistered runs before the status is examined, so it is called for Error
                    // replies to registration as well.
                    onRegistered();
                }
            }

            String status = response.getStatus();


            // Only OK and Error continue to listeners; Invalid Session reconnects to obtain a new
            // session, Unauthorized also forgets the user first, and any other status drops the
            // reply without notice.
            switch (status) {
                case "OK":
                    break;
                case "Invalid Session":
                    reconnect();
                    return;
                case "Unauthorized": {
                    AppConfig.registration.clearUser();
                    reconnect();
                    return;
                }
                case "Error": {
                    // After posting onFailure with the server's text and code, Error breaks out to
                    // the final post below, so listeners get onFailure and then onSuccess for the
                    // same reply, in that order, since both go through one handler queue.
                    handler.sendMessage(handler.obtainMessage(MessageWhat.requestFailed, new ResultMessage(response.getCommand(), response.getErrorMessage(), response.errorCode)));
                    break;
                }
                default:
                    return;
            }

            if (((NamedValue) request.tag).key.equals(Commands.deleteAccount)) {
                AppConfig.registration.clearUser();
                reconnect();
            }

            handler.sendMessage(handler.obtainMessage(MessageWhat.response, response));
        } catch (Exception ex) {
            Logger.write(ex.getMessage());
            // Any exception ends in a message to the user and a reconnect, which starts a fresh
            // session.
            handler.sendMessage(handler.obtainMessage(MessageWhat.showMessage, "Не удалось обработать ответ сервера"));
            reconnect();
        }
    }


    public void addListener(ResponseListener observer) {
        // Vector.contains compares with equals, so registering the same listener twice keeps one
        // entry.
        if (!observers.contains(observer))
            observers.addElement(observer);
    }

    private CommandRequest createRequest(String command)
            throws IOException {
        // The session id is read when the request is built, so it is whatever the last reply set,
        // or zero before any session.
        return new CommandRequest(command, AppConfig.registration.getUid(), sessionId);
    }

    private void addAdditionalServices(Collection<TaxiOrder.AdditionalService> list, XmlWriter req)
            throws IOException {
        // An empty collection writes no additionalServices element at all.
        if (list.size() > 0) {
            req.startElement("additionalServices");
            for (TaxiOrder.AdditionalService additionalService : list) {
                req.startElement("s");
                req.putInt("id", additionalService.id);
                req.putInt("count", additionalService.count);
                req.putString("name", additionalService.name);
                req.putString("taxiId", additionalService.taxiId);
                req.endElement();
            }
            req.endElement();
        }
    }

    private void writeRoute(Order order, XmlWriter request)
            throws IOException {
        request.startElement("route");
        // Putting the pickup address ahead of the stops makes it the first location in the route
        // element.
        ArrayList<Location> addresses = new ArrayList<>();
        addresses.add(order.fromAddress);
        addresses.addAll(order.addresses);

        for (Location location : addresses) {
            location.writeXml(request);
        }
        request.endElement();
    }

    /**
     * The value travels in the request tag and returns to handleResponse for
     * ServerResponse.create; getPrice uses it to pass the order.
     */
    private void sendRequest(CommandRequest request, Object value) throws IOException {
        enqueueRequest(request, value, false);
    }

    /**
     * For commands that need only the common header; any exception while building or queuing is
     * only logged, so callers get no direct failure.
     */
    public void sendCommand(String command) {
        try {
            sendRequest(createRequest(command));
        } catch (Exception e) {
            logException(e);
        }
    }

    private void sendRequest(CommandRequest request) throws IOException {
        enqueueRequest(request, null, false);
    }


    private void enqueueRequest(CommandRequest request, Object value, boolean retryIfSessionFault)
            throws IOException {
        // Update polls do not count as user activity, so idle polling can fall back to the
        // 30-second interval.
        if (request.getCommand() != Commands.update) {
            updateRequestTime();
        }

        // The writer is finished before its content is taken as the body of the network request.
        request.finish();

        Request smsRequest = new Request();
        smsRequest.content = request.getContent();
        // The key is the command name used to route the reply and failure reports; the value is
        // handed to the response when it arrives.
        smsRequest.tag = new NamedValue(request.getCommand(), value);

        // Without a session only retry-flagged requests are dispatched; others are dropped and
        // reported only after 10 s since the last connect. Example: 4 s after onConnected a
        // getProfile is dropped silently; at 12 s listeners also get a failure. Before any
        // connection lastEnqueueTime is zero, so every drop is reported.
        if (sessionId != 0 || retryIfSessionFault) {
            dispatch(smsRequest, retryIfSessionFault);
        } else {
            if (System.currentTimeMillis() - lastEnqueueTime > 10000L) {
                reportRequestFailure(request.getCommand(), "Enqueue");
            }
        }

    }

    public void initSession() {
        try {
            // sessionInit has to bypass the session check in enqueueRequest because no session
            // exists yet; its reply supplies the id through handleResponse.
            CommandRequest request = createRequest(Commands.sessionInit);
            request.startElement("version");

            // If the package lookup throws, the catch below logs it and no session request is sent
            // on this connection.
            PackageInfo pInfo = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);

            request.putString("platform", "Android");
            request.putString("versionName", pInfo.versionName);
            request.putInt("versionCode", pInfo.versionCode);

            enqueueRequest(request, null, true);

        } catch (Exception e) {
            logException(e);
        }
    }

    public void getProfile() {
        sendCommand(Commands.getProfile);
    }

    public void sendSmsForRegisterDevice(String phoneNumber, String cityId) {
        try {
            CommandRequest request = createRequest(Commands.smsForRegisterDevice);
            request.startElement("smsForRegisterDevice");
            request.putString("phone", phoneNumber);
            request.putString("cityId", cityId);
            sendRequest(request);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void getRegisterDeviceParams() {
        try {
            CommandRequest request = createRequest(Commands.getRegisterDeviceParams);
            request.startElement("location");
            request.putString("coords", AppConfig.location.getLastPosition().toCoordinates());
            sendRequest(request);
        } catch (Exception e) {
            logException(e);
        }
    }


    public void registerDevice(String phone, String smsCode) {
        try {
            CommandRequest request = createRequest(Commands.registerDevice);
            request.startElement("registerDevice");
            request.putString("phone", phone);
            request.putString("smsCode", smsCode);
            sendRequest(request);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void cancelOrder(TaxiOrder order) {
        try {
            CommandRequest request = createRequest(Commands.cancelOrder);
            request.startElement("order");
            request.putInt("orderId", order.id);
            sendRequest(request);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void carOnSiteMessageRead(int orderId) {
        try {
            CommandRequest request = createRequest(Commands.carOnSiteMessageRead);
            request.startElement("order");
            request.putInt("orderId", orderId);
            sendRequest(request);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void changeOrderDriver(TaxiOrder order) {
        try {
            CommandRequest request = createRequest(Commands.changeOrderDriver);
            request.startElement("order");
            request.putInt("orderId", order.id);
            sendRequest(request);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void deleteAccount() {
        // Without a phone in the profile nothing is sent and no listener is told.
        if (AppConfig.profile.hasPhone()) {
            sendCommand(Commands.deleteAccount);
        }
    }

    public void bindCard() {
        sendCommand(Commands.bindCard);
    }

    public void bindCardYk() {
        try {
            CommandRequest request = createRequest(Commands.bindCardYk);
            request.startElement("BindCard");
            request.putInt("UseFinishUrl", 1);
            sendRequest(request);
        } catch (Exception e) {
            logException(e);
        }

    }

    public void getYkBindingInfo(String testOrderBankId) {
        try {
            CommandRequest request = createRequest(Commands.getBindingInfo);
            request.startElement("GetBindingInfo");
            request.putString("TestOrderBankId", testOrderBankId);
            // Sent with the retry flag, so it is dispatched even while there is no session;
            // unbindCard and requestDescription do the same.
            enqueueRequest(request, null, true);

        } catch (Exception e) {
            logException(e);
        }
    }

    public void unbindCard(String bindingId) {
        try {
            CommandRequest request = createRequest(Commands.unbindCard);
            request.startElement("UnbindCard");
            request.putString("BindingId", bindingId);
            enqueueRequest(request, null, true);

        } catch (Exception e) {
            logException(e);
        }
    }

    public void getBindings() {
        sendCommand(Commands.getBindings);
    }

    public void cancelTestPayCommand() {
        sendCommand(Commands.cancelTestPayCommand);
    }

    public void cancelYkTestPay() {
        sendCommand(Commands.cancelYkTestPay);
    }

    public void bindingCardComplete() {
        sendCommand(Commands.bindingCardComplete);
    }

    /**
     * Requests the description named by the command for the given taxi service.
     */
    public void requestDescription(String command, String taxiName) {
        try {
            CommandRequest request = createRequest(command);
            request.startElement("taxi");
            request.putString("name", taxiName);
            enqueueRequest(request, null, true);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void getHistory() {
        sendCommand(Commands.getHistory);
    }

    public void getTaxiServerCashback() {
        if (AppConfig.profile.hasPhone()) {
            sendCommand(Commands.getTaxiServerCashback);
        }
    }

    public void getCashBack() {
        if (AppConfig.profile.hasPhone()) {
            sendCommand(Commands.getCashBack);
        }
    }

    public void requestUpdate() {
        sendCommand(Commands.update);
    }

    /**
     * The next keep-alive check, within a second, polls update as soon as a session exists.
     */
    public void refresh() {
        lastUpdateTime = 0;
    }

    /**
     * Reloads what the session keeps for a registered user: profile, cards, cashback and support
     * tickets newer than the latest one held.
     */
    public void refreshAll() {
        // Four requests are queued in this order; like any other, each is dropped when no session
        // exists.
        getProfile();
        getBindings();
        getCashBack();
        getSupportTickets(AppConfig.profile.getLatestTicketTime());
    }

    public void increaseOrderCost(TaxiOrder order, long deltaCost) {
        try {
            CommandRequest request = createRequest(Commands.increaseOrderCost);
            request.startElement("order");
            request.putInt("orderId", order.id);
            // The cost change is sent as a delta, not as the new total.
            request.putLong("costAddition", deltaCost);
            sendRequest(request);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void processPrepayment(String command, int orderId) {
        try {
            CommandRequest request = createRequest(Commands.processPrepayment);
            request.startElement("prepayment");
            // This command is the prepayment action inside the body, separate from the
            // processPrepayment command in the header.
            request.putString("command", command);
            request.putInt("orderId", orderId);
            sendRequest(request);
        } catch (Exception e) {
            logException(e);
        }
    }


    public void getBestAddresses(String coords, City fromCity) {
        // Search type 2 with no text, no city, no recent addresses and a single result;
        // searchAddresses differs only by type 1 and caller-supplied values.
        requestAddresses(2, coords, "", null, fromCity, false, 1);
    }

    public void searchAddresses(String coords, String address, City city, City fromCity, boolean useLastAddresses, int maxResults) {
        requestAddresses(1, coords, address, city, fromCity, useLastAddresses, maxResults);
    }

    public void requestAddresses(int addressSearchType, String coords, String partOfAddress, City city, City fromCity, boolean useLastAddresses, int maxResults) {
        try {
            CommandRequest request = createRequest(Commands.getBestAddresses);
            request.startElement("address");
            // Null inputs become empty strings so these elements are always written; fromCity is
            // the only element that may be left out.
            request.putString("coords", (coords == null) ? "" : coords);
            request.putString("partOfAddress", (partOfAddress == null) ? "" : partOfAddress);
            request.putString("cityId", (city == null) ? "" : city.cityId);
            request.putString("useLastAddresses", useLastAddresses ? "true" : "false");
            request.putInt("maxResults", maxResults);
            request.putInt("searchType", addressSearchType);
            if (fromCity != null)
                request.putString("fromCity", fromCity.cityId);

            sendRequest(request);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void getBestCities(GeoPoint coords, String partOfCityName, String fromCity) {
        try {
            CommandRequest request = createRequest(Commands.getBestCities);
            request.startElement("city");
            request.putString("coords", (coords == null) ? "" : coords.toCoordinates());
            request.putString("partOfCityName", (partOfCityName == null) ? "" : partOfCityName);
            // fromCity is omitted when null or empty, so the server gets no empty value for it.
            if (!TextUtils.isEmpty(fromCity)) {
                request.putString("fromCity", fromCity);
            }
            sendRequest(request);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void getCityTimeZone(String cityId) {
        try {
            CommandRequest request = createRequest(Commands.getCityTimeZone);
            request.startElement("city");
            request.putString("cityId", cityId);
            sendRequest(request);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void getPrice(Order order) {
        try {
            CommandRequest request = createRequest(Commands.getPrice);
            request.startElement("order");
            request.putLong("reqAutoTime", order.time);
            request.putInt("paymentMethod", order.paymentMethod);

            // getPrice takes the services from the fares map values, while sendOrder uses
            // order.getFares().
            addAdditionalServices(order.fares.values(), request);
            writeRoute(order, request);

            // The order goes along as the tag value, so the price reply is built with the order it
            // prices.
            sendRequest(request, order);
        } catch (Exception e) {
            logException(e);
        }

    }

    public void sendOrder(Order order) {
        try {
            CommandRequest request = createRequest(Commands.sendOrder);
            request.startElement("order");
            // Both preferences are read at send time, so later changes affect only later orders.
            request.putBoolean("disableAssignedAutoCall", AppPreferences.isAutoCallDisabled());
            request.putLong("reqAutoTime", order.time);
            request.putString("comment", order.comment);
            request.putString("taxiFilter", order.selectedIds);
            request.putBoolean("payUsingCashback", order.valid);
            request.putInt("paymentMethod", order.paymentMethod);

            String receiptEmail = AppPreferences.getReceiptEmail();
            if (!TextUtils.isEmpty(receiptEmail)) {
                request.putString("receiptEmail", receiptEmail);
            }

            // для этих способов оплаты передаются данные выбранной карты
            int paymentMethod = order.paymentMethod;
            // Only payment methods 2 and 6 add the selected card's data to the order.
            if (paymentMethod == 2 || paymentMethod == 6) {
                order.selectedCard.writeXml(request);
            }

            // Services are written before the route, in the same order as getPrice.
            addAdditionalServices(order.getFares(), request);
            writeRoute(order, request);

            sendRequest(request);
        } catch (Exception e) {
            logException(e);
        }

    }

    public void createSupportTicket(String taxiServiceId, String message) {
        try {
            CommandRequest request = createRequest(Commands.supportTicket);
            request.startElement("ticket");
            request.putString("taxiServiceId", taxiServiceId);
            request.putString("message", message);
            sendRequest(request);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void sendSupportMessage(String taxiServiceId, int ticketId, String message) {
        try {
            CommandRequest request = createRequest(Commands.supportMessage);
            request.startElement("message");
            request.putString("taxiServiceId", taxiServiceId);
            request.putInt("ticketId", ticketId);
            request.putString("message", message);
            sendRequest(request);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void markSupportMessageRead(String taxiServiceId, int ticketId, int messageId) {
        try {
            CommandRequest request = createRequest(Commands.supportMessageRead);
            request.startElement("message");
            request.putString("taxiServiceId", taxiServiceId);
            request.putInt("ticketId", ticketId);
            request.putInt("messageId", messageId);
            sendRequest(request);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void getSupportTickets(long after) {
        try {
            CommandRequest request = createRequest(Commands.getSupportTickets);
            request.startElement("getSupportTickets");
            // Only tickets after this time are requested; refreshAll passes the time of the latest
            // ticket the profile holds.
            request.putLong("fromTime", after);
            sendRequest(request);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void getSupportTicketById(String taxiServiceId, int ticketId) {
        try {
            CommandRequest request = createRequest(Commands.getSupportTicketById);
            request.startElement("getSupportTicketById");
            request.putString("taxiServiceId", taxiServiceId);
            request.putInt("ticketId", ticketId);
            sendRequest(request);
        } catch (Exception e) {
            logException(e);
        }
    }
}

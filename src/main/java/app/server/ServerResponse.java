/*
 * Base of all parsed server replies and the factory that builds them. create reads the command
 * attribute and looks up the class registered for it in COMMANDS, falling back to MessageResponse.
 * It then instantiates that class, fills the shared fields and calls parse. parse stores the
 * status and either reads the error element or delegates to the subclass's parseBody. Any parsing
 * failure comes back wrapped in a CommandException.
 */
package app.server;

import android.text.TextUtils;

import java.util.HashMap;

import org.w3c.dom.Element;

import app.util.XmlUtils;

/**
 * Ответ на команду от сервера.
 */
public abstract class ServerResponse {

	/**
	 * Maps a command name to its response class and is filled once in the static block. Several
	 * names may share a class, and a repeated register call for a name replaces the earlier class.
	 */
	static final HashMap<String, Class<? extends ServerResponse>> COMMANDS = new HashMap<>();

	static {
		register("getPrice", PriceListResponse.class);
		register("checkIsTestPhoneNumber", TestPhoneResponse.class);
		register("registerDevice", RegisterDeviceResponse.class);
		register("registerDeviceByFirebase", RegisterDeviceResponse.class);
		register("update", UpdateResponse.class);
		register("getBestAddresses", BestAddressesResponse.class);
		register("getBestCities", BestCitiesResponse.class);
		register("getProfile", ProfileResponse.class);
		register("getHistory", OrderHistoryResponse.class);
		register("getHistory2", TripHistoryResponse.class);
		register("sessionInit", SettingsResponse.class);
		register("getSupportTickets", SupportTicketsResponse.class);
		register("getSupportTicketById", TicketResponse.class);
		register("supportTicket", SupportTicketResponse.class);
		register("getRegisterDeviceParams", RegisterParamsResponse.class);
		register("getCashBack", CashBackResponse.class);
		register("getBindings", RawResponse.class);
		register("bindCard", RawResponse.class);
		register("ykBindCard", RawResponse.class);
		register("ykGetBindingInfo", RawResponse.class);
		register("getTaxiServerCashback", TaxiServerCashbackResponse.class);
		register("getCityTimeZone", RawResponse.class);
		register("processPrepayment", RawResponse.class);
	}

	/**
	 * Выполнить разбор ответа сервера на команду.
	 *
	 * @param element XML-элемент ответа сервера
	 * @param tag     пользовательское значение, связанное с командой
	 */
	public static ServerResponse create(Element element, Object tag) throws Exception {
		String command = element.getAttribute("command");
		Class<? extends ServerResponse> cl = COMMANDS.get(command);
		if (cl == null) {
			cl = MessageResponse.class;
		}
		// newInstance requires every registered class to have an accessible no-argument
		// constructor.
		ServerResponse result = cl.newInstance();
		result.command = command;
		result.sessionId = XmlUtils.getInt(element, "sessionId");
		result.parse(element, command);
		// tag is set only after parsing, so parseBody cannot see it.
		result.tag = tag;
		return result;
	}

	protected static void register(String name, Class<? extends ServerResponse> cls) {
		COMMANDS.put(name, cls);
	}

	int sessionId;
	public Object tag;
	String status;
	String errorMessage;
	int errorCode;
	String command;

	public String getCommand() {
		return command;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getStatus() {
		return status;
	}

	void parse(Element element, String commandName) throws Exception {
		status = element.getAttribute("status");
		// Any status other than exactly OK, including a missing one, counts as an error. In that
		// case only the error element is read and parseBody is never called.
		if (isError()) {
			Element error = XmlUtils.getElement(element, "error");
			errorMessage = error.getTextContent();
			errorCode = XmlUtils.getIntOrDefault(error, "errorCode", 0);
		} else
			try {
				parseBody(element);
			} catch (Exception x) {
				// The CommandException carries only the cause's message together with the command
				// name.
				throw new CommandException(commandName, x.getMessage());
			}
	}

	public boolean isError() {
		return !TextUtils.equals("OK", status);
	}

	abstract void parseBody(Element body) throws Exception;
}

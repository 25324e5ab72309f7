package app.server;

import org.w3c.dom.Element;

import app.util.XmlUtils;

/**
 * Сообщение при разборе ответа от сервера на незарегистрированную команду
 */
public class MessageResponse extends ServerResponse {

	// Текст сообщения.
	public String message;

	/**
	 * message stays null when there is no message element.
	 */
	@Override
	void parseBody(Element body) throws Exception {
		Element m = XmlUtils.findElement(body, "message");
		if (m == null) return;
		message = XmlUtils.getString(m, "value");
	}
}

/*
 * Parses a getRegisterDeviceParams reply, reading the integer registerType from its
 * registerDeviceParams element.
 */
package app.server;

import org.w3c.dom.Element;

import app.util.XmlUtils;

public class RegisterParamsResponse extends ServerResponse {

	public int registerType;

	@Override
	void parseBody(Element body) throws Exception {
		Element e = XmlUtils.getElement(body, "registerDeviceParams");
		registerType = XmlUtils.getInt(e, "registerType");
	}
}

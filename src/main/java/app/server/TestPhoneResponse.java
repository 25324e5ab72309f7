/*
 * Parses a checkIsTestPhoneNumber reply. testPhone is true for any nonzero isTest value, and a
 * missing phone becomes an empty string.
 */
package app.server;

import org.w3c.dom.Element;

import app.util.XmlUtils;

public class TestPhoneResponse extends ServerResponse {

	public String phone;
	public boolean testPhone = false;

	@Override
	void parseBody(Element body) throws Exception {
		Element e = XmlUtils.getElement(body, "checkIsTestPhoneNumber");
		phone = XmlUtils.getStringOrDefault(e, "phone", "");
		testPhone = XmlUtils.getIntOrDefault(e, "isTest", 0) != 0;

	}
}

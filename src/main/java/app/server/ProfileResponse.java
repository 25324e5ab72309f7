/*
 * Parses a getProfile reply, reading the phone and name from its profile element.
 */
package app.server;

import org.w3c.dom.Element;

import app.util.XmlUtils;

public class ProfileResponse extends ServerResponse {

	public String phone;
	public String name;

	@Override
	void parseBody(Element body) throws Exception {
		Element e = XmlUtils.getElement(body, "profile");
		phone = XmlUtils.getString(e, "phone");
		name = XmlUtils.getString(e, "name");
	}

}

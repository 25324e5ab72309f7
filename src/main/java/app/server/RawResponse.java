/*
 * Keeps the whole reply element unparsed, for commands whose callers read the XML themselves.
 */
package app.server;

import org.w3c.dom.Element;

public class RawResponse extends ServerResponse {

	Element element;

	@Override
	void parseBody(Element body) {
		element = body;
	}

	public Element getElement() {
		return element;
	}
}

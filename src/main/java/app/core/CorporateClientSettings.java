/*
 * Reads two corporate-client flags from the clientSettings child of the given element; each flag
 * is false when its field is missing.
 */
package app.core;

import org.w3c.dom.Element;

import app.util.XmlUtils;

public class CorporateClientSettings {
	public boolean multiOrderCorporate;
    public boolean onTheHouseCorporate;

	public static CorporateClientSettings parseSettings(Element info) throws Exception {
		Element clientSettings = XmlUtils.getChild(info, "clientSettings");
		CorporateClientSettings settings = new CorporateClientSettings();
		settings.multiOrderCorporate = XmlUtils.getBooleanOrDefault(clientSettings, "isMultyOrderCorporateClient", false);
		settings.onTheHouseCorporate = XmlUtils.getBooleanOrDefault(clientSettings, "isOnTheHouseCorporateClient", false);
		return settings;
	}
}

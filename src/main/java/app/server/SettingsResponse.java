/*
 * Parses the sessionInit reply from its settings element. It reads a set of feature flags, the map
 * tile source, the user's corporate settings and an optional list of taxi services.
 */
package app.server;

import app.core.CorporateClientSettings;
import app.core.TaxiInfo;

import java.util.List;

import org.w3c.dom.Element;

import app.util.XmlUtils;

/**
 * Разбор ответа сервер на вызов команды sessionInit
 */
public class SettingsResponse extends ServerResponse {

	public List<TaxiInfo> taxiList;
	public CorporateClientSettings user;
	public boolean versionIsObsolete;
	public boolean cardPaymentEnabled;
	public boolean yookassaPaymentEnabled;
	public boolean sberOnlinePaymentEnabled;
	public boolean sberQRPaymentEnabled;
	public boolean assignedAutoCallEnabled;
	public boolean g5CashbackEnabled;
	public boolean taxiServerCashbackEnabled;
	public boolean nameCashbackAsBonuses;
	public String mapTileSrc;

	@Override
	void parseBody(Element body) throws Exception {

		Element s = XmlUtils.getElement(body, "settings");

		// Each flag is false unless the server sends it, so a reply without these elements leaves
		// every optional payment and cashback feature off.
		versionIsObsolete = XmlUtils.getBooleanOrDefault(s, "versionIsObsolete", false);
		cardPaymentEnabled = XmlUtils.getBooleanOrDefault(s, "enableCardPayment", false);
		yookassaPaymentEnabled = XmlUtils.getBooleanOrDefault(s, "enableYookassaPayment", false);
		sberOnlinePaymentEnabled = XmlUtils.getBooleanOrDefault(s, "enableSberOnlinePayment", false);
		sberQRPaymentEnabled = XmlUtils.getBooleanOrDefault(s, "enableSberQRPayment", false);
		assignedAutoCallEnabled = XmlUtils.getBooleanOrDefault(s, "assignedAutoCallEnabled", false);
		g5CashbackEnabled = XmlUtils.getBooleanOrDefault(s, "g5CashbackEnabled", false);
		taxiServerCashbackEnabled = XmlUtils.getBooleanOrDefault(s, "taxiServerCashbackEnabled", false);
		nameCashbackAsBonuses = XmlUtils.getBooleanOrDefault(s, "nameCashbackAsBonuses", false);
		// Falls back to OSM when the server names no tile source.
		mapTileSrc = XmlUtils.getStringOrDefault(s, "mapTileSrc", "OSM");

		// parseSettings reads from the same settings element as the flags above.
		user = CorporateClientSettings.parseSettings(s);

		// Without a taxiList element, taxiList stays null rather than empty, so readers must check
		// for null.
		Element taxi = XmlUtils.findElement(s, "taxiList");
		if (taxi != null) {
			taxiList = TaxiInfo.fromXmlList(taxi);
		}
	}

}

/*
 * Describes a taxi service available to the client and converts lists of them to and from XML.
 * toXml writes a taxiList root with one taxi element per entry. fromXmlString parses such text
 * through fromXmlList and fromXml, which read the same element names, so a written list parses
 * back. Feature flags default to false when absent.
 */
package app.core;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import app.xml.XmlWriter;
import app.util.XmlUtils;

public class TaxiInfo {
	public String serviceId;
	public String serviceName;
	public String dispatcherPhone;
	public boolean hasTariffDescription = false;
	public boolean hasCashbackDescription = false;
	public boolean supportTicketsEnabled = false;

	/**
	 * Unlike BindingInfo.toXml, errors propagate to the caller, an empty list still yields a
	 * taxiList element, and a null list throws.
	 */
	public static String toXml(List<TaxiInfo> list) throws IOException {
		XmlWriter serializer = new XmlWriter();
		serializer.startElement("taxiList");
		for (TaxiInfo item : list) {
			serializer.startElement("taxi");
			serializer.writeString("serviceId", item.serviceId);
			serializer.writeString("name", item.serviceName);
			serializer.writeString("dispPhone", item.dispatcherPhone);
			serializer.writeBoolean("hasClientTariffDescription", item.hasTariffDescription);
			serializer.writeBoolean("hasCashbackDescription", item.hasCashbackDescription);
			serializer.writeBoolean("enableSupportTickets", item.supportTicketsEnabled);
			serializer.endElement();
		}
		serializer.endElement();
		serializer.endDocument();
		return serializer.getXml();
	}

	public static TaxiInfo fromXml(Element e) throws Exception {
		TaxiInfo info = new TaxiInfo();
		info.serviceId = XmlUtils.getText(e, "serviceId");
		info.serviceName = XmlUtils.getText(e, "name");
		info.dispatcherPhone = XmlUtils.getText(e, "dispPhone");
		info.hasTariffDescription = XmlUtils.getBooleanOrDefault(e, "hasClientTariffDescription", false);
		info.hasCashbackDescription = XmlUtils.getBooleanOrDefault(e, "hasCashbackDescription", false);
		info.supportTicketsEnabled = XmlUtils.getBooleanOrDefault(e, "enableSupportTickets", false);
		return info;
	}

	public static List<TaxiInfo> fromXmlList(Element listElement) throws Exception {
		ArrayList<TaxiInfo> result = new ArrayList<TaxiInfo>();

		// A null element gives an empty list rather than an exception.
		if (listElement == null) return result;

		List<Element> elements = XmlUtils.getChildren(listElement, "taxi");
		for (Element e : elements)
			result.add(fromXml(e));

		return result;
	}

	public static List<TaxiInfo> fromXmlString(String xml) {
		List<TaxiInfo> result = new ArrayList<TaxiInfo>();
		// Null or empty input and any parse failure all give an empty list; failures are only
		// printed, not passed to Logger.
		if (TextUtils.isEmpty(xml)) return result;

		try {
			Element listElement = XmlUtils.parse(xml);
			return fromXmlList(listElement);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}
}

/*
 * Builds a TariffCatalog from a getPrice reply, one taxiService element under prices at a time.
 * Each price child of a service becomes a Tariff, grouped in tariffsByService under the service
 * id. Each service also copies its name, id and preliminary seconds into every one of its tariffs.
 * The service's additional services are added to the flat priceItems list. Any exception thrown
 * while reading is wrapped by ServerResponse.parse into a CommandException.
 */
package app.server;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.core.TariffCatalog;
import app.core.TariffCatalog.PriceItem;
import app.core.TariffCatalog.Tariff;
import app.util.XmlUtils;

/**
 *	Ответ сервера на получение справочника тарифов. 
 */
public class PriceListResponse extends ServerResponse {

	public TariffCatalog priceList;

	/**
	 * Разбор ответа из XML 
	 */
	@Override
	void parseBody(Element body) throws Exception {
		priceList = new TariffCatalog();
		Element prices = XmlUtils.getElement(body, "prices");
		NodeList services = prices.getElementsByTagName("taxiService");
		for (int si = 0; si < services.getLength(); si++) {
			Element service = (Element) services.item(si);
			// Only the service's own price elements are tariffs; a tariff may carry its cost in a
			// nested price element.
			List<Element> taxiPrices = XmlUtils.getChildren(service, "price");
			String serviceName = XmlUtils.getString(service, "taxiServiceName");
			String serviceId = XmlUtils.getString(service, "taxiServiceId");
			// Defaults to 900 seconds when the service gives no preliminary time.
			int preliminarySeconds = XmlUtils.getIntOrDefault(service, "taxiServicePreliminaryDeclSec", 900);

			// sortIndex restarts at 1 for each service, so tariffs are numbered by position within
			// their service: the third price element gets 3.
			int sortIndex = 1;
			for (int i = 0; i < taxiPrices.size(); i++) {
				Element e = taxiPrices.get(i);
				Tariff p = new Tariff();
				p.id = XmlUtils.getString(e, "tariffId");
				p.name = XmlUtils.getString(e, "tariffName");
				p.description = XmlUtils.getStringOrDefault(e, "tariffDesc", "");
				p.baseCost = XmlUtils.getLong(e, "price");
				p.cashback = XmlUtils.getLongOrDefault(e, "cashback", 0L);
				p.discount = XmlUtils.getLongOrDefault(e, "discount", 0L);
				p.level = XmlUtils.getIntOrDefault(e, "discountType", 0);
				p.comment = XmlUtils.getStringOrDefault(e, "priceComment", "");
				// note falls back to the name when tariffShortName is absent; the empty check
				// below also covers a present but empty value.
				p.note = XmlUtils.getStringOrDefault(e, "tariffShortName", p.name);
				p.iconName = XmlUtils.getStringOrDefault(e, "tariffIconName", "taxi");
				// The colour is stored with a leading #, so the default CDCDCD becomes #CDCDCD.
				p.iconColor = "#" + XmlUtils.getStringOrDefault(e, "tariffIconColor", "CDCDCD");
				p.discountedCost = XmlUtils.getLongOrDefault(e, "approximateCost", 0L);
				p.sortIndex = sortIndex++;
				if (TextUtils.isEmpty(p.note)) {
					p.note = p.name;
				}

				// availableReqAutoTimes is a semicolon-separated list of numbers, and empty pieces
				// are skipped, so "5;;10;" adds 5 and 10 to extraCosts. A non-numeric piece throws
				// NumberFormatException and aborts the whole parse.
				String reqAutoTimes = XmlUtils.getStringOrDefault(e, "availableReqAutoTimes", "");
				if (!TextUtils.isEmpty(reqAutoTimes)) {
					String[] times = reqAutoTimes.split(";");
					for (String t : times) {
						if (!TextUtils.isEmpty(t)) {
							p.extraCosts.add(Long.parseLong(t));
						}
					}
				}
				p.sortOrder = XmlUtils.getIntOrDefault(e, "tariffPriceType", 0);

				p.category = serviceName;
				p.group = serviceId;
				p.minAmount = preliminarySeconds; // в секундах - время в которое водитель должен
				// подъехать к точке при предзаказе
				p.maxAmount = XmlUtils.getIntOrDefault(e, "paymentType", 0);
				p.cantCreateWarning = XmlUtils.getStringOrDefault(e, "cantCreateWarning", "");
				p.timeText = XmlUtils.getStringOrDefault(e, "beforeCreateWarning", "");

				// The first tariff seen for a service id creates that group's list; later tariffs
				// append to it in document order.
				ArrayList<Tariff> list = priceList.tariffsByService.get(p.group);
				if (list == null) {
					list = new ArrayList<>();
					priceList.tariffsByService.put(p.group, list);
				}
				list.add(p);
			}

			// additionalServices is optional; each s element beneath it becomes a PriceItem tagged
			// with this service's id and name.
			Element addSrv = XmlUtils.findElement(service, "additionalServices");
			if (addSrv != null) {
				NodeList items = addSrv.getElementsByTagName("s");
				for (int i = 0; i < items.getLength(); i++) {
					Element se = (Element) items.item(i);
					PriceItem pi = PriceItem.fromElement(serviceId, serviceName, se);
					priceList.priceItems.add(pi);
				}
			}
		}
	}
}

/*
 * Models a saved payment-card binding and converts it to and from XML. toXml wraps each binding's
 * writeXml output in one BindingInfoList element. fromXmlList reads that shape back by finding the
 * list under a parent element and passing each BindingInfo child to fromXml. When optional fields
 * are missing, parsing fills them with defaults.
 */
package app.core;

import android.text.TextUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import app.util.Logger;
import app.xml.XmlWriter;
import app.util.XmlUtils;

public class BindingInfo implements Serializable {
	public String maskedPan;
	public String bindingId;
	public String expiryDate;
	public int acquiringKind;
	public int wayOfPayment;
	public String title;

	/**
	 * Returns "" for a null or empty list and also when writing fails, so callers cannot tell
	 * these cases apart; errors are logged rather than thrown.
	 */
	public static String toXml(ArrayList<BindingInfo> bindings) {
		try {
			if (bindings == null || bindings.size() == 0) return "";

			XmlWriter serializer = new XmlWriter();
			serializer.startElement("BindingInfoList");
			for (BindingInfo binding : bindings) {
				binding.writeXml(serializer);
			}
			serializer.endElement();
			serializer.endDocument();
			return serializer.getXml();
		} catch (Exception ex) {
			Logger.error(ex);
			return "";
		}
	}

	public static BindingInfo fromXml(Element e) throws Exception {
		BindingInfo info = new BindingInfo();
		info.bindingId = XmlUtils.getText(e, "BindingId");
		// Replaces every 'X' in the masked number with '*', so 1234XXXX5678 becomes 1234****5678;
		// a missing MaskedPan fails here if getText returns null.
		info.maskedPan = XmlUtils.getText(e, "MaskedPan").replace('X', '*');
		info.expiryDate = XmlUtils.getText(e, "ExpiryDate");
		// AcquiringKind and WayOfPayment default to 1 when absent, and Title defaults to an empty
		// string.
		info.acquiringKind = XmlUtils.getIntOrDefault(e, "AcquiringKind", 1);
		info.wayOfPayment = XmlUtils.getIntOrDefault(e, "WayOfPayment", 1);
		info.title = XmlUtils.getTextOrDefault(e, "Title", "");
		return info;
	}

	public static ArrayList<BindingInfo> fromXmlList(Element listElement) throws Exception {
		ArrayList<BindingInfo> result = new ArrayList<>();
		// Finds BindingInfoList as a child of the argument, so callers pass its parent, not the
		// list element that toXml produces as root.
		Element bindingListElement = XmlUtils.getChild(listElement, "BindingInfoList");
		List<Element> items = XmlUtils.getChildren(bindingListElement, "BindingInfo");

		for (Element e : items) {
			result.add(fromXml(e));
		}

		return result;
	}

	/**
	 * Expects a single BindingInfo root; any parse error is logged and gives null.
	 */
	public static BindingInfo fromXmlString(String xml) {
		try {
			Element e = XmlUtils.parse(xml);
			return fromXml(e);
		} catch (Exception ex) {
			Logger.error(ex);
			return null;
		}
	}

	/** @return Short card name */
	public String getDisplayName() {
		// Falls back to title when maskedPan is null or empty, so bindings without a card number
		// still get a name.
		if (!TextUtils.isEmpty(maskedPan)) return maskedPan;
		else return title;
	}

	public void writeXml(XmlWriter serializer) throws IOException {
		serializer.startElement("BindingInfo");
		serializer.writeString("BindingId", bindingId);
		serializer.writeString("MaskedPan", maskedPan);
		serializer.writeString("ExpiryDate", expiryDate);
		serializer.writeInt("AcquiringKind", acquiringKind);
		serializer.writeInt("WayOfPayment", wayOfPayment);
		serializer.writeString("Title", title);
		serializer.endElement();
	}

	/** Check business (not physical) equality */
	public boolean isSameBinding(BindingInfo other) {
		// Two bindings match on bindingId alone; TextUtils.equals also treats two null ids as the
		// same binding.
		return other != null && TextUtils.equals(other.bindingId, bindingId);
	}
}

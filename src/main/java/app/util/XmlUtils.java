/*
 * Parses server XML into a DOM and reads typed fields from its elements. Every field reader goes
 * through value, so a child element always wins over a same-named attribute, and only direct
 * children are searched; the one whole-tree search is getElementsByTagName on a Document. The
 * required readers throw on a missing field, the OrDefault and opt readers give the default, and
 * the remaining names just delegate.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers for the server's XML. A scalar field is the text of the first direct child element
 * of that name, else the attribute of that name; element lookups look at direct children only.
 */
public class XmlUtils {

	public static Document parseXml(String xml) throws Exception {
		// The string is encoded as UTF-8 bytes for the parser; the default factory is not
		// namespace aware, so the names compared below include any prefix.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** The root element of the document. */
	public static Element parse(String xml) throws Exception {
		return parseXml(xml).getDocumentElement();
	}

	public static List<Element> getElementsByTagName(Document doc, String name) {
		List<Element> list = new ArrayList<>();
		// Document.getElementsByTagName searches the whole tree in document order and returns only
		// elements, so the cast holds.
		NodeList nodes = doc.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
		return list;
	}

	public static List<Element> getChildren(Element e, String name) {
		List<Element> list = new ArrayList<>();
		// Text, comments and deeper descendants are skipped; the result keeps document order and
		// is empty when nothing matches.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(n.getNodeName())) list.add((Element) n);
		return list;
	}

	/** The first direct child of that name, or null. */
	public static Element findChild(Element e, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(n.getNodeName())) return (Element) n;
		return null;
	}

	public static Element findElement(Element e, String name) { return findChild(e, name); }

	public static Element getChild(Element e, String name) { return findChild(e, name); }

	public static Element getElement(Element e, String name) { return findChild(e, name); }

	public static Element child(Element e, String name) { return findChild(e, name); }

	/** The field's text, or null when the element has neither such a child nor such an attribute. */
	private static String value(Element e, String name) {
		Element c = findChild(e, name);
		// getTextContent joins the text of all descendants; an empty child gives an empty string,
		// which counts as present, not missing.
		if (c != null) return c.getTextContent();
		// getAttribute gives an empty string for an absent attribute, so hasAttribute is what
		// tells a missing field from an empty one.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/** Throws when required and the field is missing, else gives null. */
	public static String getText(Element e, String name, boolean required) {
		String s = value(e, name);
		// For example, a missing price under order fails with Missing field price in order.
		if (s == null && required) throw new IllegalArgumentException("Missing field " + name + " in " + e.getNodeName());
		return s;
	}

	public static String getOptionalText(Element e, String name, boolean required) { return getText(e, name, required); }

	public static String getText(Element e, String name) { return getText(e, name, true); }

	public static String getString(Element e, String name) { return getText(e, name, true); }

	public static String readString(Element e, String name) { return getText(e, name, true); }

	public static String getChildText(Element e, String name) { return getText(e, name, true); }

	public static String getTextOrDefault(Element e, String name, String def) {
		String s = value(e, name);
		return s == null ? def : s;
	}

	public static String getStringOrDefault(Element e, String name, String def) { return getTextOrDefault(e, name, def); }

	public static String optString(Element e, String name, String def) { return getTextOrDefault(e, name, def); }

	/**
	 * Whitespace is trimmed first; empty or non-numeric text throws NumberFormatException, and a
	 * missing field throws IllegalArgumentException.
	 */
	public static int getInt(Element e, String name) { return Integer.parseInt(getText(e, name).trim()); }

	public static int readInt(Element e, String name) { return getInt(e, name); }

	public static int getIntOrDefault(Element e, String name, int def) {
		String s = value(e, name);
		// The default is used only when the field is absent; a present but empty value still
		// throws.
		return s == null ? def : Integer.parseInt(s.trim());
	}

	public static int getInt(Element e, String name, int def) { return getIntOrDefault(e, name, def); }

	public static int optInt(Element e, String name, int def) { return getIntOrDefault(e, name, def); }

	public static int readIntOrDefault(Element e, String name, int def) { return getIntOrDefault(e, name, def); }

	public static long getLong(Element e, String name) { return Long.parseLong(getText(e, name).trim()); }

	public static long getLongOrDefault(Element e, String name, long def) {
		String s = value(e, name);
		return s == null ? def : Long.parseLong(s.trim());
	}

	public static long optLong(Element e, String name, long def) { return getLongOrDefault(e, name, def); }

	public static double getDouble(Element e, String name) { return Double.parseDouble(getText(e, name).trim()); }

	private static boolean toBoolean(String s) {
		s = s.trim();
		// True, TRUE and 1, with surrounding spaces or without, give true; anything else, such as
		// yes, 0 or empty text, gives false without throwing.
		return s.equalsIgnoreCase("true") || s.equals("1");
	}

	public static boolean getBoolean(Element e, String name) { return toBoolean(getText(e, name)); }

	public static boolean getBooleanOrDefault(Element e, String name, boolean def) {
		String s = value(e, name);
		return s == null ? def : toBoolean(s);
	}

	public static boolean optBoolean(Element e, String name, boolean def) { return getBooleanOrDefault(e, name, def); }
}

/*
 * Writes reply XML through chained open, el, empty and close calls, keeping a stack of open names
 * that toString drains to close each. Static helpers parse request XML with the JDK DOM parser and
 * read only direct children by name, falling back to "" or a default.
 */
package server;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Part of the stand-in for the taxi company's server (the real one can't be had): reads the
 * client's request XML (direct children by name) and writes its reply XML.
 */
final class Xml {

	private final StringBuilder sb = new StringBuilder();
	private final Deque<String> open = new ArrayDeque<>();

	/** Opens an element; attrs are name, value pairs. */
	Xml open(String name, String... attrs) {
		sb.append('<').append(name);
		for (int i = 0; i + 1 < attrs.length; i += 2)
			sb.append(' ').append(attrs[i]).append("=\"").append(escape(attrs[i + 1])).append('"');
		sb.append('>');
		open.push(name);
		return this;
	}

	Xml close() {
		sb.append("</").append(open.pop()).append('>');
		return this;
	}

	/** Writes &lt;name&gt;value&lt;/name&gt;. */
	Xml el(String name, Object value) {
		sb.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
		return this;
	}

	/** An element with attributes only. */
	Xml empty(String name, String... attrs) {
		open(name, attrs);
		sb.setLength(sb.length() - 1);
		sb.append("/>");
		open.pop();
		return this;
	}

	@Override
	public String toString() {
		while (!open.isEmpty()) close();
		return sb.toString();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	/** The first direct child element of that name, or null. */
	static Element child(Element e, String name) {
		List<Element> list = children(e, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Direct child elements of that name; all of them when name is null. */
	static List<Element> children(Element e, String name) {
		List<Element> list = new ArrayList<>();
		if (e == null) return list;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || n.getNodeName().equals(name))) list.add((Element) n);
		return list;
	}

	/** Text of the direct child of that name; "" when missing. */
	static String text(Element e, String name) {
		Element c = child(e, name);
		return c == null ? "" : c.getTextContent().trim();
	}

	static long num(Element e, String name, long def) {
		try {
			return Long.parseLong(text(e, name));
		} catch (NumberFormatException x) {
			return def;
		}
	}

	/** true/1 (any case) is true. */
	static boolean bool(Element e, String name) {
		String t = text(e, name);
		return t.equalsIgnoreCase("true") || t.equals("1");
	}
}

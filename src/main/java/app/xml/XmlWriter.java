/*
 * Builds XML text in memory: startElement opens a tag and pushes its name, endElement pops that
 * name and closes the innermost tag, and endDocument closes whatever is left. Each value is
 * written as a whole element, so startElement a, then putInt b 5, then endDocument gives an a
 * element wrapping a b element with text 5.
 */
package app.xml;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Writes an XML document element by element; each value is written as {@code <name>value</name>}.
 */
public class XmlWriter {

	private final StringBuilder xml = new StringBuilder();
	private final ArrayDeque<String> open = new ArrayDeque<>();

	public XmlWriter() {
	}

	public void startElement(String name) throws IOException {
		xml.append('<').append(name).append('>');
		open.push(name);
	}

	public void endElement() throws IOException {
		// With nothing open, ArrayDeque.pop throws NoSuchElementException.
		xml.append("</").append(open.pop()).append('>');
	}

	/** Closes every element still open. */
	public void endDocument() throws IOException {
		while (!open.isEmpty()) endElement();
	}

	public void finish() throws IOException { endDocument(); }

	public void putString(String name, String value) throws IOException {
		xml.append('<').append(name).append('>');
		// A null value writes an empty element; only the value is escaped, and names are written
		// as given.
		if (value != null) {
			xml.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		xml.append("</").append(name).append('>');
	}

	public void putInt(String name, int value) throws IOException { putString(name, Integer.toString(value)); }

	public void putLong(String name, long value) throws IOException { putString(name, Long.toString(value)); }

	public void putBoolean(String name, boolean value) throws IOException { putString(name, Boolean.toString(value)); }

	public void addString(String name, String value) throws IOException { putString(name, value); }

	public void addInt(String name, int value) throws IOException { putInt(name, value); }

	public void writeString(String name, String value) throws IOException { putString(name, value); }

	public void writeInt(String name, int value) throws IOException { putInt(name, value); }

	public void writeBoolean(String name, boolean value) throws IOException { putBoolean(name, value); }

	public String getXml() {
		// Elements still open are not closed here, so call endDocument first to get complete XML.
		return xml.toString();
	}

	public String getContent() { return getXml(); }

	public String toXmlString() { return getXml(); }
}

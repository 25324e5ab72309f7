/*
 * Represents a city identified by a comma-separated path, whose last part is its short name.
 * fromXml builds a city either from a cityId path or from separate id and name fields, then adds
 * the full name and an optional time-zone offset. formatParentNames derives the leading path parts
 * for display.
 */
package app.core;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import org.w3c.dom.Element;

import app.util.XmlUtils;

public class City implements Serializable {
	public String cityId;
	public String cityName;
	public String fullName;

	/** time zone offset in milliseconds compared to UTC, can be null */
	public Long timeZoneOffset = null;

	public City() {
	}

	/**
	 * The whole string becomes the id and the full name, and the text after the last comma,
	 * trimmed, becomes the short name: "A, B, Town" gives "Town".
	 */
	public City(String cityName) {
		this.cityId = cityName;
		this.fullName = cityName;
		String[] items = cityName.split(",");
		this.cityName = items[items.length - 1].trim();
	}

	public static String formatParentNames(String cityId, boolean reverse) {
		String[] parts = cityId.split(",");
		// Drops the last part and joins the rest, so "A,B,C" gives "A, B", or "B, A" when
		// reversed; with two or fewer parts the result is empty, so a lone parent is not shown.
		if (parts.length > 2) {
			String[] slice = Arrays.copyOf(parts, parts.length - 1);
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(slice));
			if (reverse)
				Collections.reverse(list);
			return TextUtils.join(", ", list);
		} else return "";
	}

    public static City fromXml(Element info) throws Exception {
		City city;
		String id = XmlUtils.getTextOrDefault(info, "cityId", "");
		if (TextUtils.isEmpty(id)) { // есть только id, name
			city = new City();
			city.cityId = XmlUtils.getText(info, "id");
			city.cityName = XmlUtils.getText(info, "name");
		} else city = new City(id);
		// When fullName is absent it falls back to cityId, replacing the value the one-argument
		// constructor set.
		city.fullName = XmlUtils.getTextOrDefault(info, "fullName", city.cityId);

		// Long.parseLong throws on non-numeric text, and that fails the whole fromXml call.
		String timeZone = XmlUtils.getOptionalText(info, "timeZone", false);
		if (timeZone != null)
			city.timeZoneOffset = Long.parseLong(timeZone);
		return city;
    }

	public City copy() {
		City copy = new City();
		copy.cityId = this.cityId;
		copy.cityName = this.cityName;
		copy.fullName = this.fullName;
		copy.timeZoneOffset = this.timeZoneOffset;
		return copy;
	}

	public boolean isSameCity(City other) {
		if (other == null) return false;
		return TextUtils.equals(this.cityId, other.cityId);
	}

	public String getParentNames() {
		return formatParentNames(cityId, false);
	}

	/**
	 * Without a stored offset, returns the device's default zone offset at this moment, including
	 * any daylight-saving shift.
	 */
	public long getTimeZoneOffset() {
		if (timeZoneOffset == null) {
			Calendar date = Calendar.getInstance();
			TimeZone tz = TimeZone.getDefault();
			return tz.getOffset(date.getTimeInMillis());
		} else return timeZoneOffset;
	}
}

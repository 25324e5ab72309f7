/*
 * Holds the driver and car details of an order. The order parsers fill it, and it builds a
 * one-line car description from those details.
 */
package app.core;

import android.text.TextUtils;

import app.geo.GeoPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Driver implements Serializable {

	public String model;
	public String licencePlate;
	public String color;
	public String name;
	public String phone;
	public GeoPoint position;

	/**
	 * Empty parts are skipped and the rest are joined in model, color, licence plate order. If all
	 * parts are empty, the result is "".
	 */
	public String formatCarDescription() {
		List<String> components = new ArrayList<>();
		if (!TextUtils.isEmpty(model))
			components.add(model);
		if (!TextUtils.isEmpty(color))
			components.add(color);
		if (!TextUtils.isEmpty(licencePlate))
			components.add(licencePlate);
		// For example, model "X", an empty color and plate "A1" give "X, A1".
		return TextUtils.join(", ", components);
	}

}

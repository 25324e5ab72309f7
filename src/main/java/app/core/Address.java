package app.core;

import android.text.TextUtils;

import app.geo.GeoPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Address implements Serializable {

	public String street;
	public String city;
	public String district;
	public String label;
	public String comment;
	public GeoPoint region;

	/**
	 * Empty parts are skipped and the rest are joined in street, district, city order. If all
	 * parts are empty, the result is "".
	 */
	public String formatAddressLine() {
		List<String> components = new ArrayList<>();
		if (!TextUtils.isEmpty(street))
			components.add(street);
		if (!TextUtils.isEmpty(district))
			components.add(district);
		if (!TextUtils.isEmpty(city))
			components.add(city);
		return TextUtils.join(", ", components);
	}

}

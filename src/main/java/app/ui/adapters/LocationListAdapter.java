/*
 * Shows locations for selection. A location with an object name shows that name large, its type
 * name in the city line, and its address for the current city in the description. Any other
 * location shows its place address large, and its city name below only when the city differs from
 * currentKey or the street name is empty. findItemByName maps typed text back to a listed
 * location.
 */
package app.ui.adapters;

import app.core.LayoutIds;
import app.core.Location;
import app.core.ViewIds;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists locations for selection. The context must be an Activity, because the constructor casts
 * it.
 */
public class LocationListAdapter extends BaseAdapter {
	final Activity activity;
	String currentKey;
	ArrayList<Location> items;

	public LocationListAdapter(Context context, String cityName, ArrayList<Location> list) {
		items = new ArrayList<Location>();
		activity = (Activity) context;

		items = list;
		// currentKey is compared with city.cityId and passed to getAddressForCity.
		currentKey = cityName;
	}

	/**
	 * Matches ignoring commas, surrounding whitespace and case: "Main St 5," equals "main st 5".
	 * The first match wins, and a null argument throws.
	 */
	public Location findItemByName(String paramString) {
		// Only commas are dropped, so other punctuation still counts: "Main St. 5" does not match
		// "Main St 5".
		paramString = paramString.replace(",", "").trim();

		for (Location item : items) {
			// Each stored address gets the same comma removal and trim before the case-insensitive
			// compare.
			if (!paramString.equalsIgnoreCase(item.getPlaceAddress().replace(",", "").trim()))
				continue;
			return item;
		}

		return null;
	}

	/**
	 * getItemAt is the typed form of getItem, and both throw for an out-of-range position.
	 */
	public Location getItemAt(int paramInt) {
		return this.items.get(paramInt);
	}

	public int getCount() {
		return this.items.size();
	}

	public Object getItem(int paramInt) {
		return this.items.get(paramInt);
	}

	public long getItemId(int paramInt) {
		return 0L;
	}

	@Override
	public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
		Location item = this.items.get(paramInt);
		if (paramView == null) {
			paramView = this.activity.getLayoutInflater().inflate(
					LayoutIds.locationRow, null);
		}
		TextView addressText = (TextView) paramView.findViewById(ViewIds.addressText);
		TextView cityText = (TextView) paramView.findViewById(ViewIds.cityText);
		TextView descriptionText = (TextView) paramView.findViewById(ViewIds.descriptionText);

		// A recycled row keeps old texts and visibility, so the optional lines are reset first.
		descriptionText.setText("");
		descriptionText.setVisibility(View.GONE);
		cityText.setVisibility(View.GONE);

		// если есть имя объекта - выводить его в большом тексте, адрес в
		// маленьком
		if (item.hasObjectName()) {
			addressText.setText(item.objectName);

			// If typeName is null or empty, the city line stays hidden from the reset above.
			if (item.typeName != null && !TextUtils.isEmpty(item.typeName)) {
				cityText.setVisibility(View.VISIBLE);
				cityText.setText(item.typeName);

			}

			// The address is shown in the small line only when it is non-empty for currentKey.
			String address = item.getAddressForCity(currentKey);
			if (!TextUtils.isEmpty(address)) {
				descriptionText.setText(address);
				descriptionText.setVisibility(View.VISIBLE);
			}
		} else {
			addressText.setText(item.getPlaceAddress());

			// A location without a city gets no description line in this branch.
			if (item.city != null) {
				// если выбранный город не равен названию нашего города или
				// населенный пункт исключение
				if (!TextUtils.equals(item.city.cityId, currentKey) || TextUtils.isEmpty(item.streetName)) {
					descriptionText.setText(item.city.cityName);
					descriptionText.setVisibility(View.VISIBLE);
				}
			}
		}

		return paramView;
	}
}

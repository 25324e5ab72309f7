/*
 * Shows cities with the same row layout as LocationListAdapter. The city name goes in the large
 * text, the city line is hidden, and the parent names go in the description when there are any.
 * findItemByName matches a typed name against the list.
 */
package app.ui.adapters;

import app.core.City;
import app.core.LayoutIds;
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
 * Lists cities for selection, in the rows of LocationListAdapter. The context must be an Activity.
 */
public class CityListAdapter extends BaseAdapter {
	final Activity activity;
	ArrayList<City> items;

	public CityListAdapter(Context context, ArrayList<City> list) {
		// The cast throws ClassCastException when the context is not an Activity.
		activity = (Activity) context;
		items = list;
	}

	/**
	 * Matches the city name ignoring surrounding whitespace and case. The first match wins.
	 */
	public City findItemByName(String name) {
		// Only the argument is trimmed; each stored cityName is compared as it stands. A null
		// argument throws here.
		name = name.trim();
		for (City item : items) {
			if (name.equalsIgnoreCase(item.cityName))
				return item;
		}
		return null;
	}

	public City getItemAt(int position) {
		// getItemAt is the typed form of getItem, and both throw for an out-of-range position.
		return items.get(position);
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return 0L;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		City item = items.get(position);
		if (view == null)
			view = activity.getLayoutInflater().inflate(LayoutIds.locationRow, null);
		TextView addressText = (TextView) view.findViewById(ViewIds.addressText);
		TextView cityText = (TextView) view.findViewById(ViewIds.cityText);
		TextView descriptionText = (TextView) view.findViewById(ViewIds.descriptionText);

		// The city name in the large text, its parent regions (if any) in the small one.
		addressText.setText(item.cityName);
		// Every optional view's visibility is set on each call, so a recycled row keeps nothing
		// from the city or location it showed before.
		cityText.setVisibility(View.GONE);
		String parents = item.getParentNames();
		descriptionText.setText(parents);
		descriptionText.setVisibility(TextUtils.isEmpty(parents) ? View.GONE : View.VISIBLE);
		return view;
	}
}

/*
 * Shows tariffs as checkable rows with a name, an optional category, a cost, a description and a
 * comment, backed by a Tariff-to-Boolean selection map passed in by the caller. Checking one
 * tariff unchecks every other tariff in the same group, so each group holds at most one checked
 * entry; unchecking clears only that one. The map is modified in place, so whoever holds it sees
 * the selections without a callback.
 */
package app.ui.adapters;

import app.core.LayoutIds;
import app.core.TariffCatalog.Tariff;
import app.core.AppConfig;
import app.core.ViewIds;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectableListAdapter extends BaseAdapter {

	final Activity activity;
	/**
	 * Must hold a value for every tariff in items, because getView unboxes checked.get(item)
	 * directly.
	 */
	HashMap<Tariff, Boolean> checked;
	ArrayList<Tariff> items;

    View.OnClickListener checkListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CheckBox cb = (CheckBox) v;

            if (cb == null) return;

            // The tariff was stored in the checkbox tag by getView.
            Tariff source = (Tariff)v.getTag();
            if (source == null)
                return;

            checked.put(source, cb.isChecked());

            // проходим по списку и выключаем остальныз в категории
            if (cb.isChecked()) {
                for (Tariff item : items) {
                    if (item == source)
                        continue;

                    // TextUtils.equals treats two null groups as equal, so tariffs without a group
                    // also exclude each other.
                    if (!TextUtils.equals(item.group, source.group))
                        continue;

                    checked.put(item, false);
                }
            }

            // Invalidating redraws every row, so the boxes that were unchecked here update on
            // screen.
            notifyDataSetInvalidated();
        }
    };

	public SelectableListAdapter(Activity context, ArrayList<Tariff> items, HashMap<Tariff, Boolean> selection) {
		this.activity = context;
		this.items = items;
		checked = selection;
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
	public View getView(int position, View convertView, ViewGroup paramViewGroup) {
		Tariff item = items.get(position);
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					LayoutIds.tariffRow, null);
		}

		TextView nameText = (TextView) convertView.findViewById(ViewIds.tariffName);
		TextView categoryText = (TextView) convertView.findViewById(ViewIds.tariffCategory);

		if (AppConfig.getSettings().showFullNames) {
			nameText.setText(item.category);
			categoryText.setText(item.name);
			categoryText.setVisibility(TextUtils.isEmpty(item.name) ? View.GONE : View.VISIBLE);
		} else {
			nameText.setText(item.name);
			categoryText.setVisibility(View.GONE);
		}

		TextView costText = (TextView) convertView.findViewById(ViewIds.tariffCost);
		CheckBox checkbox = (CheckBox) convertView.findViewById(ViewIds.tariffCheck);
        // The tag ties the reused checkbox to this row's tariff; the listener is detached while
        // the checked state is set and attached again afterwards.
        checkbox.setTag(item);
        checkbox.setOnClickListener(null);
        checkbox.setChecked(checked.get(item));
        checkbox.setOnClickListener(checkListener);

		// если не расчитывать
		if (item.sortOrder == 3) {
			// INVISIBLE keeps the cost's space in the layout, unlike GONE.
			costText.setVisibility(View.INVISIBLE);
		} else {
			costText.setVisibility(View.VISIBLE);


			String text;
			// A positive discounted cost takes precedence and gets a "~" prefix; otherwise
			// baseCost is shown, prefixed with "от " when sortOrder is 2, so sortOrder 2 with
			// discountedCost 0 gives "от " plus the formatted base cost.
			if (item.discountedCost > 0) {
				text = "~" + AppConfig.profile.formatPriceWithUnit(item.discountedCost);
			} else {
				text = AppConfig.profile.formatPriceWithUnit(item.baseCost);
				if (item.sortOrder == 2) {
					text = "от " + text;
				}
			}

			costText.setText(text);
		}

		TextView descriptionText = (TextView) convertView.findViewById(ViewIds.tariffDescription);

		// A description is shown only when it is non-empty and either sortOrder is 2 or
		// showDescriptions is on.
		if (TextUtils.isEmpty(item.description)
				|| !(item.sortOrder == 2 || AppConfig.getSettings().showDescriptions)) {
			descriptionText.setVisibility(View.GONE);
		} else {
			descriptionText.setText(item.description);
			descriptionText.setVisibility(View.VISIBLE);
		}

		TextView commentText = (TextView) convertView.findViewById(ViewIds.tariffComment);

		if (TextUtils.isEmpty(item.comment)) {
			commentText.setVisibility(View.GONE);
		} else {
			commentText.setText(item.comment);
			commentText.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
}

/*
 * Lists TaxiInfo entries, one row per entry showing its serviceName, and reuses convertView when
 * the list supplies one. The context passed in must be an Activity, since it is cast and its
 * inflater builds the rows.
 */
package app.ui.adapters;

import app.core.LayoutIds;
import app.core.TaxiInfo;
import app.core.ViewIds;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class SimpleItemAdapter extends BaseAdapter {

	final Activity activity;
    LayoutInflater inflater;
	List<TaxiInfo> items;

	public SimpleItemAdapter(Context context, List<TaxiInfo> list) {
		this.activity = (Activity) (context);
		this.items = list;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public TaxiInfo getItemAt(int index) {
		Object object = this.items.get(index);
		// Returns null when the stored entry is null or not a TaxiInfo, instead of throwing on the
		// cast.
		return object == null || !(object instanceof TaxiInfo) ? null : (TaxiInfo)object;
	}

	public int getCount() {
		return this.items.size();
	}

	public Object getItem(int position) {
		return this.items.get(position);
	}

	public long getItemId(int position) {
		return 0L;
	}

    @Override
	public View getView(int position, View contentView, ViewGroup viewGroup) {
		TaxiInfo item = (TaxiInfo) this.items.get(position);
		if (contentView == null) {
			contentView = this.activity.getLayoutInflater().inflate(
					LayoutIds.infoRow, null);
		}

		TextView infoText = (TextView) contentView.findViewById(ViewIds.titleText);
		infoText.setText(item.serviceName);

		return contentView;
	}
}

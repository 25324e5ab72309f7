/*
 * Shows each preset surcharge amount as a single-text row reading "+" followed by
 * TaxiOrder.formatPrice of the amount with false as its second argument. getAmountAt unboxes the
 * stored Long for callers that need the number for a tapped position.
 */
package app.ui.adapters;

import app.core.TaxiOrder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Preset surcharge amounts (stored ×100) of the surcharge screen, one "+amount" row each.
 */
public class PresetAmountAdapter extends BaseAdapter {

	LayoutInflater inflater;
	ArrayList<Long> items;

	public PresetAmountAdapter(Context context, ArrayList<Long> amounts) {
		this.items = amounts;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public long getAmountAt(int position) {
		// Unboxing throws NullPointerException if the list holds a null amount.
		return this.items.get(position);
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
		if (contentView == null) {
			// Inflating with the parent and false applies the parent's layout parameters without
			// attaching the row, which the list attaches itself.
			contentView = this.inflater.inflate(android.R.layout.simple_list_item_1, viewGroup, false);
		}
		TextView text = (TextView) contentView.findViewById(android.R.id.text1);
		text.setText("+" + TaxiOrder.formatPrice(getAmountAt(position), false));
		return contentView;
	}
}

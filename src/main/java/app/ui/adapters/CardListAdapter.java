/*
 * Shows one row per bound card of a single payment method, followed by an extra row for adding a
 * card. getItem maps the position just past the cards to null, and getView draws that null as the
 * add row. Taps are reported to CardActionListener. A card row reports the adapter's paymentMethod
 * with its card, the remove button reports the card, and the add row calls onAddCard. select
 * stores the chosen card and redraws, and getView checks each row against it.
 */
package app.ui.adapters;

import app.core.BindingInfo;
import app.core.LayoutIds;
import app.core.ViewIds;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Bound cards of one payment method (2 or 6) and, as the last row, "add a card". A tap on a card
 * chooses the method with that card; the selected card is checked.
 */
public class CardListAdapter extends BaseAdapter {

	public interface CardActionListener {
		void onAddCard();

		void onOptionSelected(int paymentMethod, BindingInfo bindingInfo);

		void onRemoveCard(BindingInfo bindingInfo);
	}

	final Activity activity;
	ArrayList<BindingInfo> items;
	int paymentMethod;
	CardActionListener listener;
	/**
	 * Compared with each row's card through isSameBinding, so it can be a different instance from
	 * the one in items.
	 */
	BindingInfo selected;

	public CardListAdapter(Activity activity, ArrayList<BindingInfo> list, int paymentMethod, CardActionListener listener) {
		this.activity = activity;
		this.items = list;
		this.paymentMethod = paymentMethod;
		this.listener = listener;
	}

	/** null clears the selection */
	public void select(BindingInfo bindingInfo) {
		selected = bindingInfo;
		notifyDataSetChanged();
	}

	public int getCount() {
		// The extra row is always counted, so an empty card list still shows the add row.
		return items.size() + 1;
	}

	public Object getItem(int position) {
		return position < items.size() ? items.get(position) : null;
	}

	public long getItemId(int position) {
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, so the row layout's own layout parameters are not
			// applied.
			convertView = activity.getLayoutInflater().inflate(LayoutIds.cardRow, null);
		}
		CheckBox check = (CheckBox) convertView.findViewById(ViewIds.checkBox);
		TextView title = (TextView) convertView.findViewById(ViewIds.titleText);
		View remove = convertView.findViewById(ViewIds.removeButton);

		final BindingInfo item = (BindingInfo) getItem(position);
		if (item == null) {
			// A recycled view may have been the add row or a card row, so both branches set
			// visibility of the checkbox and remove button explicitly.
			check.setVisibility(View.GONE);
			remove.setVisibility(View.GONE);
			title.setText("Добавить карту");
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onAddCard();
				}
			});
			return convertView;
		}

		check.setVisibility(View.VISIBLE);
		// Set on every bind, so a recycled row never keeps another card's check state.
		check.setChecked(item.isSameBinding(selected));
		remove.setVisibility(View.VISIBLE);
		title.setText(item.getDisplayName());
		// New listeners capture this row's card, so a recycled view reports the card it currently
		// shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onOptionSelected(paymentMethod, item);
			}
		});
		remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onRemoveCard(item);
			}
		});
		return convertView;
	}
}

/*
 * Lists the client's active orders. The list is rebuilt from the profile on every resume and on
 * progress states 4 and 8, and the default screen opens instead when there are no orders. A tap
 * selects the tapped order and opens its screen.
 */
package app.orders.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.core.AppConfig;
import app.core.LayoutIds;
import app.core.Strings;
import app.core.TaxiOrder;
import app.taxi.ui.Navigator;

/**
 * The client's active orders: pickup, status and price of each. Tapping one selects it and opens
 * it; with none left, the default screen opens.
 */
public class CurrentOrdersFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	ListView orderList;
	/**
	 * A snapshot, so the click positions match the rows the adapter shows even if the profile's
	 * list changes.
	 */
	ArrayList<TaxiOrder> orders = new ArrayList<>();

	@Override
	protected FragmentConfig createConfig() {
		FragmentConfig config = new FragmentConfig();
		config.layoutId = LayoutIds.stationList;
		config.titleId = Strings.menuCurrentOrders;
		return config;
	}

	@Override
	protected void bindViews(View view) {
		super.bindViews(view);
		// The layout provides a standard ListView with the id android.R.id.list.
		orderList = (ListView) view.findViewById(android.R.id.list);
		orderList.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshList();
	}

	@Override
	public void onProgress(int progress) {
		super.onProgress(progress);
		// A just-sent order is listed only from the next update, so the list is left for the
		// default screen only when an update brings none.
		if ((progress == 4 || progress == 8) && !AppConfig.profile.hasOrders())
			Navigator.openDefault();
		else if (progress == 4 || progress == 8)
			refreshList();
	}

	void refreshList() {
		// A new adapter each time, so views built from an older snapshot are not reused.
		orders = new ArrayList<>(AppConfig.profile.getOrders());
		orderList.setAdapter(new ArrayAdapter<TaxiOrder>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, orders) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				TaxiOrder order = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(order.getFirstLocation().getShortTitle());
				((TextView) row.findViewById(android.R.id.text2)).setText(order.getStatusText() + ", " + order.getPriceText(false));
				return row;
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Indexes the same snapshot the adapter was built from.
		AppConfig.profile.setSelectedOrder(orders.get(position));
		Navigator.openCurrentOrder();
	}
}

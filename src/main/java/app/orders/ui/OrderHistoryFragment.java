/*
 * Shows a list of past trips, requesting them from the server on resume until a reply arrives,
 * then reusing the built adapter. onResume either shows a loading state and requests history, or
 * reattaches the kept adapter and restores the scroll state saved in onPause. A history reply
 * reaches onSuccess, which builds the adapter from trips and cashback operations, then
 * refreshListVisibility picks the list or the empty message. A profile without a phone is sent
 * home on resume and after a session-init reply.
 */
package app.orders.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.LayoutIds;
import app.core.Trip;
import app.core.Strings;
import app.core.ViewIds;
import app.server.ServerResponse;
import app.server.TripHistoryResponse;
import app.taxi.ui.Navigator;
import app.ui.adapters.TripHistoryAdapter;

public class OrderHistoryFragment extends BaseFragment implements AdapterView.OnItemClickListener {

  TripHistoryAdapter adapter;
  ListView historyList;
  ProgressBar progressBar;
  TextView emptyText;
  /**
   * Null until the first onPause, so the first return to a loaded list skips restoring the scroll
   * position.
   */
  Parcelable listState;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected FragmentConfig createConfig() {
    FragmentConfig config = new FragmentConfig();
    config.layoutId = LayoutIds.fragmentOrderHistory;
    config.titleId = Strings.orderHistoryTitle;
    return config;
  }

  @Override
  protected void bindViews(View view) {
    super.bindViews(view);

    progressBar = (ProgressBar) view.findViewById(ViewIds.progressBar);
    emptyText = (TextView) view.findViewById(ViewIds.emptyText);
    historyList = (ListView) view.findViewById(ViewIds.historyList);
    historyList.setOnItemClickListener(this);
  }

  /**
   * Saves the list state so onResume can restore the scroll position.
   */
  @Override
  public void onPause() {
    super.onPause();
    this.listState = historyList.onSaveInstanceState();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Runs before any loading, so a profile without a phone never requests history; the return
    // skips all view setup.
    if (!AppConfig.profile.hasPhone()) {
      Navigator.openHome();
      return;
    }

    // The adapter is set only when a history reply is handled, so every resume before that reply
    // issues a new request.
    if (this.adapter == null) {
      // show spinner until history response
      this.emptyText.setVisibility(View.VISIBLE);
      this.emptyText.setText(Strings.loading);
      progressBar.setVisibility(View.VISIBLE);
      historyList.setVisibility(View.GONE);
      AppConfig.orders.getHistory();
    } else {
      historyList.setAdapter(this.adapter);
      if (this.listState != null) {
        historyList.onRestoreInstanceState(this.listState);
      }
      refreshListVisibility();
    }
  }

  @Override
  public void onSuccess(ServerResponse response) {
    super.onSuccess(response);

    switch (response.getCommand()) {

      case "getHistory2":
        // The cast assumes replies tagged "getHistory2" are TripHistoryResponse instances.
        onHistoryLoaded((TripHistoryResponse) response);
        break;
      case "sessionInit":
        if (!AppConfig.profile.hasPhone()) {
          Navigator.openHome();
        }
        break;
    }
  }

  private void onHistoryLoaded(TripHistoryResponse response) {
    adapter = new TripHistoryAdapter(getActivity(), response.trips, response.cashbackOperations);
    this.historyList.setAdapter(adapter);

    refreshListVisibility();
  }

  private void refreshListVisibility() {
    progressBar.setVisibility(View.GONE);
    // The null check covers a call made before any history has loaded; an empty result replaces
    // the loading text with the empty-history text.
    if (adapter == null || adapter.getCount() == 0) {
      emptyText.setText(Strings.historyEmpty);
      historyList.setVisibility(View.GONE);
    } else {
      emptyText.setVisibility(View.GONE);
      historyList.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Trip order = adapter.getTripAt(position);
    // Rows for which the adapter returns no trip are ignored on tap.
    if (order != null) {
      Navigator.openMyOrderDetail(order);
    }
  }

}

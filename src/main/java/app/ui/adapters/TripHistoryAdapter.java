/*
 * Merges finished trips and cashback operations into one list of SortableItem wrappers, sorted
 * once in the constructor by time, newest first. getView rebuilds each row from scratch inside
 * orderContainer. A trip row shows its first location, then any intermediate stops, then a
 * cashback notice if its delta is non-zero. An operation row shows only the notice, with its
 * comment. The row date and alternating background are set on every call.
 */
package app.ui.adapters;

import app.core.CashbackOperation;
import app.core.LayoutIds;
import app.core.Location;
import app.core.Trip;
import app.core.ColorRes;
import app.core.Strings;
import app.core.AppConfig;
import app.core.ViewBinder;
import app.core.ViewIds;
import app.taxi.ui.DateUtils;
import app.util.Formatter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows orders and cashback operations in one list, newest first. The context must be an Activity,
 * because the constructor casts it.
 */
public class TripHistoryAdapter extends BaseAdapter {

    /**
     * One row of the merged list. The constructor always fills exactly one of group or notice and
     * leaves the other null.
     */
    public class SortableItem {
        public Trip group;
        public CashbackOperation notice;
        public SortableItem(Trip order, CashbackOperation operation) {
            group = order;
            notice = operation;
        }

        /**
         * Orders sort by endTime, but their row shows requestTime, so the date shown can be out of
         * order with its neighbours.
         */
        public long getSortTime() {
            return group != null ? group.endTime : notice.operTime;
        }
    }

	final Activity activity;
	/**
	 * The adapter keeps its own list of wrappers, so items added to the passed lists later are not
	 * shown; the Trip and CashbackOperation objects themselves are shared.
	 */
	ArrayList<SortableItem> items;

	LayoutInflater inflater;

	public TripHistoryAdapter(Context paramContext, ArrayList<Trip> trips, ArrayList<CashbackOperation> paramNotices) {
		// The cast throws ClassCastException when the context is not an Activity.
		this.activity = (Activity) (paramContext);
		this.items = new ArrayList<SortableItem>();

		for (Trip o : trips) {
			this.items.add(new SortableItem(o, null));
		}

		for (CashbackOperation n : paramNotices) {
			this.items.add(new SortableItem(null, n));
		}

		inflater = (LayoutInflater) paramContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The negated compare gives descending order: times 100 and 200 put 200 first.
		// Collections.sort is stable, so on equal times orders stay ahead of operations.
		Collections.sort(this.items, new Comparator<SortableItem>() {
			@Override
			public int compare(SortableItem arg0, SortableItem arg1) {
				return -Long.valueOf(arg0.getSortTime()).compareTo(Long.valueOf(arg1.getSortTime()));
			}
			
		});
	}

	/**
	 * Returns null for a cashback row, because its group field is null.
	 */
	public Trip getTripAt(int paramInt) {
		// An out-of-range position throws IndexOutOfBoundsException here.
		Object object = this.items.get(paramInt);
		if ((object == null) || (!(object instanceof SortableItem)))
			return null;
		return ((SortableItem)object).group;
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
		SortableItem item = this.items.get(paramInt);
		if (paramView == null) {
			paramView = this.activity.getLayoutInflater().inflate(
					LayoutIds.messageRow, null);
        }
		TextView orderDate = (TextView) paramView.findViewById(ViewIds.dateText);
		LinearLayout orderContainer = (LinearLayout) paramView.findViewById(ViewIds.orderContainer);
        // A recycled row still holds the previous item's location and notice views, so they are
        // removed before rebuilding.
        orderContainer.removeAllViews();

        // A delta of zero means no cashback notice row is added.
        int cashbackDelta = 0;
        String comment = "";

        if (item.group != null) {
            // A trip's own cashbackDelta decides whether it gets a notice row; trips with a zero
            // delta show locations only.
            cashbackDelta = item.group.cashbackDelta;

            View topView = this.inflater.inflate(
                    LayoutIds.locationTopRow, null);
            // The first location uses the top-row layout with true; intermediate stops use their
            // own layout with false.
            ViewBinder.bindSummaryCompact(topView, item.group.getFirstLocation(), true);
            orderContainer.addView(topView);

			// With no intermediate stops, only the top location row is added.
			List<Location> interLocations = item.group.getIntermediateLocations();
			for (int i = 0; i < interLocations.size(); i++) {
				View interView = this.inflater.inflate(
						LayoutIds.locationIntermediateRow, null);
				ViewBinder.bindSummaryCompact(interView, interLocations.get(i), false);
				orderContainer.addView(interView);
			}

            // The trip's date comes from requestTime even though sorting used endTime.
            orderDate.setText(DateUtils.formatDateTime(item.group.requestTime));
        } else {
            // Operation rows add no locations, so the container holds only the notice added below.
            cashbackDelta = item.notice.delta;
            comment = item.notice.comment;
            orderDate.setText(DateUtils.formatDateTime(item.notice.operTime));
        }

        if (cashbackDelta != 0) {
			View noticeView = this.inflater.inflate(
                    LayoutIds.cashbackNoticeRow, null);

			// The notice views come from a freshly inflated layout, so their texts and visibility
			// start clean on every bind.
			TextView noticeKey = (TextView) noticeView.findViewById(ViewIds.noticeKey);
			TextView noticeValue = (TextView) noticeView.findViewById(ViewIds.noticeValue);
			TextView noticeMessage = (TextView) noticeView.findViewById(ViewIds.noticeMessage);

            // A positive delta gets an explicit plus sign, and a negative one already carries its
            // minus: 5 becomes "+5", -3 stays "-3".
            if (cashbackDelta > 0)
                noticeKey.setText("+" + Integer.toString(cashbackDelta));
            else
                noticeKey.setText(Integer.toString(cashbackDelta));

            if (AppConfig.profile.isCashbackNamedBonuses()) {
                // The plural form is picked from the absolute amount, so 3 and -3 choose the same
                // form.
                String valueString = Formatter.plural(Math.abs(cashbackDelta),
                        this.activity.getResources().getString(Strings.cashback_points_one),
                        this.activity.getResources().getString(Strings.cashback_points_few),
                        this.activity.getResources().getString(Strings.cashback_points_many)) +
                                " " + this.activity.getResources().getString(cashbackDelta >= 0 ? Strings.guest_cashback_add : Strings.guest_cashback_spend);
                // For a delta of -3, the key shows "-3" and the value is the form Formatter.plural
                // picks for 3, followed by the spend text.
                noticeValue.setText(valueString);
            } else {
                // A positive delta picks the add text and a negative one the spend text.
                int formatString =
                        cashbackDelta >= 0 ?
                                Strings.guest_cashback_currency_add :
                                Strings.guest_cashback_currency_spend;

                // The currency symbol is followed by the add or spend text. A delta of zero never
                // gets here.
                noticeValue.setText(String.format("%s %s ", AppConfig.getSettings().currencySymbol, this.activity.getResources().getString(formatString)));
            }

            // Order rows leave comment empty, so their message line is always hidden.
            noticeMessage.setText(comment);
            noticeMessage.setVisibility(TextUtils.isEmpty(comment) ? View.GONE : View.VISIBLE);

            // The notice is appended after any location rows, so it always sits at the bottom of
            // the row's container.
            orderContainer.addView(noticeView);
		}

        // Even positions use colorRowEven and odd ones colorRowOdd. This is set on every call, so
        // recycled rows get the right shade.
        paramView.setBackgroundColor(
                this.activity.getResources().getColor(
                        paramInt % 2 == 0 ? ColorRes.colorRowEven
                                : ColorRes.colorRowOdd));
		return paramView;
	}
}

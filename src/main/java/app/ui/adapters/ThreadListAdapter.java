/*
 * Lists support tickets as rows with striped backgrounds, the latest timestamp, the message count,
 * an optional service name and a badge counting active entries. Rows are recycled through
 * convertView, so every view whose visibility varies is set explicitly on each call.
 */
package app.ui.adapters;

import app.core.ColorRes;
import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.SupportTicket;
import app.core.Palette;
import app.core.AppConfig;
import app.core.ViewIds;
import app.taxi.ui.DateUtils;
import app.taxi.ui.TintedDrawables;
import app.taxi.ui.ValueCache;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ThreadListAdapter extends BaseAdapter {

	final Activity activity;
	ArrayList<SupportTicket> items;

	public ThreadListAdapter(Context context, ArrayList<SupportTicket> paramList) {
		this.activity = (Activity) (context);
		this.items = paramList;
	}

	/**
	 * Returns null for a null entry instead of casting it.
	 */
	public SupportTicket getThreadAt(int paramInt) {
		Object localObject = this.items.get(paramInt);
		if ((localObject == null) || (!(localObject instanceof SupportTicket)))
			return null;
		return (SupportTicket)localObject;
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
		SupportTicket item = (SupportTicket) this.items.get(paramInt);
		if (paramView == null) {
			paramView = this.activity.getLayoutInflater().inflate(
					LayoutIds.threadRow, null);
		}

		Resources res = this.activity.getResources();

		TextView textLabel = (TextView) paramView.findViewById(ViewIds.messageCountText);
		TextView textSubject = (TextView) paramView.findViewById(ViewIds.subjectText);
		TextView textDate = (TextView) paramView.findViewById(ViewIds.titleText);

		// Even positions get colorRowEven and odd ones colorRowOdd, so position 3 is drawn with
		// colorRowOdd.
		paramView.setBackgroundColor(
				res.getColor((paramInt % 2 == 0 ? ColorRes.colorRowEven
						: ColorRes.colorRowOdd)));

		textDate.setText(DateUtils.formatDateTime(item.latestTimestamp()));

		// The service name is shown only when more than one support ticket service exists; the
		// ticket's title is passed as the service id for the lookup.
		if (AppConfig.profile.getSupportTicketServices().size() > 1) {
			String paymentName = AppConfig.profile.getServiceNameById(item.title);
			textSubject.setText(paymentName);
			textSubject.setVisibility(View.VISIBLE);
		} else {
			textSubject.setVisibility(View.GONE);
		}

		textLabel.setText("Сообщений: " + item.entries.size());

		TextView textCount = (TextView) paramView.findViewById(ViewIds.countBadge);
		// Reset to GONE first because a recycled row may still show the previous ticket's badge.
		textCount.setVisibility(View.GONE);

		// Only a positive count shows the badge, tinted with the accent color.
		int unreadCount = item.countActiveEntries();
		if (unreadCount > 0) {
			textCount.setBackgroundDrawable(
					TintedDrawables.getTinted(
							DrawableIds.badgeBackground,
							ValueCache.get(Palette.accent)));

			textCount.setText(Integer.toString(unreadCount));
			textCount.setTextColor(res.getColor(ColorRes.colorRowOdd));
			textCount.setVisibility(View.VISIBLE);
		}

		return paramView;
	}
}

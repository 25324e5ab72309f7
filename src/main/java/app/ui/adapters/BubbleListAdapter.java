/*
 * Renders a chat-style list of SupportMessage entries as speech bubbles, each row showing the
 * formatted timestamp and label. A row whose status is 1 is aligned right with the outgoing
 * bubble, text in colorText and a colorRowEven tint. Every other status aligns left with the
 * incoming bubble, text in colorRowOdd and a tint from the cached accent color. Each position's
 * row is built on its first request and cached in a per-position holder, so later getView calls
 * return that same view and ignore convertView.
 */
package app.ui.adapters;

import app.core.ColorRes;
import app.core.DrawableIds;
import app.core.SupportMessage;
import app.core.LayoutIds;
import app.core.Palette;
import app.core.ViewIds;
import app.taxi.ui.DateUtils;
import app.taxi.ui.ValueCache;
import app.base.App;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class BubbleListAdapter extends BaseAdapter {

    class BubbleRowHolder {
        RelativeLayout rowView;
    }

	final Activity activity;
	ArrayList<SupportMessage> entries;
    /**
     * One holder per entry, created in the constructor from the list's size at that time; getView
     * indexes holders by position, so positions must stay below that initial size.
     */
    ArrayList<BubbleRowHolder> holders = new ArrayList<BubbleRowHolder>();

	public BubbleListAdapter(Context context, ArrayList<SupportMessage> list) {
		activity = (Activity) context;

        for (int i = 0; i < list.size(); i++)
            holders.add(new BubbleRowHolder());

		entries = list;
	}

	public int getCount() {
		return entries.size();
	}

	public Object getItem(int position) {
		return entries.get(position);
	}

	public long getItemId(int position) {
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
        // rows are built once per position and reused
        BubbleRowHolder holder = holders.get(position);
        if (holder.rowView != null)
            return holder.rowView;

        SupportMessage entry = entries.get(position);

        // The row is inflated with no parent and stored in the holder before it is filled, so this
        // position never inflates again.
        final RelativeLayout result = (RelativeLayout) activity.getLayoutInflater().inflate(
                    LayoutIds.bubbleRow, null);
        holder.rowView = result;

        final TextView orderDate = (TextView) result.findViewById(ViewIds.dateText);
        final TextView orderLabel = (TextView) result.findViewById(ViewIds.bubbleLabel);
        LinearLayout bubbleContainer = (LinearLayout) result.findViewById(ViewIds.bubbleContainer);

        orderDate.setText(DateUtils.formatDateTime(entry.timestamp));
        orderLabel.setText(entry.label);

        Resources res = App.getAppContext().getResources();

        if (entry.status == 1) {
            result.setGravity(Gravity.RIGHT);
            bubbleContainer.setGravity(Gravity.RIGHT);
            int itemColor = res.getColor(ColorRes.colorText);
            orderDate.setTextColor(itemColor);
            orderLabel.setTextColor(itemColor);
            // mutate() gives this row its own drawable state, so the color filter does not also
            // tint other bubbles loaded from the same resource.
            Drawable drawable = App.getAppContext().getResources().getDrawable(DrawableIds.bubbleOutgoing).mutate();
            drawable.setColorFilter(new PorterDuffColorFilter(res.getColor(ColorRes.colorRowEven), PorterDuff.Mode.MULTIPLY));
            bubbleContainer.setBackgroundDrawable(drawable);
        } else {
            result.setGravity(Gravity.LEFT);
            bubbleContainer.setGravity(Gravity.LEFT);
            int itemColor = res.getColor(ColorRes.colorRowOdd);
            orderDate.setTextColor(itemColor);
            orderLabel.setTextColor(itemColor);
            Drawable drawable = App.getAppContext().getResources().getDrawable(DrawableIds.bubbleIncoming).mutate();
            // MULTIPLY scales each pixel's channels by the accent color, tinting the bubble while
            // keeping its shading.
            drawable.setColorFilter(new PorterDuffColorFilter(ValueCache.get(Palette.accent), PorterDuff.Mode.MULTIPLY));
            bubbleContainer.setBackgroundDrawable(drawable);
        }

		return holder.rowView;
	}
}

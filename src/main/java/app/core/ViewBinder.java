package app.core;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.taxi.ui.TintedDrawables;

public class ViewBinder {

	public static void bindSummaryCompact(View v, Location details, boolean isSelected) {
		bindSummary(v, details, isSelected, ViewIds.summaryTitle, ViewIds.summaryDetails);
	}

	/**
	 * The selection icon is optional. Null details hide the first line and return; other details
	 * show it. The second line is filled and shown only for non-empty details text and is
	 * otherwise left as it was.
	 */
	public static void bindSummary(View v, Location details, boolean isSelected, int line1id, int line2id) {
		ImageView iconView = (ImageView) v.findViewById(ViewIds.selectionIcon);
		if (iconView != null) {
			int iconId = isSelected ? DrawableIds.iconChecked : DrawableIds.iconUnchecked;
			iconView.setImageDrawable(TintedDrawables.getTinted(iconId, v.getContext().getResources().getColor(ColorRes.colorAccent)));
		}

		TextView text = (TextView) v.findViewById(line1id);
		if (details == null) {
			text.setVisibility(View.GONE);
			return;
		} else {
			text.setText(details.getShortTitle());
			text.setVisibility(View.VISIBLE);
		}

		String sub = details.getDetailsText();
		if (!TextUtils.isEmpty(sub)) {
			text = (TextView) v.findViewById(line2id);
			text.setText(sub);
			text.setVisibility(View.VISIBLE);
		}
	}
}

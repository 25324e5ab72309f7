/*
 * Builds the menu list from the profile and settings flags in AppConfig and renders each entry as
 * an icon-and-title row. rebuild clears and refills the list and then calls notifyDataSetChanged,
 * so it must be called again whenever those flags change; the constructor calls it with canAdd
 * false. Null entries stand for separator lines and are drawn as thin colored strips. The activity
 * is held through a WeakReference, and getView returns null once it has been collected.
 */
package app.ui.adapters;

import app.core.CashbackBalance;
import app.core.ColorRes;
import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.Palette;
import app.core.Strings;
import app.core.AppConfig;
import app.core.ViewIds;
import app.taxi.ui.TintedDrawables;
import app.taxi.ui.ValueCache;
import app.base.App;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends BaseAdapter {

	/**
	 * One menu entry: titleRes and iconRes are resource ids, a non-empty subtitle replaces the
	 * title text, a non-zero badgeCount shows a counter, and visible shows the newLabel view.
	 */
	static public class MenuItem2 {
		public String subtitle;
		public int iconRes;
		public int titleRes;
		public int badgeCount;
		public boolean visible = false;
		public Class<? extends Fragment> fragmentClass;

		public MenuItem2(int titleRes, int iconRes) {
			this.iconRes = iconRes;
			this.titleRes = titleRes;
			this.badgeCount = 0;
		}

		public MenuItem2(int titleRes, int iconRes, boolean visible) {
			this.iconRes = iconRes;
			this.titleRes = titleRes;
			this.badgeCount = 0;
			this.visible = visible;
		}

		/**
		 * Used for the bonus entry, whose subtitle carries the title plus the balance.
		 */
		public MenuItem2(int titleRes, String subtitle, int iconRes) {
			this.iconRes = iconRes;
			this.titleRes = titleRes;
			this.badgeCount = 0;
			this.subtitle = subtitle;
		}

		/**
		 * The third int is stored as badgeCount. The settings entry passes newMessagesCount here, so
		 * that number appears as its badge.
		 */
		public MenuItem2(int titleRes, int iconRes, int versionRes) {
			this.iconRes = iconRes;
			this.titleRes = titleRes;
			this.badgeCount = versionRes;
		}
	}

	private WeakReference<Activity> activityRef;
	private ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();

	public MenuAdapter(final Activity paramContext) {
		this.activityRef = new WeakReference<Activity>(paramContext);

		rebuild(false);
	}

	/**
	 * The order of additions fixes the on-screen order: add-order, orders, the phone-dependent
	 * block, company payments, a separator, tariff cards, bonus, entries from settings, help pages
	 * after a separator, about, call center, a final separator and documents.
	 */
	public void rebuild(boolean canAdd) {
		this.items.clear();

		// The add entry needs canAdd and either no selected order or multi-order mode, so with
		// canAdd false, as in the constructor, it never appears.
		if ((AppConfig.profile.getSelectedOrder() == null || AppConfig.profile.isMultiOrder()) && canAdd) {
			this.items.add(new MenuItem2(Strings.menu_add_order, DrawableIds.icAddOrder));
		}

		if (AppConfig.profile.isMultiOrder()) {
			this.items.add(new MenuItem2(Strings.menu_my_orders, DrawableIds.icOrders));
		} else if (AppConfig.profile.hasOrders()) {
			this.items.add(new MenuItem2(Strings.menu_my_order, DrawableIds.icOrders));
		}

		if (AppConfig.profile.hasPhone()) {
			this.items.add(new MenuItem2(Strings.menu_call, DrawableIds.icCall));

			// The order entry needs at least one payment option or on-the-house corporate status,
			// and also requires canSubmitOrder to be false.
			if ((AppConfig.profile.isCardPaymentEnabled() || AppConfig.profile.isYookassaPaymentEnabled() || AppConfig.profile.isSberOnlinePaymentEnabled() || AppConfig.profile.isSberQRPaymentEnabled() || AppConfig.registration.isOnTheHouseCorporateClient()) && !AppConfig.profile.canSubmitOrder()) {
				this.items.add(new MenuItem2(Strings.menu_order, DrawableIds.icOrder));
			}

			if (AppConfig.profile.isTaxiServerCashbackEnabled()) {
				if (AppConfig.profile.isCashbackNamedBonuses()) {
					this.items.add(new MenuItem2(Strings.menu_add_preorder, DrawableIds.icPreorder));
				} else {
					this.items.add(new MenuItem2(Strings.menu_add_preorder_offline, DrawableIds.icPreorder));
				}
			}

			if (AppConfig.profile.hasSupportTickets()) {
				this.items.add(new MenuItem2(Strings.menu_settings, DrawableIds.icSettings, AppConfig.profile.newMessagesCount));
			}
		} else if (AppConfig.profile.isPaymentReady()) {
			this.items.add(new MenuItem2(Strings.menu_accaunt_settings, DrawableIds.icAccount));
		}

		if (AppConfig.profile.getServicesWithDispatcherPhone().size() > 0) {
			this.items.add(new MenuItem2(Strings.menu_company_payments, DrawableIds.icCompanyPayments));
		}

		this.items.add(null);

		if (AppConfig.profile.hasTariffDescription) {
			this.items.add(new MenuItem2(Strings.menu_cards, DrawableIds.icCards));
		}

		if (AppConfig.profile.isG5CashbackEnabled() && AppConfig.profile.hasCashbackDescription) {
			String title = App.getAppContext().getResources().getString(Strings.menu_bonus);
			List<CashbackBalance> cashbackBalances = AppConfig.profile.cashBacks;
			if (cashbackBalances != null && cashbackBalances.size() != 0) {
				// Appends a tab, a space and the first balance formatted by formatPrice, so the
				// title becomes the menu_bonus string followed by that price; with a null or empty
				// balance list the plain string is used.
				title += "\t " + AppConfig.profile.formatPrice(AppConfig.profile.cashBacks.get(0).balance);
			}

			this.items.add(new MenuItem2(Strings.menu_bonus, title, DrawableIds.icBonus));
		}

		// Entries from settings are added as the same objects, so their fields, including visible
		// and badgeCount, come straight from settings.
		for (MenuItem2 item : AppConfig.getSettings().menuItems) {
			this.items.add(item);
		}

		if (!TextUtils.isEmpty(AppConfig.getSettings().siteUrl)) {
			this.items.add(null);
			this.items.add(new MenuItem2(Strings.menu_help_pages, DrawableIds.icHelp, true));
		}

		this.items.add(new MenuItem2(Strings.menu_about, DrawableIds.icAbout));
		this.items.add(new MenuItem2(Strings.menu_call_center, DrawableIds.icCallCenter));

		this.items.add(null);
		this.items.add(new MenuItem2(Strings.menu_docs, DrawableIds.icDocs));

		notifyDataSetChanged();
	}

	public MenuItem2 getItemAt(int paramInt) {
		return this.items.get(paramInt);
	}

	public int getCount() {
		return this.items.size();
	}

	/**
	 * Always returns null, so entries must be read through getItemAt.
	 */
	public Object getItem(int paramInt) {
		return null;
	}

	public long getItemId(int paramInt) {
		return 0L;
	}

    @Override
	public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {

		Activity activity = null;

		if (this.activityRef != null)
			activity = this.activityRef.get();

		if (activity == null)
			return null;

		MenuItem2 item = this.items.get(paramInt);

		// a null entry is a separator line
		if (item == null) {

			FrameLayout separator = new FrameLayout(activity);
			// Full width, 2dp high.
			separator.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AppConfig.dpToPx(2.0F)));
			separator.setBackgroundColor(ValueCache.get(ColorRes.colorText));

			return separator;
		}

		// A fresh row is inflated on every call and paramView is not reused, so a separator passed
		// back in is never filled as a menu row.
		paramView = activity.getLayoutInflater().inflate(
				LayoutIds.menuRow, null);
		Resources res = App.getAppContext().getResources();
		int itemColor = res.getColor(ColorRes.colorText);

		ImageView imageIcon = (ImageView) paramView.findViewById(ViewIds.menuIcon);
		TextView textView = (TextView) paramView.findViewById(ViewIds.menuTitle);
		TextView textCount = (TextView) paramView.findViewById(ViewIds.countBadge);
		TextView textNew = (TextView) paramView.findViewById(ViewIds.newLabel);

        textView.setTextColor(itemColor);
        textCount.setTextColor(itemColor);

		// Hidden by default and shown only for a non-zero badgeCount, which includes negative
		// counts.
		textCount.setVisibility(View.GONE);

		if (item.badgeCount != 0) {
			textCount.setBackgroundDrawable(
					TintedDrawables.getTinted(
							DrawableIds.badgeBackground,
							ValueCache.get(Palette.accent)));

			textCount.setText(Integer.toString(item.badgeCount));
			// The badge text uses colorRowOdd on an accent-tinted background, while the title and
			// icon use colorText.
			textCount.setTextColor(res.getColor(ColorRes.colorRowOdd));
			textCount.setVisibility(View.VISIBLE);
		}

		textNew.setVisibility(item.visible ? View.VISIBLE : View.GONE);

		imageIcon.setImageDrawable(
				TintedDrawables.getTinted(item.iconRes, itemColor));

		// A non-empty subtitle takes precedence over titleRes, which is how the bonus entry shows
		// its balance.
		if (TextUtils.isEmpty(item.subtitle)) {
			textView.setText(item.titleRes);
		} else {
			textView.setText(item.subtitle);
		}

		return paramView;
	}
}

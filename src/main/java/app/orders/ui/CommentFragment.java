/*
 * Edits the draft order's extra services and driver comment. bindViews builds one checkbox row per
 * price item of the tariff groups the draft uses. Each tap raises the service count and wraps back
 * to none, writing to order.fares. onPause copies the comment into the draft.
 */
package app.orders.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;

import app.core.AppConfig;
import app.core.LayoutIds;
import app.core.Order;
import app.core.Strings;
import app.core.TariffCatalog;
import app.core.TaxiOrder;
import app.core.ViewIds;
import app.taxi.ui.Navigator;
import app.taxi.ui.TextStyler;

/**
 * Additional services and the driver comment of the order draft (ScreenAction Comment). Counts go
 * to order.fares and the comment to order.comment; the order form prices them again on return.
 */
public class CommentFragment extends BaseFragment {
    EditText commentInput;

    @Override
    protected FragmentConfig createConfig() {
        FragmentConfig config = new FragmentConfig();
        config.layoutId = LayoutIds.layoutComment;
        config.titleId = Strings.hintFare;
        return config;
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);

        final Order order = AppConfig.profile.getOrderDraft();
        LinearLayout container = view.findViewById(ViewIds.itemsContainer);

        // Only the services of the chosen tariffs' taxi services are offered, the same ones
        // getFares() sends with the order.
        HashSet<String> groups = new HashSet<>();
        // Group names of the chosen tariffs are collected first; price items are then matched by
        // comparing their tariffId with these names.
        for (TariffCatalog.Tariff tariff : order.getSortedTariffs())
            groups.add(tariff.group);

        if (order.tariffGroups != null) {
            for (final TariffCatalog.PriceItem item : order.tariffGroups.priceItems) {
                if (!groups.contains(item.tariffId))
                    continue;

                final CheckBox row = new CheckBox(getActivity());
                // The checkbox's own toggle is overridden here and after each tap, so the checked
                // state always follows order.fares.
                showCount(row, item, order);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap adds one; past maxAmount the service is dropped again.
                        TaxiOrder.AdditionalService service = order.fares.get(item.getKey());
                        // With maxAmount 2, taps give counts 1 and 2, the third tap removes the
                        // service, and the next tap starts again at 1. With maxAmount 0, the row
                        // never becomes checked.
                        int count = service == null ? 1 : service.count + 1;
                        if (count > item.maxAmount)
                            order.fares.remove(item.getKey());
                        else
                            order.fares.put(item.getKey(), item.toTariffOrder(count));
                        showCount(row, item, order);
                    }
                });
                // Rows are added every time the view is bound, so the container is filled again on
                // each new view.
                container.addView(row);
            }
        }

        commentInput = view.findViewById(ViewIds.commentInput);
        commentInput.setText(order.comment);

        TextView confirmButton = view.findViewById(ViewIds.confirmButton);
        TextStyler.applyStyle(confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openOrder(false);
            }
        });
    }

    private void showCount(CheckBox row, TariffCatalog.PriceItem item, Order order) {
        TaxiOrder.AdditionalService service = order.fares.get(item.getKey());
        row.setChecked(service != null);
        // The price shown is the item's unit cost, not multiplied by the count.
        row.setText((service != null ? service.getDisplayName() : item.name) + ", "
                + AppConfig.profile.formatPriceWithUnit(item.cost));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The comment is kept on every way out, the button and the Back key alike.
        AppConfig.profile.getOrderDraft().comment = commentInput.getText().toString().trim();
    }
}

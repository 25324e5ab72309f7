/*
 * Shows the order draft held by AppConfig.profile as a price screen: pickup and stop rows, fare
 * and time rows, an optional payment row, and one row per active tariff with its prices, above a
 * bottom bar whose button places the order. Click handlers edit the shared draft, open a dialog or
 * navigate, and changes reach the screen through rebuildView(), which clears itemsContainer and
 * inflates every row again from the draft. recalculate() asks AppConfig.orders for a price, and
 * the answer comes back through onProgress (action 6 marks Ok) or onError (a getPrice failure
 * marks Fail with a message). state, errorMessage and errorCode are saved in onSaveInstanceState,
 * read back in onCreate, and checked by confirmOrder() before the order is sent.
 */
package app.orders.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.App;
import app.core.AppConfig;
import app.core.ColorRes;
import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.Order;
import app.core.Location;
import app.core.Strings;
import app.core.TariffCatalog;
import app.core.ViewBinder;
import app.core.ViewIds;
import app.server.ResultMessage;
import app.taxi.ui.Navigator;
import app.taxi.ui.TintedDrawables;
import app.taxi.ui.TextStyler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CalcPriceFragment extends BaseFragment {

    /**
     * Progress of the price request for this screen: onProgress sets Ok, onError sets Fail, and
     * resetState() returns to None, the only state in which recalculate() sends a new request.
     */
    enum CalcState {
        None,
        Calculating,
        Ok,
        Fail
    }

    /**
     * Assigned in bindViews(); rebuildView() writes to all of them, so it must only run after
     * bindViews() has looked them up.
     */
    LinearLayout itemsContainer;
    TextView statusText;
    View bottomBar;
    TextView calcButton;

    /**
     * Kept across recreation through the bundle keys used in onSaveInstanceState and restoreState;
     * confirmOrder() reads state and errorCode to decide whether a failed calculation blocks
     * ordering.
     */
    CalcState state = CalcState.None;
    String errorMessage = "";
    int errorCode = 0;

    /**
     * Opens address entry at the index just past the last stop, so with 2 stops the new one goes
     * to index 2.
     */
    View.OnClickListener addStopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Order order = AppConfig.profile.getOrderDraft();
            Navigator.openToAddress(order.addresses.size());
        }
    };

    View.OnClickListener selectItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the row index set in rebuildView(); an index that no longer exists in the
            // list returns without navigating.
            Integer index = (Integer) view.getTag();
            Order order = AppConfig.profile.getOrderDraft();

            if (index >= order.addresses.size()) {
                return;
            }

            // Street-only stops go to the map picker, any other stop to text address entry.
            if (order.addresses.get(index).isStreetOnly()) {
                Navigator.openToAddressMap(index);
            } else {
                Navigator.openToAddress(index);
            }
        }
    };

    View.OnClickListener removeItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (int) view.getTag();
            Order order = AppConfig.profile.getOrderDraft();

            // A tag beyond the current last index is ignored, so a stale row cannot remove a
            // different stop.
            if (index > order.addresses.size() - 1) {
                return;
            }

            // Shifts each later stop down one place, then drops the duplicated last entry; for [A,
            // B, C] and index 0 this gives [B, C, C] and then [B, C].
            while (index < order.addresses.size() - 1) {
                order.addresses.set(index, order.addresses.get(index + 1));
                index++;
            }

            order.addresses.remove(order.addresses.size() - 1);
            // State is reset first so that recalculate() sees None and requests a new price for
            // the shortened route.
            resetState();
            recalculate();
        }
    };

    View.OnClickListener fromAddressListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Order order = AppConfig.profile.getOrderDraft();

            // The map picker is used when the pickup is street-only or when settings skip the
            // address prompt; otherwise text entry opens.
            if (order.fromAddress.isStreetOnly() || AppConfig.getSettings().skipAddressPrompt) {
                Navigator.openFromAddressMap(false);
            } else {
                Navigator.openFromAddress(null, false);
            }
        }
    };

    View.OnClickListener tariffListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Navigator.openChoiceTariff();
        }
    };

    View.OnClickListener bonusCheckListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The checkbox has already flipped when this runs, so a mismatch with valid means the
            // draft must follow it; equal values mean nothing changed and no redraw happens.
            boolean checked = ((CheckBox) view).isChecked();

            if (AppConfig.profile.getOrderDraft().valid == checked) {
                return;
            }

            AppConfig.profile.getOrderDraft().valid = !AppConfig.profile.getOrderDraft().valid;
            rebuildView();
        }
    };

    View.OnClickListener timeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Order order = AppConfig.profile.getOrderDraft();

            // Without loaded tariff groups or a time list there is nothing to pick from, so a
            // separate time-choice screen opens instead of the in-place dialog.
            if (order.tariffGroups == null || order.getTimes() == null) {
                Navigator.openChoiceReqTime();
                return;
            }

            showTimePicker();
        }
    };

    View.OnClickListener extrasListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Resetting before leaving means the next recalculate() call requests a fresh price
            // with whatever is changed on the comment screen.
            resetState();
            Navigator.openComment();
        }
    };

    private void recalculate() {
        // Only None sends a request: old tariff groups are dropped, a price is requested for the
        // draft, and state is reset again afterwards; in Ok or Fail this call only redraws.
        if (state == CalcState.None) {
            AppConfig.profile.getOrderDraft().tariffGroups = null;
            AppConfig.orders.getPrice(AppConfig.profile.getOrderDraft());
            resetState();
        }

        rebuildView();
    }

    private void confirmOrder() {
        // Checks run in order: phone registration, a failed calculation that must not be retried,
        // a blocking warning, then a warning whose OK button still submits; only passing all of
        // them sends directly.
        if (!AppConfig.profile.hasPhone()) {
            AppConfig.onRegisterChosen();
            return;
        }

        // With retries enabled and a code other than 1 the failure does not block ordering;
        // onError stores code 0 in that case, so only a server code of 1 blocks here once retries
        // are on.
        if (state == CalcState.Fail
                && (!AppConfig.getSettings().retryOnError || errorCode == 1)) {
            AppConfig.showMessage(errorMessage);
            return;
        }

        Order order = AppConfig.profile.getOrderDraft();
        String title = order.getCantCreateWarning();

        // The OK button of this dialog does nothing, so a non-empty cant-create warning stops the
        // order entirely.
        if (!TextUtils.isEmpty(title)) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setTitle(App.loadString(Strings.titleError))
                    .setMessage(title)
                    .setIcon(android.R.drawable.ic_dialog_alert);

            builder.setPositiveButton(App.loadString(Strings.buttonOk), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            builder.show();
            return;
        }

        String message = order.getBeforeCreateWarning();

        // Here OK continues to submitOrder(); closing the dialog any other way leaves the order
        // unsent.
        if (!TextUtils.isEmpty(message)) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setTitle(App.loadString(Strings.titleError))
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert);

            builder.setPositiveButton(App.loadString(Strings.buttonOk), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    submitOrder();
                }
            });

            builder.show();
            return;
        }

        submitOrder();
    }

    private void submitOrder() {
        // The pickup address is stored as the last one only when both the setting and auto-save
        // allow it, and this happens before the draft is sent.
        if (AppConfig.getSettings().saveAddress && AppConfig.registration.isAutoSaveEnabled()) {
            AppConfig.registration.setLastFromAddress(AppConfig.profile.getOrderDraft().fromAddress);
        }

        // After sending, the order list is refreshed and the rows redrawn; onProgress later moves
        // to the order screen when the server reports it.
        AppConfig.orders.sendOrder(AppConfig.profile.getOrderDraft());
        AppConfig.orders.refresh();
        rebuildView();
    }

    private void rebuildView() {
        Order order = AppConfig.profile.getOrderDraft();

        // A draft that cannot be ordered leaves the current rows as they are.
        if (!order.canOrder()) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every call discards all rows and inflates them again, so tags, listeners and texts are
        // rebuilt from the draft each time.
        itemsContainer.removeAllViews();

        View fromView = inflater.inflate(LayoutIds.layoutOrderSummary, null);
        fromView.setOnClickListener(fromAddressListener);
        ViewBinder.bindSummaryCompact(fromView, order.fromAddress, true);
        itemsContainer.addView(fromView);

        for (int i = 0; i < order.addresses.size(); i++) {
            View itemView = inflater.inflate(LayoutIds.layoutAddressItem, null);
            itemView.setOnClickListener(selectItemListener);
            // selectItemListener reads this tag back as the stop index.
            itemView.setTag(i);

            Location item = order.addresses.get(i);
            ViewBinder.bindSummaryCompact(itemView, item, false);

            // A confirmed item is the placeholder added in bindViews(). It shows an empty
            // field with a prompt hint instead of an address.
            if (item.confirmed) {
                TextView addressView = itemView.findViewById(ViewIds.addressText);
                addressView.setText("");
                addressView.setHint("Введите адрес, куда поедете");
            }

            View addButton = itemView.findViewById(ViewIds.addStopButton);
            addButton.setTag(i);
            // Add-stop shows only on the last row, only while fewer than 4 stops exist, and never
            // on the placeholder; with 3 stops it shows on row 2, with 4 stops on no row.
            addButton.setVisibility(i == order.addresses.size() - 1 && order.addresses.size() < 4 && !item.confirmed
                    ? View.VISIBLE : View.GONE);
            addButton.setOnClickListener(addStopListener);

            ImageView addIcon = itemView.findViewById(ViewIds.addStopIcon);
            addIcon.setImageDrawable(TintedDrawables.getTinted(DrawableIds.iconLocation,
                    requireContext().getResources().getColor(ColorRes.colorPrimary)));

            View deleteButton = itemView.findViewById(ViewIds.removeButton);
            deleteButton.setTag(i);
            // The remove button is hidden when there is a single stop, so the last remaining stop
            // cannot be removed from this row.
            deleteButton.setVisibility(order.addresses.size() > 1 ? View.VISIBLE : View.GONE);
            deleteButton.setOnClickListener(removeItemListener);

            ImageView deleteIcon = itemView.findViewById(ViewIds.removeIcon);
            deleteIcon.setImageDrawable(TintedDrawables.getTinted(DrawableIds.iconRemove,
                    requireContext().getResources().getColor(ColorRes.colorPrimary)));

            itemsContainer.addView(itemView);
        }

        // The fare row opens the comment screen; the hint shows only while getFareDescription()
        // gives empty text.
        View costView = inflater.inflate(LayoutIds.layoutAction, null);
        costView.setOnClickListener(extrasListener);

        ImageView costIcon = costView.findViewById(ViewIds.icon);
        costIcon.setImageDrawable(TintedDrawables.getTinted(DrawableIds.iconFare,
                requireContext().getResources().getColor(ColorRes.colorPrimary)));

        TextView costText = costView.findViewById(ViewIds.text);
        costText.setText(order.getFareDescription());
        costText.setHint(App.loadString(Strings.hintFare));

        itemsContainer.addView(costView);

        View timeView = inflater.inflate(LayoutIds.layoutAction, null);
        timeView.setOnClickListener(timeListener);

        ImageView timeIcon = timeView.findViewById(ViewIds.icon);
        timeIcon.setImageDrawable(TintedDrawables.getTinted(DrawableIds.iconTime,
                requireContext().getResources().getColor(ColorRes.colorPrimary)));

        TextView timeText = timeView.findViewById(ViewIds.text);
        timeText.setText(order.getTimeText());

        itemsContainer.addView(timeView);

        // The payment row is built only when at least one of these five flags is set, and its
        // click handler tests the same five flags again at click time.
        if (AppConfig.profile.isCardPaymentEnabled()
                || AppConfig.profile.isYookassaPaymentEnabled()
                || AppConfig.profile.isSberOnlinePaymentEnabled()
                || AppConfig.profile.isSberQRPaymentEnabled()
                || AppConfig.registration.isOnTheHouseCorporateClient()) {
            View paymentView = inflater.inflate(LayoutIds.layoutAction, null);
            paymentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AppConfig.profile.isCardPaymentEnabled()
                            || AppConfig.profile.isYookassaPaymentEnabled()
                            || AppConfig.profile.isSberOnlinePaymentEnabled()
                            || AppConfig.profile.isSberQRPaymentEnabled()
                            || AppConfig.registration.isOnTheHouseCorporateClient()) {
                        resetState();
                        
                        // One flag routes to openYkCardBinding(); every other enabled case opens
                        // the general card binding screen.
                        if (AppConfig.profile.isYookassaPaymentEnabled()) {
                            Navigator.openYkCardBinding();
                        } else {
                            Navigator.openCardBindingScreen();
                        }
                    }
                }
            });

            ImageView paymentIcon = paymentView.findViewById(ViewIds.icon);
            int iconResId = DrawableIds.iconPaymentCash;
            String paymentText;

            // Codes 2 and 6 both show card payment; codes 5, 7 and any other value fall to the
            // default, which keeps the cash icon with empty text.
            switch (order.paymentMethod) {
                case 1:
                    paymentText = "Оплата наличными";
                    break;

                case 2:
                    iconResId = DrawableIds.iconPaymentCard;
                    paymentText = "Оплата картой";
                    break;

                case 3:
                    iconResId = DrawableIds.iconPaymentOther;
                    paymentText = getString(Strings.labelPayment3);
                    break;

                case 4:
                    iconResId = DrawableIds.iconPaymentWallet;
                    paymentText = getString(Strings.labelPayment4);
                    break;

                case 6:
                    iconResId = DrawableIds.iconPaymentCard;
                    paymentText = "Оплата картой";
                    break;

                case 8:
                    iconResId = DrawableIds.iconPaymentApp;
                    paymentText = getString(Strings.labelPayment8);
                    break;

                case 9:
                    iconResId = DrawableIds.iconPaymentOnline;
                    paymentText = getString(Strings.labelPayment9);
                    break;

                default:
                    paymentText = "";
                    break;
            }

            // With showPaymentText off the label is replaced by the default one, while the icon
            // chosen by the switch stays.
            if (!AppConfig.getSettings().showPaymentText) {
                paymentText = getString(Strings.labelPaymentDefault);
            }

            paymentIcon.setImageDrawable(TintedDrawables.getTinted(iconResId,
                    requireContext().getResources().getColor(ColorRes.colorPrimary)));

            TextView paymentTextView = paymentView.findViewById(ViewIds.text);
            paymentTextView.setText(paymentText);
            itemsContainer.addView(paymentView);
        }

        // With tariffs the status line is hidden and tariff rows are drawn; without them the
        // status line reflects the calculation state.
        if (order.hasTariffs()) {
            statusText.setVisibility(View.GONE);

            // The bonus row is shown when at least one tariff has level 32
            boolean showBonus = false;
            Iterator<TariffCatalog.Tariff> iterator = order.getActiveTariffs().iterator();

            while (iterator.hasNext()) {
                TariffCatalog.Tariff option = iterator.next();
                if (showBonus || option.level == 32) {
                    showBonus = true;
                }
            }

            // The bonus row also needs showBonusCheckbox; its checkbox mirrors order.valid, which
            // getEffectivePrice() and the discount text both read.
            if (showBonus && AppConfig.getSettings().showBonusCheckbox) {
                View bonusView = inflater.inflate(LayoutIds.layoutBonusRow, null);

                ImageView bonusIcon = bonusView.findViewById(ViewIds.icon);
                bonusIcon.setImageDrawable(TintedDrawables.getTinted(
                        AppConfig.profile.isCashbackNamedBonuses() ? DrawableIds.iconBonus : DrawableIds.iconCashback,
                        requireContext().getResources().getColor(ColorRes.colorPrimary)));

                TextView bonusText = bonusView.findViewById(ViewIds.text);
                bonusText.setText(AppConfig.profile.isCashbackNamedBonuses() ? Strings.labelBonuses : Strings.labelCashback);

                CheckBox bonusCheck = bonusView.findViewById(ViewIds.checkBox);
                bonusCheck.setChecked(AppConfig.profile.getOrderDraft().valid);
                bonusCheck.setOnClickListener(bonusCheckListener);

                itemsContainer.addView(bonusView);
            }

            // Each active tariff gets a row that opens tariff choice on click; addTariffOptions()
            // may add inline alternatives beneath it.
            for (TariffCatalog.Tariff tariffOption : order.getActiveTariffs()) {
                View tariffView = inflater.inflate(LayoutIds.layoutTariffGroup, null);
                tariffView.setOnClickListener(tariffListener);

                addTariffOptions(inflater, tariffView, tariffOption, order);

                ImageView tariffIcon = tariffView.findViewById(ViewIds.icon);
                tariffIcon.setImageDrawable(TintedDrawables.getTinted(getTariffIcon(tariffOption),
                        requireContext().getResources().getColor(ColorRes.colorSecondary)));

                View tariffInfo = tariffView.findViewById(ViewIds.tariffInfo);

                TextView tariffName = tariffInfo.findViewById(ViewIds.tariffName);
                tariffName.setText(tariffOption.name);

                TextView categoryText = tariffInfo.findViewById(ViewIds.tariffCategory);
                if (AppConfig.getSettings().showCategory) {
                    categoryText.setText(tariffOption.category);
                    categoryText.setVisibility(View.VISIBLE);
                } else {
                    categoryText.setVisibility(View.GONE);
                }

                // Tariffs with sortOrder 3 show a fixed-price icon instead of the price block;
                // formatPrice() would return empty text for them anyway.
                if (tariffOption.sortOrder == 3) {
                    tariffInfo.findViewById(ViewIds.priceBlock).setVisibility(View.GONE);
                    ImageView priceIcon = tariffInfo.findViewById(ViewIds.fixedPriceIcon);
                    priceIcon.setVisibility(View.VISIBLE);
                    priceIcon.setImageDrawable(TintedDrawables.getTinted(DrawableIds.iconFixedPrice,
                            requireContext().getResources().getColor(ColorRes.colorSecondary)));
                } else {
                    // The full price shown is the effective cost plus discount. For example, 300 +
                    // 50 is shown as 350, followed by the bonus or discount amount.
                    if (tariffOption.discount > 0L) {
                        TextView discountText = tariffInfo.findViewById(ViewIds.fullPrice);
                        discountText.setVisibility(View.VISIBLE);

                        // For level 32 the full-price text is only set while bonuses are checked
                        // (valid is true); other tariffs with a discount always get it.
                        if (tariffOption.level == 32) {
                            if (AppConfig.profile.getOrderDraft().valid) {
                                String bonusLabel = AppConfig.profile.isCashbackNamedBonuses() ? ", бонусы " : ", кешбэк ";
                                discountText.setText(formatPrice(tariffOption, tariffOption.getEffectiveCost() + tariffOption.discount,
                                        tariffOption.discountedCost > 0L) + bonusLabel
                                        + AppConfig.profile.formatPrice(tariffOption.discount));
                            }
                        } else {
                            discountText.setText(formatPrice(tariffOption, tariffOption.getEffectiveCost() + tariffOption.discount,
                                    tariffOption.discountedCost > 0L) + ", скидка "
                                    + AppConfig.profile.formatPrice(tariffOption.discount));
                        }
                    }

                    TextView priceText = tariffInfo.findViewById(ViewIds.price);
                    // Example: discountedCost 0, baseCost 300, discount 50, level 32, valid false
                    // gives 350 without "~"; discountedCost 280 gives "~" followed by the
                    // formatted 280.
                    long price = tariffOption.discountedCost > 0L ? tariffOption.discountedCost : getEffectivePrice(order, tariffOption);
                    priceText.setText(formatPrice(tariffOption, price, tariffOption.discountedCost > 0L));
                }

                if (!TextUtils.isEmpty(tariffOption.comment)) {
                    TextView commentView = tariffView.findViewById(ViewIds.tariffComment);
                    commentView.setVisibility(View.VISIBLE);
                    commentView.setText(tariffOption.comment);
                }

                itemsContainer.addView(tariffView);
            }
        } else {
            statusText.setVisibility(View.VISIBLE);

            // Ok with no tariffs leaves the status text as it was; Fail shows the message stored
            // by onError.
            switch (state) {
                case None:
                case Calculating:
                    statusText.setText("Расчет стоимости...");
                    bottomBar.setVisibility(View.INVISIBLE);
                    break;

                case Ok:
                    break;

                case Fail:
                    statusText.setText(errorMessage);
                    break;
            }
        }

        boolean showBottomBar = true;

        // Unless hideStatusWarning is set, a first active tariff with sortOrder 3 shows the
        // no-price message and hides the bottom bar; the visibility set at the end of this method
        // replaces any set earlier in the call.
        if (!AppConfig.getSettings().hideStatusWarning) {
            List<TariffCatalog.Tariff> tariffs = order.getActiveTariffs();
            if (tariffs.size() > 0 && tariffs.get(0).sortOrder == 3) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(Strings.messageNoPrice);
                showBottomBar = false;
            }
        }

        bottomBar.setVisibility(showBottomBar ? View.VISIBLE : View.GONE);
    }

    private void addTariffOptions(LayoutInflater inflater, View parentView, TariffCatalog.Tariff selectedTariff, Order order) {
        // Inline options appear only when tariff groups are loaded, there is at most one service
        // group, and more than one tariff exists in total.
        if (order.tariffGroups == null) {
            return;
        }

        if (order.tariffGroups.tariffsByService.size() > 1) {
            return;
        }

        ArrayList<TariffCatalog.Tariff> options = order.tariffGroups.getAllTariffs();
        if (options.size() <= 1) {
            return;
        }

        parentView.findViewById(ViewIds.optionsBlock).setVisibility(View.VISIBLE);
        LinearLayout optionsContainer = parentView.findViewById(ViewIds.optionsList);

        for (TariffCatalog.Tariff option : options) {
            View optionView = inflater.inflate(LayoutIds.layoutTariffOption, null);

            ImageView optionIcon = optionView.findViewById(ViewIds.optionIcon);
            TextView optionName = optionView.findViewById(ViewIds.optionName);
            TextView optionPrice = optionView.findViewById(ViewIds.optionPrice);

            optionName.setText(option.note);
            long price = option.discountedCost > 0L ? option.discountedCost : getEffectivePrice(order, option);
            optionPrice.setText(formatPrice(option, price, option.discountedCost > 0L));

            View selectionView = optionView.findViewById(ViewIds.optionFrame);
            // Comparison is by reference, so only the very object passed as selectedTariff is
            // highlighted.
            if (selectedTariff == option) {
                selectionView.setBackgroundResource(DrawableIds.selectedBackground);
            } else {
                selectionView.setBackgroundResource(DrawableIds.unselectedBackground);
            }

            // iconColor is parsed as a colour, so it must hold a colour string such as "#RRGGBB";
            // Color.parseColor throws on anything else.
            optionIcon.setImageDrawable(TintedDrawables.getTinted(getTariffIcon(option), Color.parseColor(option.iconColor)));

            optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Selecting changes the draft and redraws from it without sending a new price
                    // request.
                    order.selectTariff(option);
                    rebuildView();
                }
            });

            optionsContainer.addView(optionView);
        }
    }

    private void showTimePicker() {
        final Order order = AppConfig.profile.getOrderDraft();
        final List<Long> times = order.getTimes();

        // Called from timeListener only after getTimes() was checked for null; an empty list shows
        // a toast instead of an empty dialog.
        if (times.size() == 0) {
            AppConfig.showToast("Нет доступного времени");
            return;
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        builder.setTitle("Выберите время");

        String[] timeItems = new String[times.size()];
        for (int i = 0; i < times.size(); i++) {
            timeItems[i] = order.formatTime((Long) times.get(i));
        }

        builder.setItems(timeItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A position outside the list is ignored; a valid pick stores the time and resets
                // state so recalculate() requests a price for it.
                if (which >= 0 && which < times.size()) {
                    order.time = (Long) times.get(which);
                    resetState();
                    recalculate();
                }
            }
        });

        builder.create().show();
    }

    private String formatPrice(TariffCatalog.Tariff tariff, long price, boolean isDiscounted) {
        // Examples: sortOrder 3 gives empty text; a discounted price of 280 gives "~" plus the
        // formatted 280; an undiscounted price with sortOrder 2 gets the "от " prefix.
        if (tariff.sortOrder == 3) {
            return "";
        }

        if (isDiscounted) {
            return "~" + AppConfig.profile.formatPrice(price);
        } else {
            String prefix = tariff.sortOrder == 2 ? "от " : "";
            return prefix + AppConfig.profile.formatPrice(price);
        }
    }

    /**
     * Looks up a drawable named "tariff_" plus iconName. getIdentifier returns 0 when none
     * exists, which falls back to the default icon.
     */
    private int getTariffIcon(TariffCatalog.Tariff tariff) {
        int resId = getResources().getIdentifier(
                "tariff_" + tariff.iconName,
                "drawable",
                requireContext().getPackageName()
        );

        if (resId == 0) {
            resId = DrawableIds.iconTariffDefault;
        }

        return resId;
    }

    /**
     * For a level 32 tariff with bonuses unchecked, the bonus amount is added back. For example,
     * baseCost 300 and discount 50 give 350 when unchecked and 300 when checked.
     */
    private long getEffectivePrice(Order order, TariffCatalog.Tariff tariff) {
        if (tariff.discount > 0L && tariff.level == 32 && !order.valid) {
            return tariff.baseCost + tariff.discount;
        } else {
            return tariff.baseCost;
        }
    }

    /**
     * Clearing the error with the state means confirmOrder() no longer blocks on an earlier
     * failure.
     */
    private void resetState() {
        state = CalcState.None;
        errorMessage = "";
        errorCode = 0;
    }

    @Override
    protected FragmentConfig createConfig() {
        FragmentConfig config = new FragmentConfig();
        config.layoutId = LayoutIds.layoutCalcPrice;
        config.titleId = Strings.titleCalc;
        config.hasToolbar = false;
        return config;
    }

    @Override
    protected void bindViews(View rootView) {
        super.bindViews(rootView);

        itemsContainer = rootView.findViewById(ViewIds.itemsContainer);
        statusText = rootView.findViewById(ViewIds.statusText);
        bottomBar = (LinearLayout) rootView.findViewById(ViewIds.bottomBar);
        calcButton = rootView.findViewById(ViewIds.calcButton);

        TextStyler.applyStyle(calcButton);

        calcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmOrder();
            }
        });

        Order order = AppConfig.profile.getOrderDraft();

        // A draft that cannot be ordered sends the user to pickup entry, and no rows are drawn.
        if (!order.canOrder()) {
            Navigator.openFromAddress(null, true);
            return;
        }

        // The placeholder copies the pickup city and is marked confirmed, so rebuildView() shows
        // it as an empty field with a prompt; it is set at index 0.
        if (!order.areAllAddressesValid() && !AppConfig.getSettings().autoFillAddress) {
            Location item = new Location();
            item.city = order.fromAddress.city.copy();
            item.confirmed = true;
            order.setAddress(item, 0);
        }

        rebuildView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A selected order takes priority over this screen, and a draft without pickup sends the
        // user to the default screen; only otherwise is a price requested or the view redrawn.
        if (AppConfig.profile.hasSelectedOrder()) {
            Navigator.openCurrentOrder();
            return;
        }

        if (AppConfig.profile.getOrderDraft().fromAddress == null) {
            Navigator.openDefault();
            return;
        }

        recalculate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in restoreState().
        outState.putSerializable("calcPriceState", state);
        outState.putString("calcPriceError", errorMessage);
        outState.putInt("calcPriceErrorCode", errorCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onError(ResultMessage result) {
        super.onError(result);

        // Only getPrice failures change this screen; other commands are left to the base class.
        String action = result.command;
        if (action.equals("getPrice")) {
            state = CalcState.Fail;

            // Without retries, or with code 1, the server message and code are kept, falling back
            // to the unknown-error text when the message is empty; otherwise a generic unavailable
            // text with code 0 is stored, which lets confirmOrder() proceed.
            if (!AppConfig.getSettings().retryOnError || result.code == 1) {
                errorMessage = result.message;
                errorCode = result.code;

                if (TextUtils.isEmpty(result.message)) {
                    errorMessage = getString(Strings.errorUnknown);
                }
            } else {
                errorMessage = getString(Strings.errorCalcUnavailable);
                errorCode = 0;
            }

            rebuildView();
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        // On first creation savedInstanceState is null, so the first call throws and the catch
        // leaves the defaults None, empty message and 0; a bundle without the state key gives
        // null, which is reset to None.
        try {
            state = (CalcState) savedInstanceState.getSerializable("calcPriceState");
            if (state == null) {
                resetState();
            }

            errorMessage = savedInstanceState.getString("calcPriceError");
            errorCode = savedInstanceState.getInt("calcPriceErrorCode");
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    public void onProgress(int actionId) {
        super.onProgress(actionId);

        // Actions 4 and 8 open the current order only when one is selected; 6 marks the price as
        // ready and redraws; 7 opens the order list or the single order depending on
        // isMultiOrder(); any other id does nothing here.
        switch (actionId) {
            case 4:
            case 8:
                if (AppConfig.profile.hasSelectedOrder()) {
                    Navigator.openCurrentOrder();
                    return;
                }
                break;

            case 6:
                state = CalcState.Ok;
                errorMessage = "";
                errorCode = 0;
                rebuildView();
                break;

            case 7:
                if (AppConfig.profile.isMultiOrder()) {
                    Navigator.openCurrentOrders();
                    return;
                } else {
                    Navigator.openCurrentOrder();
                    return;
                }
        }
    }
}

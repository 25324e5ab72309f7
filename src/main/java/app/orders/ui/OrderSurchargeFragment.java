/*
 * Lets the user raise the price of the current order by a surcharge. The input holds whole
 * currency units, while TaxiOrder and the presets use hundredths, so values are multiplied or
 * divided by 100 where they cross. bindViews fills the presets and a starting amount. The text
 * watcher and preset taps keep the price preview current through refreshPriceDisplay. applyAmount
 * checks the value and sends the increase before returning to the order screen. The order's
 * existing maximum surcharge acts as a floor in both the preview and the check.
 */
package app.orders.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.core.LayoutIds;
import app.core.Strings;
import app.core.AppConfig;
import app.core.TaxiOrder;
import app.core.ViewIds;
import app.taxi.ui.Navigator;
import app.taxi.ui.TextStyler;
import app.ui.adapters.PresetAmountAdapter;

public class OrderSurchargeFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	ListView presetList;
	EditText amountInput;
	TextView priceText;
	TextView formulaText;
	PresetAmountAdapter presetAdapter;

	View backButton;
	View applyButton;

	/**
	 * Reads the input as whole units; blank or non-numeric input counts as 0. The value is then
	 * raised to the order's existing maximum. Example: input "50" becomes 5000, and an existing
	 * maximum of 7000 makes the preview use 7000. A positive first service cost gives an
	 * approximate total and formula; otherwise the price info amount is used, with a prefix when
	 * it has a range.
	 */
	void refreshPriceDisplay() {
		TaxiOrder currentOrder = AppConfig.profile.getCurrentOrder();
		if (currentOrder == null)
			return;
		long surcharge = 0;
		try {
			surcharge = Long.parseLong(amountInput.getText().toString()) * 100;
		} catch (Exception e) {
			// a non-numeric input counts as no surcharge
		}
		long maxCostAddition = currentOrder.getMaxCostAddition();
		if (surcharge < maxCostAddition)
			surcharge = maxCostAddition;
		String priceText;
		String formulaText;
		long servicesPrice = currentOrder.getFirstServiceCost();
		if (servicesPrice > 0) {
			priceText = "~" + TaxiOrder.formatPrice(servicesPrice + surcharge, false);
			formulaText = String.format("(~%s + %s)", AppConfig.profile.formatAmount(servicesPrice),
					AppConfig.profile.formatAmount(surcharge));
		} else {
			TaxiOrder.PriceInfo priceInfo = currentOrder.getPriceInfo();
			String price = TaxiOrder.formatPrice(priceInfo.amount + surcharge, false);
			priceText = priceInfo.hasRange ? "от " + price : price;
			formulaText = String.format("(%s + %s)", AppConfig.profile.formatAmount(priceInfo.amount),
					AppConfig.profile.formatAmount(surcharge));
		}
		this.priceText.setText(priceText);
		this.formulaText.setText(formulaText);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Presets are in hundredths, and integer division drops the remainder: 15050 becomes 150.
		// setText fires the text watcher, which refreshes the preview.
		Long amount = presetAdapter.getAmountAt(position) / 100l;
		amountInput.setText(amount.toString());
		Navigator.hideKeyboard();
		refreshPriceDisplay();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void bindViews(View v) {
		super.bindViews(v);
		((TextView) v.findViewById(ViewIds.surchargeSubtitle)).setText(Strings.surchargeSubtitle);
		((TextView) v.findViewById(ViewIds.currencySymbol)).setText(AppConfig.getSettings().currencySymbol);

		priceText = v.findViewById(ViewIds.priceText);
		formulaText = v.findViewById(ViewIds.formulaText);
		amountInput = (EditText) v.findViewById(ViewIds.amountInput);
		View minus = v.findViewById(ViewIds.editAmountButton);
		minus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showKeyboard(amountInput);
				amountInput.selectAll();
			}
		});
		applyButton = v.findViewById(ViewIds.applyButton);
		TextStyler.applyStyle(applyButton);
		applyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				applyAmount();

			}
		});
		backButton = v.findViewById(ViewIds.backButton);
		TextStyler.applyStyle(backButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Navigator.openCurrentOrder();

			}
		});
		// The starting amount is the existing maximum. If that is 0, the first preset is used;
		// with no presets, 2000 hundredths shows as "20". Without a current order there are no
		// presets and the input shows "0".
		ArrayList<Long> amounts =new ArrayList<>();
		TaxiOrder currentOrder = AppConfig.profile.getCurrentOrder();
		long maxCostAddition = 0;
		if (currentOrder != null) {
			amounts = currentOrder.getCostAdditions();
			maxCostAddition = currentOrder.getMaxCostAddition();
			if (maxCostAddition == 0) {
				if (amounts.size() > 0)
					maxCostAddition = amounts.get(0);
				else
					maxCostAddition = 2000l;
			}
		}
		// This is set before the text watcher is attached, so no refresh fires here. The
		// refreshPriceDisplay call at the end fills the preview.
		amountInput.setText(Long.valueOf(maxCostAddition / 100l).toString());
		presetAdapter = new PresetAmountAdapter(getContext(), amounts);
		presetList = v.findViewById(ViewIds.presetList);
		presetList.setAdapter(presetAdapter);
		presetList.setOnItemClickListener(this);
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				refreshPriceDisplay();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		amountInput.addTextChangedListener(textWatcher);
		amountInput.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				amountInput.selectAll();
			}
		});
		refreshPriceDisplay();
	}

	/**
	 * Example: with an existing maximum of 5000, input "40" gives 4000, which is rejected. Input
	 * "50" is accepted, since equal is not below. Non-numeric or out-of-int-range input shows a
	 * message and stays on screen. Otherwise, after sending the increase and requesting an update,
	 * or when there is no current order, it opens the order screen.
	 */
	private void applyAmount() {
		TaxiOrder currentOrder = AppConfig.profile.getCurrentOrder();
		if (currentOrder != null) {
			int surcharge = 0;
			try {
				surcharge = Integer.parseInt(amountInput.getText().toString());
			} catch (Exception exception) {
				AppConfig.showMessage("Укажите надбавку к стоимости заказа");
				return;
			}
			long currentMaxSurcharge = currentOrder.getMaxCostAddition();
			long newSurcharge = surcharge * 100L;
			if (newSurcharge < currentMaxSurcharge) {
				String ranee = TaxiOrder.formatPrice(currentMaxSurcharge, false);
				AppConfig.showMessage(String.format(
								"Ранее вы уже увеличивали стоимость заказа на %s.\nТеперь можно увеличить стоимость только на сумму более %s",
								ranee, ranee));
				return;
			}
			AppConfig.orders.increaseOrderCost(currentOrder, newSurcharge);
			AppConfig.orders.requestUpdate();
		}
		Navigator.openCurrentOrder();
	}

	@Override
	protected BaseFragment.FragmentConfig createConfig() {
		BaseFragment.FragmentConfig config = new BaseFragment.FragmentConfig();
		config.layoutId = LayoutIds.orderSurcharge;
		config.titleId = Strings.surchargeTitle;
		config.showBackButton = true;

		return config;

	}

	@Override
	public void onProgress(int progress) {
		super.onProgress(progress);
		// Progress code 4 leaves this screen unless a current order exists with status 3.
		if (progress == 4) {
			TaxiOrder currentOrder = AppConfig.profile.getCurrentOrder();
			if (currentOrder == null || currentOrder.status != 3)
				Navigator.openCurrentOrder();
		}
	}


}

package app.orders.ui;

import app.core.LayoutIds;
import app.core.Strings;
import app.core.AppConfig;
import app.core.ViewIds;
import app.server.TaxiServerCashbackResponse;
import app.server.ServerResponse;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

// Screen for displaying the total of accumulated cashbacks.
public class CashbackFragment extends BaseFragment {
    TextView loadingLabel;
    TextView valueText;
    TextView detailsText;
    /**
     * Set when the cashback response arrives, so later onResume calls show the loaded value and do not
     * request it again.
     */
    boolean loaded;

    @Override
    protected FragmentConfig createConfig() {
        FragmentConfig config = new FragmentConfig();
        config.layoutId = LayoutIds.LAYOUT_CASHBACK;
        config.titleId = AppConfig.profile.isCashbackNamedBonuses() ? Strings.BONUS_SCREEN_TITLE : Strings.CASHBACK_SCREEN_TITLE;
        return config;
    }

    @Override
    protected void bindViews(View root) {
        super.bindViews(root);
        loadingLabel = root.findViewById(ViewIds.cashbackTitle);
        valueText = root.findViewById(ViewIds.cashbackValue);
        detailsText = root.findViewById(ViewIds.cashbackDetails);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (loaded) return;

        loadingLabel.setText("Загрузка данных...");
        valueText.setText("");
        AppConfig.orders.getTaxiServerCashback();
    }

    @Override
    public void onSuccess(ServerResponse response) {
        // Every server response reaches this fragment; only the cashback command is handled, so
        // only that response is cast to TaxiServerCashbackResponse.
        if (!TextUtils.equals(response.getCommand(), "getTaxiServerCashback"))
            return;

        loaded = true;
        TaxiServerCashbackResponse cashback = (TaxiServerCashbackResponse)response;
        loadingLabel.setText(AppConfig.profile.isCashbackNamedBonuses() ? Strings.BONUS_LABEL : Strings.CASHBACK_LABEL);
        // Bonus mode shows a bare number; otherwise the currency symbol follows it, e.g. total 150
        // with symbol "$" gives "150 $".
        if (AppConfig.profile.isCashbackNamedBonuses())
            valueText.setText(String.format("%d", cashback.total));
        else
            valueText.setText(String.format("%d %s", cashback.total, AppConfig.getSettings().currencySymbol));
        detailsText.setText(Html.fromHtml(cashback.description));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }
}

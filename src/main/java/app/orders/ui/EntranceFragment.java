/*
 * Edits the entrance of the draft's pickup address and returns to the order form.
 */
package app.orders.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.LayoutIds;
import app.core.Strings;
import app.core.ViewIds;
import app.taxi.ui.Navigator;
import app.taxi.ui.TextStyler;

/**
 * Entrance of the draft's pickup address (ScreenAction Entrance): a number or one of the codes
 * Location.getEntranceName knows ("гл", "сл", "чд"). Then back to the order form.
 */
public class EntranceFragment extends BaseFragment {
    EditText entranceInput;

    @Override
    protected FragmentConfig createConfig() {
        FragmentConfig config = new FragmentConfig();
        config.layoutId = LayoutIds.layoutEntrance;
        config.titleId = Strings.entranceTitle;
        return config;
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);

        entranceInput = view.findViewById(ViewIds.entranceInput);
        // Assumes the draft already has a pickup address.
        entranceInput.setText(AppConfig.profile.getOrderDraft().fromAddress.entrance);

        TextView confirmButton = view.findViewById(ViewIds.confirmButton);
        TextStyler.applyStyle(confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved only by this button; leaving by Back discards the text. Blank input is
                // stored as an empty string.
                AppConfig.profile.getOrderDraft().fromAddress.entrance = entranceInput.getText().toString().trim();
                Navigator.openOrder(false);
            }
        });

        // Focuses the field and asks for the soft keyboard as soon as the screen is built.
        showKeyboard(entranceInput);
    }
}

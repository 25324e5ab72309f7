/*
 * Registers the device in two steps on one screen. The send button asks AppConfig.orders for an
 * SMS code for the typed phone and region. The register button sends the phone and code. The
 * screen then waits for profile progress 3 to open the order.
 */
package app.orders.ui;

import android.view.View;
import android.widget.EditText;

import app.core.AppConfig;
import app.core.LayoutIds;
import app.core.Strings;
import app.core.ViewIds;
import app.taxi.ui.Navigator;
import app.taxi.ui.TextStyler;

/**
 * Registers the device by SMS: the phone number gets a code, the code registers the device. Once
 * the profile reports the registration (progress 3) the order opens.
 */
public class RegisterFragment extends BaseFragment {
    private EditText phoneInput;
    private EditText codeInput;

    @Override
    protected FragmentConfig createConfig() {
        FragmentConfig config = new FragmentConfig();
        config.layoutId = LayoutIds.fragmentRegister;
        config.titleId = Strings.menuRegister;
        config.showBackButton = true;
        return config;
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        phoneInput = view.findViewById(ViewIds.phoneInput);
        codeInput = view.findViewById(ViewIds.smsCodeInput);

        View sendButton = view.findViewById(ViewIds.sendSmsButton);
        TextStyler.applyStyle(sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone text is sent as typed, without trimming, along with the profile's
                // current region code.
                AppConfig.orders.sendSmsForRegisterDevice(phoneInput.getText().toString(), AppConfig.profile.regionCode);
                // Focus moves to the code field at once, without waiting for the SMS request's
                // result.
                showKeyboard(codeInput);
            }
        });

        View registerButton = view.findViewById(ViewIds.registerButton);
        TextStyler.applyStyle(registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are sent as typed; failures show only through later progress states.
                AppConfig.orders.registerDevice(phoneInput.getText().toString(), codeInput.getText().toString());
            }
        });
    }

    @Override
    public void onProgress(int state) {
        super.onProgress(state);
        // Other states are left to the base class.
        if (state == 3) {
            Navigator.openOrder(true);
        }
    }
}

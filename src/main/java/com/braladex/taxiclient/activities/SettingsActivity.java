/*
 * Builds the settings screen in code as a scrolling column of checkboxes and an e-mail field.
 * Checkboxes start from the values AppPreferences reports and write their own key as soon as they
 * are toggled, while the e-mail is written only when the screen pauses. Both sides must use the
 * same keys, or a change made here will not show up when it is read back.
 */
package com.braladex.taxiclient.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;
import app.core.AppPreferences;

/**
 * The user's preferences, stored under the default SharedPreferences keys that AppPreferences
 * reads.
 */
public class SettingsActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    private EditText emailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes pixels, so the margin is 32 px on every side whatever the screen
        // density.
        layout.setPadding(32, 32, 32, 32);

        addCheckBox(layout, "pref_vibrate", "Вибрация при уведомлениях", AppPreferences.isVibrateEnabled());
        addCheckBox(layout, "pref_on_exit_question", "Спрашивать при выходе", AppPreferences.isExitQuestionEnabled());
        // The server allows assigned auto-call (assignedAutoCallEnabled) for some clients only.
        if (AppConfig.profile.isAssignedAutoCallEnabled()) {
            addCheckBox(layout, "pref_disable_assigned_auto_call", "Не звонить при назначении машины", AppPreferences.isAutoCallDisabled());
        }
        addCheckBox(layout, "pref_change_nav_bar_color", "Цвет панели навигации", AppPreferences.isNavBarColorChangeEnabled());

        emailInput = new EditText(this);
        emailInput.setHint("E-mail для чеков");
        // The variation asks the keyboard for an e-mail layout; the text itself is not checked.
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setText(AppPreferences.getReceiptEmail());
        layout.addView(emailInput);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }

    private void addCheckBox(LinearLayout layout, final String key, String title, boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setText(title);
        box.setChecked(checked);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // apply puts the new value into prefs at once and writes it to storage in the
                // background.
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
        layout.addView(box);
    }

    @Override
    protected void onPause() {
        // The e-mail is saved on every pause, even if unchanged, and a cleared field stores an
        // empty string.
        prefs.edit().putString("pref_receipt_email", emailInput.getText().toString()).apply();
        super.onPause();
    }
}

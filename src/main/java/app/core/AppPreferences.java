/*
 * Reads user settings from the app's default SharedPreferences through static getters. Each call
 * looks the preferences up again through App.getContext() and returns the value stored under a
 * fixed key, or a fixed default when the key is absent.
 */
package app.core;

import android.preference.PreferenceManager;

import app.base.App;

public class AppPreferences {

	public static boolean isNavBarColorChangeEnabled() {
		return PreferenceManager
				.getDefaultSharedPreferences(App.getContext())
				.getBoolean("pref_change_nav_bar_color", false);
	}

	public static boolean isAutoCallDisabled() {
		return PreferenceManager
				.getDefaultSharedPreferences(App.getContext())
				.getBoolean("pref_disable_assigned_auto_call", false);
	}

	public static boolean isExitQuestionEnabled() {
		return PreferenceManager
				.getDefaultSharedPreferences(App.getContext())
				.getBoolean("pref_on_exit_question", true);
	}

	public static boolean isVibrateEnabled() {
		return PreferenceManager
				.getDefaultSharedPreferences(App.getContext())
				.getBoolean("pref_vibrate", true);
	}

	/**
	 * Returns an empty string, not null, when no receipt email has been stored.
	 */
	public static String getReceiptEmail() {
		return PreferenceManager
				.getDefaultSharedPreferences(App.getContext())
				.getString("pref_receipt_email", "");
	}
}

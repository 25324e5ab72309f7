/*
 * Sends messages to the Android log under one tag at info, warning or error level, and builds
 * alert dialogs with an OK button and, for confirmations, a Cancel button. The many method names
 * are plain aliases, and every dialog path ends in show, which wires up the optional callbacks.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.util.Log;

/**
 * Writes to the Android log and shows simple alert dialogs.
 */
public class Logger {

	private static final String TAG = "TaxiClient";

	public static void log(String message) {
		// String.valueOf turns a null message into the text null, which is what gets logged
		// instead of a null being passed on.
		Log.i(TAG, String.valueOf(message));
	}

	public static void logMessage(String message) { log(message); }

	public static void write(String message) { log(message); }

	public static void warn(String message) {
		Log.w(TAG, String.valueOf(message));
	}

	public static void logWarning(String message) { warn(message); }

	public static void error(String message) {
		Log.e(TAG, String.valueOf(message));
	}

	public static void logError(String message) { error(message); }

	public static void error(Exception e) {
		// The exception itself also goes to Log.e, so its stack trace is logged; a missing message
		// is logged as null.
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}

	public static void logError(Exception e) { error(e); }

	public static void logException(Exception e) { error(e); }

	public static void writeException(Exception e) { error(e); }

	public static void showAlert(Activity activity, String title, String message) {
		show(activity, title, message, null, null, false);
	}

	public static void showError(Activity activity, String message) {
		// A null title leaves the dialog without a title.
		showAlert(activity, null, message);
	}

	public static void showMessage(Activity activity, String message) {
		showAlert(activity, null, message);
	}

	public static void showDialog(Activity activity, String title, String message, Runnable onOk) {
		// Only this path parses the message as HTML; every other dialog shows its message as plain
		// text.
		show(activity, title, Html.fromHtml(message), onOk, null, false);
	}

	public static void showConfirmDialog(Activity activity, String title, String message, Runnable onOk, Runnable onCancel) {
		showConfirm(activity, title, message, onOk, onCancel);
	}

	public static void showConfirm(Activity activity, String title, String message, Runnable onOk, Runnable onCancel) {
		show(activity, title, message, onOk, onCancel, true);
	}

	private static void show(Activity activity, String title, CharSequence message, final Runnable onOk, final Runnable onCancel, boolean withCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A null onOk still lets OK close the dialog, and nothing else runs.
						if (onOk != null) onOk.run();
					}
				});
		// Without withCancel there is only the OK button, and Back closes the dialog without
		// calling any callback.
		if (withCancel) {
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (onCancel != null) onCancel.run();
				}
			});
			// Back or a tap outside the dialog declines it as the cancel button does.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (onCancel != null) onCancel.run();
				}
			});
		}
		builder.show();
	}
}

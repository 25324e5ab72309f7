/*
 * Creates a notification channel from an id, a display name and an importance, with no further
 * settings.
 */
package app.taxi.ui;

import android.app.NotificationChannel;

public final class ChannelFactory {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}

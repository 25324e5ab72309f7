/*
 * Starts a VIEW intent for the parsed URL. The new-task flag lets callers pass a non-activity
 * Context, such as the application.
 */
package app.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

// Opens a web page in the system browser.
public class Browser {
    public static void open(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

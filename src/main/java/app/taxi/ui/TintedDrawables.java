/*
 * Caches tinted copies of drawable resources, and the color filters that tint them, keyed by
 * resource id and color. clear empties both caches.
 */
package app.taxi.ui;

import app.base.App;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class TintedDrawables {
    private static HashMap<Integer, Drawable> drawables = new HashMap<Integer, Drawable>();
    private static HashMap<Integer, PorterDuffColorFilter> filters = new HashMap<Integer, PorterDuffColorFilter>();

    public static void clear() {
        drawables.clear();
        filters.clear();
    }

    private static int key(int resId, int color) {
        int rc = 31 + resId;
        // For example, key(2, 5) = 31 * 33 + 5 = 1028; int arithmetic wraps on overflow.
        rc = 31 * rc + color;
        return rc;
    }

    public static Drawable getTinted(int drawableId, int color) {
        Drawable value = drawables.get(key(drawableId, color));
        if (value != null) return value;
        // mutate gives this drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource. Every later caller gets this same cached object.
        value = App.getContext().getResources().getDrawable(drawableId).mutate();
        value.setColorFilter(colorFilter(color));
        drawables.put(key(drawableId, color), value);
        return value;
    }

    public static PorterDuffColorFilter colorFilter(int color) {
        PorterDuffColorFilter filter = filters.get(color);
        if (filter == null) {
            // SRC_IN keeps the drawable's alpha and replaces its colors with the given color.
            filter= new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            filters.put(color, filter);
        }
        return filter;
    }
}

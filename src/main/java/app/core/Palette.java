/*
 * Re-exports theme attribute ids for colors. These must be resolved against the current theme,
 * because they are not color values.
 */
package app.core;

import com.braladex.taxiclient.R;

// Атрибуты темы с цветами оформления.
public final class Palette {
    public static final int PRIMARY = R.attr.PRIMARY;
    public static final int SECONDARY = R.attr.SECONDARY;
    public static final int accent = R.attr.accent;
    public static final int surface = R.attr.surface;
    public static final int toolbarColor = R.attr.toolbarColor;
}

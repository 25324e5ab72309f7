/*
 * Re-exports generated color resource ids as static constants, so callers use this class instead
 * of R. Each value is a resource id, not a color, and must still be resolved through resources.
 */
package app.core;

import com.braladex.taxiclient.R;

// Константы идентификаторов цветов.
public final class ColorRes {
    /**
     * colorResId and colorPrimary hold the same resource id.
     */
    public static final int colorResId = R.color.colorPrimary;
    public static final int COLOR_ERROR = R.color.COLOR_ERROR;
    public static final int COLOR_ICON = R.color.COLOR_ICON;
    public static final int COLOR_SUCCESS = R.color.COLOR_SUCCESS;
    public static final int accent = R.color.accent;
    public static final int colorAccent = R.color.colorAccent;
    public static final int colorMuted = R.color.colorMuted;
    public static final int colorPrimary = R.color.colorPrimary;
    public static final int colorSecondary = R.color.colorSecondary;
    public static final int colorRowEven = R.color.colorRowEven;
    public static final int colorRowOdd = R.color.colorRowOdd;
    public static final int colorText = R.color.colorText;
    public static final int iconColor = R.color.iconColor;
    public static final int tariffIconColor = R.color.tariffIconColor;
    public static final int toastTextColor = R.color.toastTextColor;
}

/*
 * Turns colour ids into colour values and applies them to views. resolve accepts either a palette
 * theme attribute or a plain colour resource. The styling methods take their colours from
 * ValueCache.get. initTheme clears ValueCache and TintedDrawables so colours are looked up again
 * after a theme switch. restoreTheme sets an activity's theme and, if the preference allows it,
 * tints the navigation bar with the primary palette colour.
 */
package app.taxi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import app.base.App;
import app.core.AppPreferences;
import app.core.ColorRes;
import app.core.Palette;

/**
 * Colours of the app theme: resolves palette attributes and colour resources, and styles buttons
 * and header texts with them.
 */
public class TextStyler {

    /**
     * A theme attribute (Palette) is resolved in the manifest's application theme; any other id is
     * read as a colour resource (ColorRes).
     */
    public static int resolve(int id) {
        Context context = App.getAppContext();
        // getResourceTypeName gives the type part of the id's resource name, which is "attr" for
        // theme attributes.
        if ("attr".equals(context.getResources().getResourceTypeName(id))) {
            Resources.Theme theme = context.getResources().newTheme();
            // A fresh theme is built from the application theme each time, so a theme set later on
            // a single activity does not affect what resolve returns.
            theme.applyStyle(context.getApplicationInfo().theme, true);
            TypedValue value = new TypedValue();
            // Passing true follows references, so an attribute pointing at a colour resource
            // yields the final colour in value.data.
            theme.resolveAttribute(id, value, true);
            return value.data;
        }
        // Plain colour resources are read without any theme.
        return context.getResources().getColor(id);
    }

    // Button look: accent background with light text.
    public static void applyStyle(View view) {
        view.setBackgroundColor(ValueCache.get(Palette.accent));
        if (view instanceof TextView) ((TextView) view).setTextColor(Color.WHITE);
    }

    public static void apply(View view) {
        // apply and style both delegate to applyStyle, so every button gets the same accent
        // background and white text.
        applyStyle(view);
    }

    public static void style(TextView view) {
        applyStyle(view);
    }

    public static void applyPlainStyle(TextView view) {
        view.setTextColor(ValueCache.get(ColorRes.colorText));
    }

    public static void applyColorStyle(TextView view, int paletteAttr) {
        view.setTextColor(ValueCache.get(paletteAttr));
    }

    public static int getThemeId(Activity activity) {
        return activity.getApplicationInfo().theme;
    }

    // Colours are resolved again under the current theme.
    public static void initTheme() {
        ValueCache.clear();
        TintedDrawables.clear();
    }

    public static void restoreTheme(Activity activity, int themeId) {
        activity.setTheme(themeId);
        // When the preference is off, the navigation bar keeps whatever colour the theme gives it.
        if (AppPreferences.isNavBarColorChangeEnabled()) {
            activity.getWindow().setNavigationBarColor(ValueCache.get(Palette.PRIMARY));
        }
    }
}

package app.core;

import com.braladex.taxiclient.R;

// Константы идентификаторов ресурсов.
public final class StyleIds {
    public static final int orderMenu = R.menu.order_menu;
    /**
     * Must equal the generated style id; a stale value points to another style.
     */
    public static final int themeResId = 2131558402;
}

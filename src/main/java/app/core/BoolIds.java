/*
 * Re-exports one generated boolean resource id as a constant for other packages.
 */
package app.core;

import com.braladex.taxiclient.R;

// Идентификаторы логических ресурсов.
public final class BoolIds {
    public static final int screenLayoutShowMenu = R.bool.screenLayoutShowMenu;
}

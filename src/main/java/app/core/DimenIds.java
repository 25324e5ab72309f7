/*
 * Exposes one generated dimension resource id under a fixed name.
 */
package app.core;

import com.braladex.taxiclient.R;

// Константы идентификаторов ресурсов.
public final class DimenIds {
    public static final int dimenResId = R.dimen.dimenResId;
}

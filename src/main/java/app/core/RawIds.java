/*
 * Re-exports two generated raw resource ids as constants for the order sounds.
 */
package app.core;

import com.braladex.taxiclient.R;

// Идентификаторы звуков.
public final class RawIds {
    public static final int driverArrivedSound = R.raw.driver_arrived_sound;
    public static final int orderCanceledSound = R.raw.order_canceled_sound;
}

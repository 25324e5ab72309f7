package app.taxi.ui;

/**
 * Ничего не делает.
 */
public final class EmptyHook {
    /**
     * Has no effect; calls to it change nothing.
     */
    public static void doNothing() {}
}

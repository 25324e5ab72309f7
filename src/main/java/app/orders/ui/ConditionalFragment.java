/*
 * Requires each subclass to answer onBackPressed with a boolean.
 */
package app.orders.ui;

public abstract class ConditionalFragment extends ThemeReceiverFragment {
    public abstract boolean onBackPressed();
}

/*
 * Holds one public, untyped Set in a mutable field with no other behavior.
 */
package app.orders.parcel;

import java.util.Set;

public final class SetHolder {
  public Set items;
}

/*
 * Immutable holder of an order list's number and its raw item list.
 */
package app.orders.parcel;

import java.util.ArrayList;

/**
 * A number and its item list, as read by OrderListCreator.
 */
public class OrderList {

  public final int number;
  public final ArrayList items;

  public OrderList(int number, ArrayList items) {
    this.number = number;
    this.items = items;
  }
}

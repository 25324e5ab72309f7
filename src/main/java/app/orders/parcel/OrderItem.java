/*
 * Reads an OrderList item that carries no data: reading only moves the parcel position past the
 * item.
 */
package app.orders.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelHelper;

/**
 * An item of an OrderList. It has no known fields, so reading skips to the item's end.
 */
public class OrderItem implements Parcelable {

  public static final Parcelable.Creator<OrderItem> CREATOR = new Parcelable.Creator<OrderItem>() {
    public OrderItem createFromParcel(Parcel parcel) {
      // The parcel jumps to the position readHeader returns, so the next reader starts after this
      // item.
      parcel.setDataPosition(ParcelHelper.readHeader(parcel));
      return new OrderItem();
    }

    public OrderItem[] newArray(int size) {
      return new OrderItem[size];
    }
  };

  public int describeContents() {
    // No file descriptors are carried.
    return 0;
  }

  public void writeToParcel(Parcel parcel, int flags) {
  }
}

/*
 * Rebuilds an OrderList from a parcel in the ParcelHelper field-tagged layout. Field 1 is read as
 * the number, field 2 as a typed list of OrderItem, and any other field is skipped, so extra
 * fields do not stop reading.
 */
package app.orders.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import app.safeparcel.ParcelHelper;

public final class OrderListCreator implements Parcelable.Creator {
  public final java.lang.Object createFromParcel(Parcel parcel) {
    int end = ParcelHelper.readHeader(parcel);
    ArrayList list = null;
    int number = 0;
    while (parcel.dataPosition() < end) {
      int header = ParcelHelper.readTag(parcel);
      int fieldId = ParcelHelper.getFieldNumber(header);
      if (fieldId != 1) {
        if (fieldId != 2) {
          ParcelHelper.skipField(parcel, header);
          continue;
        } 
        list = ParcelHelper.createTypedList(parcel, header, OrderItem.CREATOR);
        continue;
      } 
      number = ParcelHelper.readInt(parcel, header);
    } 
    ParcelHelper.finishHeader(parcel, end);
    // A field absent from the parcel keeps its default, 0 for the number and null for the list.
    return new OrderList(number, list);
  }
  
  public final java.lang.Object[] newArray(int size) {
    return new OrderList[size];
  }
}

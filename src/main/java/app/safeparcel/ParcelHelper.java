/*
 * Reads a tagged parcel one field at a time. readHeader consumes the object's own tag and returns
 * its end position. The caller then reads each field tag with readTag, picks the reader by
 * getFieldNumber, and passes the tag to readInt, createTypedList or skipField. Each of these
 * consumes the size before the payload. finishHeader last checks that reading stopped exactly at
 * the end. A reader that skipped the size would read the size as payload and shift every later
 * field.
 */
package app.safeparcel;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Reads a field-tagged parcel: each field starts with an int tag holding the field id in its low
 * 16 bits and the size in its high 16 bits (0xFFFF: the size follows as an int).
 */
public class ParcelHelper {

	public static int readTag(Parcel parcel) {
		return parcel.readInt();
	}

	public static int getFieldNumber(int header) {
		return header & 0xFFFF;
	}

	private static int readSize(Parcel parcel, int header) {
		// Only an all-ones high half means an extra int must be read. For example, header
		// 0x00080003 has size 8 with nothing more read, while 0xFFFF0003 takes its size from the
		// next int in the parcel.
		return (header & 0xFFFF0000) != 0xFFFF0000 ? header >>> 16 : parcel.readInt();
	}

	/** Reads the object's own tag and gives the position where the object ends. */
	public static int readHeader(Parcel parcel) {
		int size = readSize(parcel, readTag(parcel));
		// The end is measured from the position after the size has been consumed, so it points
		// just past the object's payload; finishHeader compares against this value.
		return parcel.dataPosition() + size;
	}

	public static void skipField(Parcel parcel, int header) {
		int size = readSize(parcel, header);
		// The payload is passed over by moving the position without decoding it, so field ids the
		// caller does not know cost nothing but the jump.
		parcel.setDataPosition(parcel.dataPosition() + size);
	}

	public static int readInt(Parcel parcel, int header) {
		// The size is consumed and discarded; the value is assumed to be the int that follows it.
		readSize(parcel, header);
		return parcel.readInt();
	}

	public static <T> ArrayList<T> createTypedList(Parcel parcel, int header, Parcelable.Creator<T> creator) {
		int size = readSize(parcel, header);
		int start = parcel.dataPosition();
		// A zero size returns null rather than an empty list, and the position is already past the
		// size, so nothing more needs skipping.
		if (size == 0) return null;
		ArrayList<T> list = parcel.createTypedArrayList(creator);
		// The position jumps to start plus size whatever createTypedArrayList consumed, so the
		// next tag is read from the field boundary.
		parcel.setDataPosition(start + size);
		return list;
	}

	public static void finishHeader(Parcel parcel, int end) {
		// Any mismatch throws, whether reading stopped short of the end or went past it.
		if (parcel.dataPosition() != end) throw new BadParcelableException("Overread allowed size end=" + end);
	}
}

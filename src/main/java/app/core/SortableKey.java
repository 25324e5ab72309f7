/*
 * Orders keys by name, then major, then minor; compareTo treats any object that is not a
 * SortableKey as equal.
 */
package app.core;

public class SortableKey implements Comparable {
	public String name = "";
	public int major = 0;
	public int minor = 0;

	/**
	 * Dereferences other and name directly, so a null argument or a null name throws
	 * NullPointerException.
	 */
	public boolean isSameAs(SortableKey other) {
		return
			name.equals(other.name)
				&& major == other.major
				&& minor == other.minor;
	}

	@Override
	public int compareTo(Object another) {
		if (!(another instanceof SortableKey))
			return 0;
		SortableKey otherKey = (SortableKey)another;
		int result = name.compareTo(otherKey.name);
		if (result == 0)
			result = ((Integer)major).compareTo(otherKey.major);
		if (result == 0)
			result = ((Integer)minor).compareTo(otherKey.minor);
		return result;
	}
}

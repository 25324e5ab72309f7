/*
 * Holds two named int constants with fixed literal values, the second one greater than the first
 * by one.
 */
package app.ids;

public final class ResourceIdsPrimary {
	public static final int FIRST_ID = 2131230939;
	public static final int SECOND_ID = 2131230940;
}

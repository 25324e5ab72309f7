/*
 * Holds one named int constant with a fixed literal value.
 */
package app.core;

public final class ResourceIdsTertiary {
	public static final int FIRST_ID = 2131886081;
}

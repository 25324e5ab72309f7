/*
 * Mutable entry of a SupportTicket. All fields are public and start at zero, null or false.
 */
package app.core;

/**
 * Plain data holder; SupportTicket counts status 2 with archived false as active.
 */
public class SupportMessage {
	public long timestamp;
	public String label;
	public int index;
	public int status;
	public boolean archived; // not active

}

package app.core;

/**
 * A new instance holds empty text and is not dismissed.
 */
public class StatusMessage {
	public String message = "";
	public boolean dismissed = false;
}

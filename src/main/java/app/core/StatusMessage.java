package app.core;

/**
 * A new instance holds empty text and asks for no dispatcher call.
 */
public class StatusMessage {
	public String message = "";
	public boolean needDispatcherCall = false;
}

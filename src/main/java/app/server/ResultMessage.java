/*
 * Holds a failed request's command name, display message and error code in public fields set once
 * by the constructor.
 */
package app.server;

/**
 * The outcome of a failed request: its command, the message to show and the error code.
 */
public class ResultMessage {

	public String command;
	public String message;
	public int code;

	public ResultMessage(String command, String message, int code) {
		this.command = command;
		this.message = message;
		this.code = code;
	}
}

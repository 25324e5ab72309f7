/*
 * Raised when a command's reply body cannot be parsed; the message names the command and appends
 * the given description.
 */
package app.server;

public class CommandException extends java.lang.Exception {

	public CommandException(String commandName, String description) {
		super(String.format("Ошибка при разборе ответа на команду \"%s\". %s", commandName, description));
	}
}

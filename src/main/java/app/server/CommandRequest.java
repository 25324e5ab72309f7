/*
 * Starts an XML request element holding the device uid, session id and command name, and keeps the
 * command so the client can tag each request with it and route the reply.
 */
package app.server;

import app.xml.XmlWriter;

import java.io.IOException;

public class CommandRequest extends XmlWriter {

    private String command;

    public CommandRequest(String command,
                          String deviceUid,
                          int sessionId) throws IOException {
        super();
        this.command = command;
        startElement("request");
        putString("deviceUid", deviceUid);
        putInt("sessionId", sessionId);
        putString("command", command);
    }

    public String getCommand() {
        return command;
    }
}

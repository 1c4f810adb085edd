/*
 * Declares two calls: setWebSocket, with no arguments, and execute, taking a data string.
 */
package com.callavel.jetty.embedded;

public interface IRemoteRequestHandler {
    public void setWebSocket();

    public void execute(String data);
}

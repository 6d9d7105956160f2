/*
 * Lazily creates one shared keep-alive handler on the first call and returns that same instance on
 * every later call.
 */
package com.valsato.diagserver.bosch.impl.sessionKeeping;

public class SessionKeepAliveHandlerFactory {

    private static SessionKeepAliveHandler instance;

    public static SessionKeepAliveHandler getInstance() {
        if(instance == null) {
            instance = new SessionKeepAliveHandler();
        }

        return instance;
    }
}

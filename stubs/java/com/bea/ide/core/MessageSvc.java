// Stand-in for the IDE host (com.bea.ide): its message service prints on the console.
package com.bea.ide.core;

public class MessageSvc {

    private static final MessageSvc service = new MessageSvc();

    public static MessageSvc get() {
        return service;
    }

    public void debugLog(String message) {
        System.out.println(message);
    }

    public void displayError(String message, int severity) {
        System.err.println("Error: " + message);
    }
}

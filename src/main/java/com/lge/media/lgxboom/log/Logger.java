/*
 * Offers a logging API whose methods all have empty bodies, so every call does nothing;
 * getInstance returns the static instance when set, else a fresh Logger.
 */
package com.lge.media.lgxboom.log;

public class Logger {

    private static Logger instance;

    public static Logger getInstance() {
        if( instance == null ) {
            return new Logger();
        }

        return instance;
    }

    public void log( int priority, String message ) {}

    public void logWithThrowable( int priority, String message, Throwable t ) {}

    public void logInfo( int priority, String message ) {}

    public void logWarning( int priority, String message ) {}

    public void logDebug( int priority, String message ) {}

}

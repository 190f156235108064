/*
 * Sends the SDK's messages to Android's log: plain messages go under EOCore's name tag, at debug
 * level unless a level is given, while exceptions are logged as errors under a tag the caller
 * chooses.
 */
package com.ibm.eo.util;

import android.util.Log;

import com.ibm.eo.EOCore;

public final class LogInternal
{
    private LogInternal()
    {
    }

    public static void log(String message)
    {
        log(message, Log.DEBUG);
    }

    // The level is android.util.Log's priority, for example 4 for Log.INFO
    public static void log(String message, int level)
    {
        Log.println(level, EOCore.getInstance().name(), message);
    }

    public static void logException(String name, Exception exception)
    {
        // String.valueOf turns a null exception message into the text "null".
        logException(name, exception, String.valueOf(exception.getMessage()));
    }

    public static void logException(String name, Exception exception, String message)
    {
        Log.e(name, message, exception);
    }
}

/*
 * Static front to android.util.Log. It writes every message under the single tag AATKit and
 * prefixes it with the simple class name of its source. Callers pass this from instance code or a
 * class literal from static code.
 */
package com.taltator.addapptr.module;

import android.util.Log;

/**
 * AATKit's log. Each line is named after the object or class that writes it.
 */
public class Logger {

    private static final String TAG = "AATKit";

    public static boolean isLoggable(int level) {
        return Log.isLoggable(TAG, level);
    }

    public static void v(Object source, String message) {
        Log.v(TAG, prefix(source) + message);
    }

    public static void w(Object source, String message) {
        Log.w(TAG, prefix(source) + message);
    }

    public static void e(Object source, String message) {
        Log.e(TAG, prefix(source) + message);
    }

    public static void e(Object source, String message, Throwable throwable) {
        Log.e(TAG, prefix(source) + message, throwable);
    }

    private static String prefix(Object source) {
        // A Class argument is named directly; any other object is named by its runtime class.
        // Example: w(GetRequest.class, "x") logs "GetRequest: x". A null source throws
        // NullPointerException.
        Class<?> sourceClass = source instanceof Class ? (Class<?>) source : source.getClass();
        return sourceClass.getSimpleName() + ": ";
    }
}

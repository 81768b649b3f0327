package com.valvodex.generic;

import java.util.Locale;

/**
 * Logging front end: each message is a format string with its arguments, written to the Android
 * log under one tag. A message without arguments is written as it is.
 */
public final class Log {
    private static final String TAG = "Generic";

    private Log() {
    }

    private static String format(String fmt, Object... args) {
        if (fmt == null) return "null";
        // Without arguments fmt is not formatted, so a literal '%' in a plain message can't throw.
        // Locale.ROOT keeps numbers in ASCII digits with '.' decimals.
        return (args == null || args.length == 0) ? fmt : String.format(Locale.ROOT, fmt, args);
    }

    public static void d(String fmt, Object... args) {
        android.util.Log.d(TAG, format(fmt, args));
    }

    public static void i(String fmt, Object... args) {
        android.util.Log.i(TAG, format(fmt, args));
    }

    public static void w(String fmt, Object... args) {
        android.util.Log.w(TAG, format(fmt, args));
    }

    public static void e(String fmt, Object... args) {
        android.util.Log.e(TAG, format(fmt, args));
    }

    public static void ex(Throwable throwable) {
        // String.valueOf writes "null" for an exception without a message. The stack trace goes to
        // the log as well.
        android.util.Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}

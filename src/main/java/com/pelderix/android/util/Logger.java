package com.pelderix.android.util;

import android.util.Log;

/**
 * Static logging front end over android.util.Log. Every tag gets the prefix, and a message is
 * written only when the level allows it: 1 errors, 2 info, 3 debug, 4 and more verbose.
 */
public final class Logger {

    private static final int ERROR = 1;
    private static final int INFO = 2;
    private static final int DEBUG = 3;
    private static final int VERBOSE = 4;

    private static String prefix = "";
    private static int level = INFO;

    private Logger() {}

    public static void setPrefix(String prefix) {
        Logger.prefix = prefix;
    }

    public static void setLevel(int level) {
        Logger.level = level;
    }

    public static boolean isDebugEnabled() {
        return level >= DEBUG;
    }

    public static boolean isVerboseEnabled() {
        return level >= VERBOSE;
    }

    public static void verbose(String tag, String msg) {
        if (isVerboseEnabled()) Log.v(prefix + tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (isDebugEnabled()) Log.d(prefix + tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        if (isDebugEnabled()) Log.d(prefix + tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        if (level >= INFO) Log.i(prefix + tag, msg);
    }

    public static void error(String tag, String msg) {
        if (level >= ERROR) Log.e(prefix + tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        if (level >= ERROR) Log.e(prefix + tag, msg, tr);
    }
}

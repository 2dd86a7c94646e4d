/*
 * Writes tagged messages to the Android log, filtered by a numeric level, and prefixes each line
 * with the calling class, method and line number. Levels are cumulative: error needs a level above
 * 0, warn above 1, info above 2, debug above 3 and verbose above 4. So level 3 emits error, warn
 * and info only. The error overload that takes a throwable also hands the message and stack trace
 * to AuditLog.
 */
package sensors;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {
    /**
     * Read once from DebugMode when the class loads. Being public and non-final, it can be changed
     * at runtime to raise or lower output.
     */
    public static int level = DebugMode.level;
    private static final String TAG = "viaprotect";

    public static void error(Object message, Throwable throwable) {
        if (level > 0) {
            Log.e(TAG, callerTag() + message);
            Log.e(TAG, stackTraceToString(throwable));
            AuditLog.record(2, String.valueOf(message), stackTraceToString(throwable));
        }
    }

    public static void error(Object message) {
        if (level > 0) {
            Log.e(TAG, callerTag() + message);
        }
    }

    public static void warn(Object message, Throwable throwable) {
        if (level > 1) {
            Log.w(TAG, callerTag() + message);
            Log.w(TAG, stackTraceToString(throwable));
        }
    }

    public static void warn(Object message) {
        if (level > 1) {
            Log.w(TAG, callerTag() + message);
        }
    }

    public static void info(Object message) {
        if (level > 2) {
            Log.i(TAG, callerTag() + message);
        }
    }

    public static void debug(Object message) {
        if (level > 3) {
            Log.d(TAG, callerTag() + message);
        }
    }

    public static void verbose(Object message) {
        if (level > 4) {
            Log.v(TAG, callerTag() + message);
        }
    }

    public static String stackTraceToString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    private static String callerTag() {
        StackTraceElement[] ste = new Throwable().getStackTrace();
        String method = ste[2].getMethodName();
        String clazz = ste[2].getClassName();
        int line = ste[2].getLineNumber();

        String tag = clazz.substring(clazz.lastIndexOf('.') + 1);
        return tag + ": " + method + "() [" + line + "] - ";
    }

    public static void printException(Exception exc) {
        error(exc.toString());
        exc.printStackTrace();
    }
}

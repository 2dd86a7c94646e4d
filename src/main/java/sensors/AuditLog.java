/*
 * Writes each audit record to logcat, and also appends it to a file once init has run. Both record
 * paths are synchronized, so lines from different threads never interleave in the file.
 */
package sensors;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends audit records to audit.log in the app's files directory.
 */
public final class AuditLog {
    private static File file;

    private AuditLog() {
    }

    public static synchronized void init(Context context) {
        // Safe to call repeatedly, because only the first call sets the file.
        if (file == null) {
            file = new File(context.getApplicationContext().getFilesDir(), "audit.log");
        }
    }

    public static synchronized void record(int level, String message, String detail) {
        // Level 2 maps to ERROR; every other level logs as INFO.
        Log.println(level == 2 ? Log.ERROR : Log.INFO, "audit", message + " " + detail);
        if (file == null) {
            // Before init, records reach logcat only.
            return;
        }
        try {
            // The file is opened in append mode for every record and closed right after the write.
            FileWriter writer = new FileWriter(file, true);
            try {
                writer.write(System.currentTimeMillis() + " " + level + " " + message + " " + detail + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // A write failure is logged and swallowed, so auditing never throws to the caller.
            Log.e("audit", "cannot write " + file, e);
        }
    }

    public static void log(int level, String tag, String message) {
        record(level, tag, message);
    }

    public static void logException(Exception e) {
        // Logged at level 2, with the exception's string as the message and its stack trace as the
        // detail.
        record(2, String.valueOf(e), Log.getStackTraceString(e));
    }
}

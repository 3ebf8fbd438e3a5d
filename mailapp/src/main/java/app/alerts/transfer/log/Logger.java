/*
 * Writes each message both to the Android log and to an in-memory ring of at most KEPT_LINES
 * formatted lines. The log screen reads the ring through getLines and empties it through clear.
 * All access to the ring and to the shared date format goes through the lock on lines, so
 * concurrent calls keep each line whole and in order.
 */
package app.alerts.transfer.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's logger: each call writes one line to the Android log under the given tag, which may be
 * null, and keeps the last lines for the log screen. v is another name for verbose.
 */
public final class Logger {

    private static final int KEPT_LINES = 500;
    private static final ArrayDeque<String> lines = new ArrayDeque<>();
    /**
     * SimpleDateFormat is not thread-safe, so it is used only inside the lock in keep.
     */
    private static final SimpleDateFormat time = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);

    private Logger() {
    }

    private static void keep(char level, String tag, String msg) {
        synchronized (lines) {
            // Dropping the oldest line first caps the ring at 500: the 501st call removes the
            // first line.
            if (lines.size() == KEPT_LINES) {
                lines.removeFirst();
            }
            // A kept line is the time, a space, the level letter, a slash, the tag, a colon and
            // the message. A null tag or message prints as null.
            lines.addLast(time.format(new Date()) + " " + level + "/" + tag + ": " + msg);
        }
    }

    /** The lines kept, newest first. */
    public static List<String> getLines() {
        synchronized (lines) {
            // Copying under the lock hands the caller a snapshot that later logging cannot change.
            List<String> newestFirst = new ArrayList<>(lines);
            Collections.reverse(newestFirst);
            return newestFirst;
        }
    }

    public static void clear() {
        synchronized (lines) {
            lines.clear();
        }
    }

    public static void verbose(String tag, String msg) {
        keep('V', tag, msg);
        Log.v(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        verbose(tag, msg);
    }

    public static void debug(String tag, String msg) {
        keep('D', tag, msg);
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        keep('I', tag, msg);
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        keep('W', tag, msg);
        Log.w(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg, Throwable t) {
        keep('W', tag, msg);
        Log.w(tag, String.valueOf(msg), t);
    }

    public static void error(String tag, String msg) {
        keep('E', tag, msg);
        Log.e(tag, String.valueOf(msg));
    }
}

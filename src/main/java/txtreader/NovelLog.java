package txtreader;

import android.util.Log;

/**
 * The plug-in's log. debug and d are the same level.
 */
public final class NovelLog {
    private NovelLog() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}

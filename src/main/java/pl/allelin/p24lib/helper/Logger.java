/*
 * Wraps android.util.Log with one static level shared by the whole process. Each method logs only
 * when that level reaches its own threshold. The default is INFO, so debug() output is dropped
 * until setLevel(DEBUG). NONE (0) silences everything, because ERROR is 1.
 */
package pl.allelin.p24lib.helper;

import android.util.Log;

/**
 * Logowanie biblioteki z poziomem ustawianym przez P24Config.setLogLevel().
 */
public class Logger {

    public static final int NONE = 0;
    public static final int ERROR = 1;
    public static final int INFO = 2;
    public static final int DEBUG = 3;

    private static final String TAG = "P24";

    /**
     * Higher values let more through: a value above DEBUG acts like DEBUG, and zero or below logs
     * nothing.
     */
    private static int level = INFO;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static void debug(String tag, String message) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        if (level >= DEBUG)
            Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        if (level >= INFO)
            Log.i(tag, String.valueOf(message));
    }

    public static void log(String message) {
        // Both log() overloads go through info(), so they are silent at the ERROR level.
        info(TAG, message);
    }

    public static void log(String tag, String message) {
        info(tag, message);
    }

    public static void error(String tag, String message) {
        if (level >= ERROR)
            Log.e(tag, String.valueOf(message));
    }

    public static void error(String message, Throwable t) {
        if (level >= ERROR)
            Log.e(TAG, String.valueOf(message), t);
    }

    public static void error(String tag, String message, Throwable t) {
        if (level >= ERROR)
            Log.e(tag, String.valueOf(message), t);
    }

    public static void error(Throwable t) {
        // Logs under the shared "P24" tag with the throwable's localized message as text; a null
        // throwable logs "null".
        error(t != null ? t.getLocalizedMessage() : null, t);
    }
}

/*
 * Wraps the app's default SharedPreferences so each setting is read under its key with its
 * fallback, fresh on every call, so a value saved by another screen shows at the next read.
 */
package com.mp3.wmaconverterfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * Reads the settings that SettingsActivity and the folder picker store
 */
public class AppPrefs {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getOutputFormat(Context context) {
        return prefs(context).getString("outputFormat", "MP3");
    }

    public static int getBitrateIndex(Context context) {
        // The bitrate is kept as a string and parsed on each read, so a stored value that is not a
        // whole number throws NumberFormatException.
        return Integer.parseInt(prefs(context).getString("bitrate", "3"));
    }

    public static String getOutputFolder(Context context) {
        // Callers append a file name straight onto this value, so the default ends in a slash, as
        // does the folder MainActivity stores.
        return prefs(context).getString("outputFolder",
                context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/");
    }

    public static void setOutputFolder(Context context, String folder) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after sees the new folder.
        prefs(context).edit().putString("outputFolder", folder).apply();
    }

    public static boolean isCompletionNotificationEnabled(Context context) {
        return prefs(context).getBoolean("showNotification", true);
    }

    public static String getThemeMode(Context context) {
        return prefs(context).getString("theme", "light");
    }
}

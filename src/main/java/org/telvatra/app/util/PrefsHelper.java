/*
 * Reads and writes single int and string values in a SharedPreferences that the caller passes on
 * each call; the helper holds no state of its own, and each getter returns the caller's default
 * when the key is absent.
 */
package org.telvatra.app.util;

import android.content.SharedPreferences;

/**
 * Reads and writes single values in SharedPreferences.
 */
public class PrefsHelper {

    public int getInt(SharedPreferences prefs, String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putInt(SharedPreferences prefs, String key, int value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        prefs.edit().putInt(key, value).apply();
    }

    public String getString(SharedPreferences prefs, String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(SharedPreferences prefs, String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}

package com.taltator.addapptr.module;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes strings in the default shared preferences of the application context handed
 * over at init.
 */
public class SharedPreferencesHelper {

    private static Context context;

    public static void init(Context context) {
        SharedPreferencesHelper.context = context.getApplicationContext();
    }

    public static String read(String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void write(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}

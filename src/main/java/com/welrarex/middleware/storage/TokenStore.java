/*
 * Keeps the token and other small device values in the private SharedPreferences file
 * middleware_token. init must run before any other method; until then preferences is null and each
 * call throws NullPointerException.
 */
package com.welrarex.middleware.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The token and the device's other small values, in one SharedPreferences file.
 */
public class TokenStore {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("middleware_token", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply changes the in-memory values at once and writes to disk in the background, so a
        // following getString already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public static void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}

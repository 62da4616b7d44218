/*
 * Converts between JSON text and objects with one Gson instance shared by every caller, which Gson
 * supports across threads.
 */
package com.welrarex.middleware.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonUtil {
    private static final Gson gson = new Gson();

    /**
     * Null for empty or unparsable JSON.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // Malformed JSON throws a JsonParseException subtype, caught below, so callers get
            // null and must check for it.
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static String toJson(Object value) {
        return gson.toJson(value);
    }
}

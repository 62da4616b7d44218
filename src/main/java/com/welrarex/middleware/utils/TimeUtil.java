/*
 * Reads the clock and turns timestamp text into epoch milliseconds.
 */
package com.welrarex.middleware.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TimeUtil {
    public static long getCurrentDateMillis() {
        return System.currentTimeMillis();
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" in the device's zone; 0 when empty or unparsable.
     */
    public static long toMillis(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        try {
            // A new formatter is made on each call, since a SimpleDateFormat must not be shared
            // between threads. Text that lacks the HH:mm:ss part fails to parse and gives 0.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}

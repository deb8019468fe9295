/*
 * Sends debug messages to the Android log under the given tag.
 */
package com.beldera;

import android.util.Log;

public class LogUtil {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}

package com.mineTro.vrcameraphone.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's logger: format-string messages under one tag, pretty-printed JSON, and "rd" lines that
 * pair a label with a value.
 */
public class Log {
    private static final String TAG = "VRCamera";

    public static void d(String message, Object... args) {
        android.util.Log.d(TAG, format(message, args));
    }

    public static void i(String message, Object... args) {
        android.util.Log.i(TAG, format(message, args));
    }

    public static void e(String message, Object... args) {
        android.util.Log.e(TAG, format(message, args));
    }

    public static void e(Throwable throwable, String message, Object... args) {
        android.util.Log.e(TAG, format(message, args), throwable);
    }

    /** Logs a label and a value, e.g. rd("bSuccess", true) gives "bSuccess = true". */
    public static void rd(String label, Object value) {
        android.util.Log.d(TAG, label + " = " + value);
    }

    /** Logs JSON text indented; text that is not JSON is logged as it is. */
    public static void json(String json) {
        if (json == null) {
            d("json: null");
            return;
        }
        String text = json.trim();
        try {
            if (text.startsWith("{")) {
                text = new JSONObject(text).toString(2);
            } else if (text.startsWith("[")) {
                text = new JSONArray(text).toString(2);
            }
        } catch (JSONException e) {
            // not JSON: log the text unchanged
        }
        android.util.Log.d(TAG, text);
    }

    private static String format(String message, Object... args) {
        if (message == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return message;
        }
        if (message.indexOf('%') >= 0) {
            try {
                return String.format(message, args);
            } catch (java.util.IllegalFormatException e) {
                // fall through: append the arguments
            }
        }
        // a label followed by values, e.g. i("path = ", path)
        StringBuilder builder = new StringBuilder(message);
        for (Object arg : args) {
            builder.append(arg);
        }
        return builder.toString();
    }
}

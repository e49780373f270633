// Stand-in for the Crashlytics SDK, which is not served here: the crash report tags and log lines
// go to android.util.Log under the tag "Crashlytics" instead of a crash report.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Crash reporting kit. Each call prints what it gets, nothing more.
 */
public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user = " + identifier);
    }
}

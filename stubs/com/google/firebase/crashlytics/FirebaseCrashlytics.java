package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics, which can't be had here: it sends nothing anywhere and only
 * writes what the app reports to the log.
 */
public class FirebaseCrashlytics {

    private static final String LOG_TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKey(String key, String value) {
        Log.d(LOG_TAG, key + "=" + value);
    }

    public void recordException(Throwable throwable) {
        Log.w(LOG_TAG, "recorded", throwable);
    }
}

package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics, which can't be had here: it sends nothing anywhere and only
 * writes each event to the log. Any Context is accepted, null included.
 */
public class FirebaseAnalytics {

    private static final String LOG_TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d(LOG_TAG, name + " " + params);
    }
}

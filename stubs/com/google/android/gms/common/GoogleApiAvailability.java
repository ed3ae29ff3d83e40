package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

/**
 * Stand-in for Google Play services' availability check, which can't be had here. Members are named
 * as the app calls them: g is the availability status (0 = available), i tells whether a status can
 * be resolved by the user, j gives the dialog for that status.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int g(Activity activity) {
        return 0;
    }

    public boolean i(int status) {
        return false;
    }

    public Dialog j(Activity activity, int status, int requestCode) {
        return new Dialog(activity);
    }
}

package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' banner size, which can't be had here. Named as the app calls it:
 * a gives the anchored adaptive size for a width in dp.
 */
public class AdSize {

    public static AdSize a(Context context, int widthDp) {
        return new AdSize();
    }
}

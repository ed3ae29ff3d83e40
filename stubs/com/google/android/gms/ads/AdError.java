package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' error, which can't be had here. Named as the app calls it: a is the code. */
public class AdError {

    private final int code;

    public AdError(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}

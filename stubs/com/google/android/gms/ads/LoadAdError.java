package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' load error, which can't be had here. */
public class LoadAdError extends AdError {

    public LoadAdError(int code) {
        super(code);
    }
}

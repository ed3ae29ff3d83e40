package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' error, which can't be had here: it holds the error code. */
public class AdError {

    private final int code;

    /**
     * Takes the code only, unlike the real AdError, which also takes a message and a domain.
     */
    public AdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

package com.huawei.hms.ads;

/** Stand-in for HMS Ads' ad request, which can't be had here: it carries nothing. */
public class AdParam {

    public static class Builder {
        public AdParam build() {
            return new AdParam();
        }
    }
}

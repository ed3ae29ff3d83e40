package com.google.android.gms.ads;

import java.util.List;

/** Stand-in for Google Mobile Ads' request configuration, which can't be had here: it carries nothing. */
public class RequestConfiguration {

    public static class Builder {
        /**
         * The ids are ignored, unlike the real builder, which keeps them.
         */
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}

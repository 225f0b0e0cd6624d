// Plain stand-in for the Google Mobile Ads SDK, which cannot be had for this support-library build: a request with no targeting.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

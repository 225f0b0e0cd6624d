// Plain stand-in for the Google Mobile Ads SDK, which cannot be had for this support-library build: there is nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}

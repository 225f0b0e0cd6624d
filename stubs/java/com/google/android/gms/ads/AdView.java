// Plain stand-in for the Google Mobile Ads SDK, which cannot be had for this support-library build: a banner frame that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * There is no ad network, so every request ends without an ad.
     */
    public void loadAd(AdRequest adRequest) {
        if (adListener != null)
            adListener.onAdFailedToLoad(3 /* no fill */);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }
}

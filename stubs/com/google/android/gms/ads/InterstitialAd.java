// Stand-in for Google Mobile Ads' InterstitialAd: the real SDK isn't available here (no ad network).
// A load completes at once; show() displays nothing and uses the ad up.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private boolean loaded;

    /**
     * The context is ignored here, unlike in the SDK's ad.
     */
    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}

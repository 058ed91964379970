// Stand-in for Google Mobile Ads' MobileAds: the real SDK isn't available here (no ad network).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {

    private MobileAds() {
    }

    /**
     * Each call gives a new ad here, whereas the SDK returns one shared instance.
     */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new LocalRewardedVideoAd();
    }

    // A load completes at once; show() displays nothing and uses the ad up.
    private static final class LocalRewardedVideoAd implements RewardedVideoAd {
        private boolean loaded;

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            loaded = true;
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public void show() {
            loaded = false;
        }
    }
}

// Stand-in for Google Mobile Ads' AdRequest: the real SDK isn't available here (no ad network).
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

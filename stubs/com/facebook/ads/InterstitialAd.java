// Stand-in for the Facebook Audience Network SDK (ad services are not rebuilt): an interstitial
// that never loads.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context, String placementId) {
    }

    /** Loads an ad: none comes. */
    public void loadAd() {
    }

    /** Is an ad loaded: never. */
    public boolean isAdLoaded() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public void show() {
    }
}

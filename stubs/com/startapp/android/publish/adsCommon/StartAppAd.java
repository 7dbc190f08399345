// Stand-in for the StartApp SDK (ad services are not rebuilt): an interstitial that never loads.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {
    public enum AdMode { AUTOMATIC }

    public StartAppAd(Context context) {
    }

    /** Is an ad loaded: never. */
    public boolean isReady() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public void showAd() {
    }

    /** Loads an ad of the mode: none comes. */
    public void loadAd(AdMode mode) {
    }
}

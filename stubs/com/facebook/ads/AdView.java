// Stand-in for the Facebook Audience Network SDK (ad services are not rebuilt): an empty ad view
// that never loads an ad.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    /** Loads an ad: none comes. */
    public void loadAd() {
    }
}

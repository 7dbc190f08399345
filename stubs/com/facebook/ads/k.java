// Stand-in for the Facebook Audience Network SDK (ad services are not rebuilt): an empty ad view
// that never loads an ad.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class k extends View {
    public k(Context context, String placementId, j size) {
        super(context);
    }

    /** Loads an ad: none comes. */
    public void b() {
    }
}

// Stand-in for the StartApp SDK (ad services are not rebuilt): its start-up call does nothing.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;

public class StartAppSDK {
    public static void init(Activity activity, String appId, boolean returnAds) {
    }
}

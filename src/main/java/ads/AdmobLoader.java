/*
 * Puts an AdMob view into a screen's container. loadBanner passes the banner size to loadNative,
 * which builds the view for unitId, attaches it to the container and then starts its load.
 */
package ads;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/** Puts an AdMob unit into a screen's ad container. */
public class AdmobLoader {
    public static final String unitId = "ca-app-pub-0000000000000000/0000000000";

    public static void loadBanner(Activity activity, LinearLayout container) {
        loadNative(activity, container, AdSize.BANNER);
    }

    public static void loadNative(Activity activity, LinearLayout container, AdSize size) {
        AdView adView = new AdView(activity, unitId, size);
        container.addView(adView);
        adView.load();
    }
}

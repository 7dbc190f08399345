// Stand-in for the StartApp SDK (ad services are not rebuilt): its start-up call does nothing.
package d.d.b.a.d;

import android.app.Activity;

public class e_2 {
    public static void a(Activity activity, String appId, boolean returnAds) {
    }
}

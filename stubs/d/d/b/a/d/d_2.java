// Stand-in for the StartApp SDK (ad services are not rebuilt): an interstitial that never loads.
package d.d.b.a.d;

import android.content.Context;

public class d_2 {
    public enum d_3 { AUTOMATIC }

    public d_2(Context context) {
    }

    /** Is an ad loaded: never. */
    public boolean d() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public void y() {
    }

    /** Loads an ad of the mode: none comes. */
    public void a(d_3 mode) {
    }
}

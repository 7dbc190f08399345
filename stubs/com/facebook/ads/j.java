// Stand-in for the Facebook Audience Network SDK (ad services are not rebuilt): ad view sizes.
package com.facebook.ads;

public class j {
    public static final j v = new j();
}

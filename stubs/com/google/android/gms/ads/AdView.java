// Stand-in for the AdMob SDK (ad services are not rebuilt): an empty ad unit of its size that
// never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class AdView extends View {
    public AdView(Context context, String unitId, AdSize size) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setLayoutParams(new LinearLayout.LayoutParams((int) (size.width * density), (int) (size.height * density)));
    }

    public void load() {
    }
}

// Stand-in for the StartApp SDK (ad services are not rebuilt): an empty banner view.
package d.d.b.a.c.c;

import android.content.Context;
import android.view.View;

public class a_2 extends View {
    public a_2(Context context) {
        super(context);
    }
}

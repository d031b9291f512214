/* Stand-in for the pelvatix ads SDK core's media component view: a plain FrameLayout. */
package com.pelvatix.ads.nativeplacement;

import android.content.Context;
import android.widget.FrameLayout;

public class VASDisplayMediaView extends FrameLayout {
    public VASDisplayMediaView(Context context) {
        super(context);
    }
}

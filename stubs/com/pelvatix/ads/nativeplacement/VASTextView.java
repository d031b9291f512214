/* Stand-in for the pelvatix ads SDK core's text component view: a plain TextView. */
package com.pelvatix.ads.nativeplacement;

import android.content.Context;
import android.widget.TextView;

public class VASTextView extends TextView {
    public VASTextView(Context context) {
        super(context);
    }
}

/* Stand-in for the pelvatix ads SDK core's text helper. */
package com.pelvatix.ads.utils;

public class TextUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}

/* Stand-in for the pelvatix ads SDK core's bundle of native components, a type handed back to adapter listeners. */
package com.pelvatix.ads.nativeplacement;

public interface NativeComponentBundle {
}

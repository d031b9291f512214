/* Stand-in for the pelvatix ads SDK core's base native component bundle (a type; adapters may return none). */
package com.pelvatix.ads.nativeplacement;

public abstract class BaseNativeComponentBundle implements NativeComponentBundle {
}

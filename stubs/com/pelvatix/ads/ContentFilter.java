/* Stand-in for the pelvatix ads SDK core's content filter: tells whether an adapter takes an ad content. */
package com.pelvatix.ads;

public interface ContentFilter {
    boolean accepts(AdContent adContent);
}

/* Stand-in for Facebook Audience Network's Ad: the ad an AdListener hears about. */
package com.facebook.ads;

public interface Ad {
}

/*
 * Stand-in for Facebook Audience Network's RewardedVideoAd: the type alone, which in.mellavo.Util
 * declares fields of and never uses.
 */
package com.facebook.ads;

public class RewardedVideoAd {
}

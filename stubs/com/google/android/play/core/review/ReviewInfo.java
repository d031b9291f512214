/* Stand-in for Play Core's ReviewInfo: the grant of one review flow. */
package com.google.android.play.core.review;

public class ReviewInfo {
}

/*
 * Stand-in for Play Core's in-app review (com.google.android.play.core.review). There is no store:
 * the review flow is granted and, as in the library, tells nothing of what the user did.
 */
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}

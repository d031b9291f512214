/*
 * Stand-in for Play Core's ReviewManager: requestReviewFlow grants a ReviewInfo and launchReviewFlow
 * completes; both log.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        Log.i("PlayReview", "review flow requested");
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i("PlayReview", "review flow launched over " + activity.getClass().getSimpleName());
        return Tasks.forResult(null);
    }
}

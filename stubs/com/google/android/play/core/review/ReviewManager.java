/*
 * Stand-in for Play In-App Review's ReviewManager. The Play Store decides on its own whether a
 * review dialog appears and never tells the app; like the library's own test double, this one
 * grants every request and completes every flow without showing a dialog.
 */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {
    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return Tasks.forResult(null);
    }
}

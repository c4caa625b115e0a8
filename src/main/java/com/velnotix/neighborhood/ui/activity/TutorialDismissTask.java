/*
 * Runnable posted to close a tutorial activity after a delay; TutorialClickListener removes it
 * from its Handler if a tap closes the activity first.
 */
package com.velnotix.neighborhood.ui.activity;

import android.app.Activity;

/**
 * Closes a tutorial overlay when it runs.
 */
public class TutorialDismissTask implements Runnable {
    private final Activity activity;

    public TutorialDismissTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Skips the call if the activity is already finishing.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}

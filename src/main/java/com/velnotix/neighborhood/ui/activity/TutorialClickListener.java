/*
 * Closes a tutorial activity when it is tapped. It uses the same Handler and dismiss Runnable that
 * the timed close was posted with, so the tap can cancel that close first.
 */
package com.velnotix.neighborhood.ui.activity;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

/**
 * A tap closes the tutorial overlay at once and cancels its pending timed dismissal.
 */
public class TutorialClickListener implements View.OnClickListener {
    private final Activity activity;
    private final Handler handler;
    private final Runnable dismissTask;

    public TutorialClickListener(Activity activity, Handler handler, Runnable dismissTask) {
        this.activity = activity;
        this.handler = handler;
        this.dismissTask = dismissTask;
    }

    @Override
    public void onClick(View v) {
        // Removed before finishing, so the timed dismiss does not run later against an activity
        // already closed by the tap.
        handler.removeCallbacks(dismissTask);
        activity.finish();
    }
}

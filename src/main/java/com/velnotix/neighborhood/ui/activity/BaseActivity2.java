/*
 * Base activity that reports each resume and pause to StatService and, when a subclass names a
 * page event, times it as "event_002" between the same two callbacks. started is true only between
 * onStart and onStop.
 */
package com.velnotix.neighborhood.ui.activity;

import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.baidu.mobstat.StatService;

public class BaseActivity2 extends AppCompatActivity {
    private boolean started;

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        if(!TextUtils.isEmpty(getPageEventName())) {
            StatService.onEventStart(this, "event_002", getPageEventName());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
        if(!TextUtils.isEmpty(getPageEventName())) {
            StatService.onEventEnd(this, "event_002", getPageEventName());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Null or empty means no page event is timed; subclasses return a name to enable it.
     */
    protected String getPageEventName() {
        return null;
    }

    public String getPageId() {
        return "";
    }
}

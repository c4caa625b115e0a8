/*
 * A TopicInfoPanel whose status line counts down to the start of sign-up. Each bindOwner cancels
 * any running CountDownTimer. It then either hides the line or starts a new timer from
 * topic.offsetFromTime that ticks every 1000 ms. The optional CountdownListener is called once
 * with the full offset right after the start, then on every tick, then once with started true at
 * the end.
 */
package com.velnotix.neighborhood.ui.view;

import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import com.google.gson.JsonObject;
import unnamed.CountdownFormatter;
import unnamed.Topic;

/**
 * Topic panel of a lightning deal or group buying. While sign-up has not started (period 1) and a
 * start offset is known, it counts down to the start and tells the listener when it is reached.
 */
public class CountdownInfoPanel extends TopicInfoPanel {
    private TextView countdownView;
    /**
     * Kept so the next bindOwner can cancel it; a panel has at most one running timer.
     */
    private CountDownTimer countDownTimer;
    /**
     * Must be set before bindOwner to receive that countdown's first report, which is made only
     * inside bindOwner.
     */
    private CountdownListener countdownListener;

    public CountdownInfoPanel(Topic topic, ViewStub stub) {
        super(topic, stub);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_topic_status_info_panel;
    }

    @Override
    protected void bindViews(View root) {
        super.bindViews(root);
        countdownView = (TextView) root.findViewById(R.id.tvTopicStatus);
    }

    public void setCountdownListener(CountdownListener countdownListener) {
        this.countdownListener = countdownListener;
    }

    /**
     * Runs after the host has read sign_up_period and offset_from_time (in ms) into the topic, so
     * each detail load restarts the countdown from the fresh offset.
     */
    @Override
    public void bindOwner(JsonObject topicDetail, boolean isFullScreen) {
        super.bindOwner(topicDetail, isFullScreen);
        // Cancelled before a new timer starts, otherwise a reload would leave two timers writing
        // to the same view.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // A period other than 1, or an offset of 0 or less, hides the line and leaves no timer
        // running.
        if (topic.signUpPeriod != 1 || topic.offsetFromTime <= 0) {
            countdownView.setVisibility(View.GONE);
            return;
        }
        countdownView.setVisibility(View.VISIBLE);
        // The text is set at once so the line is not blank until the first tick.
        countdownView.setText(CountdownFormatter.format(topic.offsetFromTime));
        // Example: offset 5000 ms ticks about once a second with a falling remaining time, then
        // onFinish shows the started text and reports started true with 0.
        countDownTimer = new CountDownTimer(topic.offsetFromTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdownView.setText(CountdownFormatter.format(millisUntilFinished));
                if (countdownListener != null) {
                    countdownListener.onCountdownChanged(this, false, millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                countdownView.setText(R.string.topic_lightning_deal_status_started);
                if (countdownListener != null) {
                    countdownListener.onCountdownChanged(this, true, 0);
                }
            }
        }.start();
        // Reports the starting state (for example 5000 ms, started false) without waiting for a
        // tick.
        if (countdownListener != null) {
            countdownListener.onCountdownChanged(countDownTimer, false, topic.offsetFromTime);
        }
    }

    public interface CountdownListener {
        /**
         * started is true once the countdown has reached the start of sign-up.
         */
        void onCountdownChanged(CountDownTimer countDownTimer, boolean started, long millisUntilFinished);
    }
}

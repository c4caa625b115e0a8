/*
 * A white vertical list of task rows separated by dividers, one row per addTask call. Each row
 * shows the task title, its experience text and an action button. Styling is set in
 * onFinishInflate, so it applies when the panel comes from XML. Button clicks pass the button and
 * the task to whichever listener is set at click time.
 */
package com.velnotix.neighborhood.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import unnamed.TaskInfo;

public class ExperienceTaskPanel extends LinearLayout {
    private OnTaskButtonClickListener taskClickListener;

    public ExperienceTaskPanel(Context context) {
        super(context);
    }

    public ExperienceTaskPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExperienceTaskPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ExperienceTaskPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // The same edge distance is used as left and right padding, with no vertical padding.
        int eg = getResources().getDimensionPixelSize(R.dimen.app_horizontal_edge_distance);
        setPadding(eg, 0, eg, 0);
        setDividerDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider));
        // Dividers go only between rows, not before the first row or after the last one.
        setShowDividers(SHOW_DIVIDER_MIDDLE);
    }

    public void addTask(final TaskInfo task) {
        Context context = getContext();
        // Inflating without attaching still builds LinearLayout params from this parent. The row
        // is added explicitly at the end.
        final View taskView = LayoutInflater.from(context).inflate(R.layout.item_account_experience_task, this, false);
        ((TextView)taskView.findViewById(R.id.tvTask)).setText(task.title);
        ((TextView)taskView.findViewById(R.id.tvTaskExperience))
                .setText(context.getString(R.string.account_detail_task_experience, task.experience));
        Button taskButton = (Button)taskView.findViewById(R.id.btnTask);
        taskButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read on each click, so setting it after tasks are added still
                // covers the existing rows.
                if (taskClickListener != null) {
                    taskClickListener.onTaskClick(view, task);
                }
            }
        });
        // State 1 shows doneText and disables the button. Any other state shows actionText with
        // the button enabled.
        taskButton.setText(1 == task.state ? task.doneText : task.actionText);
        taskButton.setEnabled(1 != task.state);
        addView(taskView);
    }

    public void setOnTaskButtonClickListener (OnTaskButtonClickListener listener) {
        this.taskClickListener = listener;
    }

    public interface OnTaskButtonClickListener {
        void onTaskClick (View view, TaskInfo task);
    }
}

/*
 * Wraps one reusable AlertDialog holding a date picker and a 24-hour time picker. show loads both
 * pickers from a Calendar and stores the listener. Pressing OK writes the picked values back into
 * that same Calendar and passes it to the listener.
 */
package com.velnotix.neighborhood.ui.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.ai.android.picker.DatePicker;
import com.ai.android.picker.TimePicker;
import com.velnotix.neighborhood.R;

import java.util.Calendar;

public class DateTimePickerDialog {
    private AlertDialog dialog;
    private DatePicker datePicker;
    private TimePicker timePicker;

    private Calendar calendar;
    private OnDateTimeSetListener listener;
    private Activity activity;

    public DateTimePickerDialog(Activity activity) {
        this.activity = activity;
        buildDialog();
    }

    private void buildDialog() {
        // The root view is passed only to resolve layout params; attachToRoot is false, so the
        // view is handed to the dialog builder instead.
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_date_time_picker, (ViewGroup) activity.findViewById(R.id.root), false);
        datePicker = (DatePicker) dialogView.findViewById(R.id.datePicker);
        timePicker = (TimePicker) dialogView.findViewById(R.id.timePicker);
        timePicker.setIs24Hour(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This changes the Calendar given to show, so the caller's own instance is
                // updated. This set overload leaves seconds and milliseconds as they were.
                calendar.set(datePicker.getYear(),
                        datePicker.getMonth(),
                        datePicker.getDay(),
                        timePicker.getHourOfDay(),
                        timePicker.getMinute());
                if (listener != null) {
                    listener.onDateTimeSet(calendar);
                }
            }
        });
        // Cancel only closes the dialog; the listener is not called and the calendar is not
        // changed.
        builder.setNegativeButton(android.R.string.cancel, null);

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * A null calendar starts the pickers at the current time. A null listener is allowed, and OK
     * then only updates the calendar.
     */
    public void show(Calendar calendar, OnDateTimeSetListener listener) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        this.calendar = calendar;
        datePicker.setCalendar(calendar);
        timePicker.setCalendar(calendar);
        this.listener = listener;
        dialog.show();
    }

    public interface OnDateTimeSetListener {
        void onDateTimeSet(Calendar calendar);
    }
}

// Stand-in for com.ai.android.picker.TimePicker (a wheel time picker library): hour and minute wheels built from
// NumberPickers; with setIs24Hour(false) the hour wheel shows 1-12 plus an AM/PM wheel.
package com.ai.android.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Hour, minute and AM/PM wheels start in 12-hour mode at the current time. setIs24Hour keeps the
 * hour of day while it swaps the hour range. For example, hour 0 shows as 12 AM and reads back as
 * 12 % 12 + 0 = 0.
 */
public class TimePicker extends LinearLayout {
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker amPmPicker;
    private boolean is24Hour;

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        hourPicker = addWheel(context, 1, 12);
        minutePicker = addWheel(context, 0, 59);
        amPmPicker = addWheel(context, 0, 1);
        amPmPicker.setDisplayedValues(new String[]{"AM", "PM"});
        setCalendar(Calendar.getInstance());
    }

    private NumberPicker addWheel(Context context, int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    public void setIs24Hour(boolean is24Hour) {
        int hourOfDay = getHourOfDay();
        this.is24Hour = is24Hour;
        hourPicker.setMinValue(is24Hour ? 0 : 1);
        hourPicker.setMaxValue(is24Hour ? 23 : 12);
        amPmPicker.setVisibility(is24Hour ? GONE : VISIBLE);
        setHourOfDay(hourOfDay);
    }

    public void setCalendar(Calendar calendar) {
        setHourOfDay(calendar.get(Calendar.HOUR_OF_DAY));
        minutePicker.setValue(calendar.get(Calendar.MINUTE));
    }

    private void setHourOfDay(int hourOfDay) {
        if (is24Hour) {
            hourPicker.setValue(hourOfDay);
        } else {
            hourPicker.setValue(hourOfDay % 12 == 0 ? 12 : hourOfDay % 12);
            amPmPicker.setValue(hourOfDay < 12 ? 0 : 1);
        }
    }

    public int getHourOfDay() {
        if (is24Hour) {
            return hourPicker.getValue();
        }
        return hourPicker.getValue() % 12 + (amPmPicker.getValue() == 1 ? 12 : 0);
    }

    public int getMinute() {
        return minutePicker.getValue();
    }
}

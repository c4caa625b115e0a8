package com.velnotix.neighborhood.ui.activity;

import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.DateTimePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.EActivity;

import unnamed.DataLoader;
import unnamed.tc;

@EActivity(R.layout.activity_topic_activity_editor)
public class TopicEditorActivity2 extends BaseEditorActivity {

    protected TextView startTimeText;
    protected TextView endTimeText;
    protected EditText locationInput;

    protected DateTimePickerDialog dateTimePicker;

    protected Calendar startTime = Calendar.getInstance();
    protected Calendar endTime = Calendar.getInstance();

    /**
     * One pattern both parses loaded times and formats picked ones, so text written by one
     * round-trips through the other; Locale.US keeps the digits ASCII.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    @Override
    protected void initViews() {
        super.initViews();
        inflateCommonLayout();

        dataLoader.setType(1); // activity 类型
        dataLoader.setOnLoadListener(new DataLoader.LoadCallback() {
            @Override
            public void onLoad(tc object) {
                // A single try covers both times: if from_time fails to parse, to_time is not
                // read, but the start text has already been shown.
                try {
                    if (object.b("from_time")) {
                        String startTimeStr = object.c("from_time").c();
                        startTimeText.setText(startTimeStr);
                        startTime.setTime(dateFormat.parse(startTimeStr));
                    }
                    if (object.b("to_time")) {
                        String endTimeStr = object.c("to_time").c();
                        endTimeText.setText(endTimeStr);
                        endTime.setTime(dateFormat.parse(endTimeStr));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Kept outside the try so the location still loads after a time parse failure.
                if (object.b("location"))
                    locationInput.setText(object.c("location").c());
            }
        });

        dataLoader.setOnSaveListener(new DataLoader.SaveCallback() {
            @Override
            public void onSave(tc object) {
                String startTimeStr = startTimeText.getText().toString();
                // Empty fields are left out of the saved object instead of being stored as empty
                // strings.
                if (!startTimeStr.isEmpty())
                    object.a("from_time", startTimeStr);

                String endTimeStr = endTimeText.getText().toString();
                if (!endTimeStr.isEmpty())
                    object.a("to_time", endTimeStr);

                String location = locationInput.getText().toString();
                if (!location.isEmpty())
                    object.a("location", location);
            }
        });

        startTimeText = (TextView) findViewById(R.id.tvStartTime);
        endTimeText = (TextView) findViewById(R.id.tvEndTime);
        locationInput = (EditText) findViewById(R.id.etLocation);

        dateTimePicker = new DateTimePickerDialog(this);

        findViewById(R.id.rlStartTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateTimePicker.show(startTime, new DateTimePickerDialog.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(Calendar calendar) {
                        startTime = calendar;
                        startTimeText.setText(dateFormat.format(startTime.getTime()));
                    }
                });
            }
        });
        findViewById(R.id.rlEndTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no end chosen yet, the picker opens at start plus two hours; add rolls the
                // date over, so 23:00 becomes 01:00 the next day.
                if (TextUtils.isEmpty(endTimeText.getText())) {
                    endTime.setTime(startTime.getTime());
                    endTime.add(Calendar.HOUR, 2);
                }
                dateTimePicker.show(endTime, new DateTimePickerDialog.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(Calendar calendar) {
                        endTime = calendar;
                        endTimeText.setText(dateFormat.format(endTime.getTime()));
                    }
                });
            }
        });
    }

    /**
     * A ViewStub can only be inflated once, so this must run a single time per activity.
     */
    protected void inflateCommonLayout() {
        commonLayoutStub.setLayoutResource(R.layout.view_common_activity_editor);
        commonLayoutStub.inflate();
    }

    @Override
    protected void loadData(tc opt) {
        super.loadData(opt);
        String startTime = opt.c("from_time").c();
        String endTime = opt.c("to_time").c();
        startTimeText.setText(startTime);
        endTimeText.setText(endTime);
        try {
            // Empty strings skip parsing, and the calendar keeps its previous value, initially the
            // current time.
            if (!startTime.isEmpty())
                this.startTime.setTime(dateFormat.parse(startTime));
            if (!endTime.isEmpty())
                this.endTime.setTime(dateFormat.parse(endTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        locationInput.setText(opt.c("location").c());
    }

    @Override
    protected void collectData(Map<String, String> data) {
        super.collectData(data);
        data.put("from_time", startTimeText.getText().toString());
        data.put("to_time", endTimeText.getText().toString());
        data.put("location", locationInput.getText().toString());
        // Matches the type set on dataLoader in initViews.
        data.put("subdivision_type", String.valueOf(1));
    }

    @Override
    protected boolean validate() {
        if (!super.validate())
            return false;

        // Checks run in order; only the first failure shows a message.
        if (startTimeText.getText().toString().isEmpty()) {
            Snackbar.make(rootLayout, R.string.topic_editor_activity_start_time_empty_hint, Snackbar.LENGTH_SHORT).show();
            return false;
        }

        if (endTimeText.getText().toString().isEmpty()) {
            Snackbar.make(rootLayout, R.string.topic_editor_activity_end_time_empty_hint, Snackbar.LENGTH_SHORT).show();
            return false;
        }

        // This compares the calendars, not the text, so a time that failed to parse is checked
        // with its old value. Equal start and end times pass.
        if (startTime != null && endTime != null && startTime.compareTo(endTime) > 0) {
            Snackbar.make(rootLayout, R.string.topic_editor_activity_start_time_error, Snackbar.LENGTH_SHORT).show();
            return false;
        }

        if (locationInput.getText().toString().isEmpty()) {
            Snackbar.make(rootLayout, R.string.topic_editor_activity_location_empty_hint, Snackbar.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}

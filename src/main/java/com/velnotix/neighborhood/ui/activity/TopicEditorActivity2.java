/*
 * Editor screen for event topics that adds a start time, an end time and a location to the base
 * editor's fields. bindListeners inflates the event layout, links the three fields to draft
 * loading and saving, and wires a date-time picker to each time row. fillFromTopic fills the
 * fields from a topic's JSON, validateInput checks them, and fillParams sends them with type 1.
 * Each Calendar and its text view hold the same moment, with the text in "yyyy-MM-dd HH:mm" form,
 * and the text is what gets saved and sent.
 */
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

import com.google.gson.JsonObject;

import unnamed.DraftManager;

@EActivity(R.layout.activity_topic_activity_editor)
public class TopicEditorActivity2 extends BaseEditorActivity {

    protected TextView startTimeText;
    protected TextView endTimeText;
    protected EditText locationInput;

    protected DateTimePickerDialog dateTimePicker;

    /**
     * The picked times, kept in step with the text views; validateInput compares these rather than
     * the text.
     */
    protected Calendar startTime = Calendar.getInstance();
    protected Calendar endTime = Calendar.getInstance();

    /**
     * Locale.US keeps the digits ASCII, so text written by format reads back through parse
     * unchanged.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // Must run before the findViewById calls below, since the time and location views sit in
        // the layout inflated here.
        inflateCommonLayout();

        // Marks drafts saved from this screen with type 1.
        draftManager.setDraftType(1); // activity 类型
        // If from_time fails to parse, its text is already shown but startTime keeps its old
        // value, and to_time is not restored at all; location is still restored because it sits
        // outside the try.
        draftManager.setOnLoadListener(new DraftManager.LoadListener() {
            @Override
            public void onLoad(JsonObject object) {
                try {
                    if (object.has("from_time")) {
                        String startTimeStr = object.get("from_time").getAsString();
                        startTimeText.setText(startTimeStr);
                        startTime.setTime(dateFormat.parse(startTimeStr));
                    }
                    if (object.has("to_time")) {
                        String endTimeStr = object.get("to_time").getAsString();
                        endTimeText.setText(endTimeStr);
                        endTime.setTime(dateFormat.parse(endTimeStr));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (object.has("location"))
                    locationInput.setText(object.get("location").getAsString());
            }
        });

        // Empty fields are left out of the draft, so a later load leaves those views as they are.
        draftManager.setOnSaveListener(new DraftManager.SaveListener() {
            @Override
            public void onSave(JsonObject object) {
                String startTimeStr = startTimeText.getText().toString();
                if (!startTimeStr.isEmpty())
                    object.addProperty("from_time", startTimeStr);

                String endTimeStr = endTimeText.getText().toString();
                if (!endTimeStr.isEmpty())
                    object.addProperty("to_time", endTimeStr);

                String location = locationInput.getText().toString();
                if (!location.isEmpty())
                    object.addProperty("location", location);
            }
        });

        startTimeText = (TextView) findViewById(R.id.tvStartTime);
        endTimeText = (TextView) findViewById(R.id.tvEndTime);
        locationInput = (EditText) findViewById(R.id.etLocation);

        // One picker serves both rows; each show call passes its own listener.
        dateTimePicker = new DateTimePickerDialog(this);

        findViewById(R.id.rlStartTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateTimePicker.show(startTime, new DateTimePickerDialog.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(Calendar calendar) {
                        // The field now refers to the calendar the picker returned.
                        startTime = calendar;
                        startTimeText.setText(dateFormat.format(startTime.getTime()));
                    }
                });
            }
        });
        findViewById(R.id.rlEndTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no end time chosen yet, the picker opens two hours after the start, for
                // example at 20:30 for an 18:30 start; adding to HOUR rolls past midnight, so
                // 23:00 gives 01:00 on the next day.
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
     * A ViewStub can be inflated only once, so this must be called only once per screen.
     */
    protected void inflateCommonLayout() {
        contentStub.setLayoutResource(R.layout.view_common_activity_editor);
        contentStub.inflate();
    }

    @Override
    protected void fillFromTopic(JsonObject opt) {
        super.fillFromTopic(opt);
        // All three keys are read without a has check, so opt must contain them; an empty time
        // string shows blank and leaves its Calendar unchanged.
        String startTime = opt.get("from_time").getAsString();
        String endTime = opt.get("to_time").getAsString();
        startTimeText.setText(startTime);
        endTimeText.setText(endTime);
        try {
            if (!startTime.isEmpty())
                this.startTime.setTime(dateFormat.parse(startTime));
            if (!endTime.isEmpty())
                this.endTime.setTime(dateFormat.parse(endTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        locationInput.setText(opt.get("location").getAsString());
    }

    @Override
    protected void fillParams(Map<String, String> data) {
        super.fillParams(data);
        // Sends the displayed text rather than the Calendars; validateInput requires both times to
        // be non-empty.
        data.put("from_time", startTimeText.getText().toString());
        data.put("to_time", endTimeText.getText().toString());
        data.put("location", locationInput.getText().toString());
        // Matches the type set on draftManager in bindListeners.
        data.put("subdivision_type", String.valueOf(1));
    }

    @Override
    protected boolean validateInput() {
        if (!super.validateInput())
            return false;

        if (startTimeText.getText().toString().isEmpty()) {
            Snackbar.make(rootLayout, R.string.topic_editor_activity_start_time_empty_hint, Snackbar.LENGTH_SHORT).show();
            return false;
        }

        if (endTimeText.getText().toString().isEmpty()) {
            Snackbar.make(rootLayout, R.string.topic_editor_activity_end_time_empty_hint, Snackbar.LENGTH_SHORT).show();
            return false;
        }

        // Only a start strictly after the end is rejected; equal times pass.
        if (startTime != null && endTime != null && startTime.compareTo(endTime) > 0) {
            Snackbar.make(rootLayout, R.string.topic_editor_activity_start_time_error, Snackbar.LENGTH_SHORT).show();
            return false;
        }

        // Checked last, so a time error is shown before a missing location.
        if (locationInput.getText().toString().isEmpty()) {
            Snackbar.make(rootLayout, R.string.topic_editor_activity_location_empty_hint, Snackbar.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}

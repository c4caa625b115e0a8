/*
 * Extends the topic editor with sign-up settings: a deadline chosen in a date-time dialog, plus a
 * detail form held in an ActivityInfoFragment that is summarised in a preview panel. Draft JSON or
 * an existing topic's JSON goes to the deadline text and to the fragment's bindDraft.
 * refreshPreviewFromForm then reads the fragment back and redraws the preview through
 * updatePreview. On submit, fillParams merges the deadline and the fragment's params into the
 * request map. The deadline text is the value that is saved and sent, while deadlineCalendar only
 * seeds the picker, so both are updated together wherever a deadline is loaded.
 */
package com.velnotix.neighborhood.ui.activity;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Map;

import org.androidannotations.annotations.EActivity;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.fragment.ActivityInfoFragment;
import com.velnotix.neighborhood.ui.view.DateTimePickerDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import unnamed.DraftManager;

/**
 * 话题编辑器
 */
@EActivity(R.layout.activity_topic_activity_editor)
public class TopicActivityEditor extends TopicEditorActivity2 {
    private Space topicInfoSpace;
    private TextView activityInfoText;
    private RelativeLayout topicInfoPreview;
    private TextView maxParticipantText;
    private TextView maxParticipantFellowText;
    private TextView feeText;
    private TextView requiredInfoText;
    private TextView refundLabelText;
    private TextView refundText;
    private TextView deadlineText;
    /**
     * Starts at the current time. It is overwritten by a parsed deadline or replaced by the
     * picker's result, and it only decides what the picker shows first.
     */
    private Calendar deadlineCalendar = Calendar.getInstance();

    /**
     * A single instance created in bindListeners. It is reused each time the form is opened, so
     * the values entered survive between visits.
     */
    private ActivityInfoFragment activityInfoFragment;

    @Override
    protected void bindListeners() {
        super.bindListeners();

        // The draft type and both listeners are set here. The listeners use deadlineText and
        // activityInfoFragment, which are assigned later in this method, so they work only when a
        // load or save is triggered after bindListeners returns.
        draftManager.setDraftType(2);
        draftManager.setOnLoadListener(new DraftManager.LoadListener() {
            @Override
            public void onLoad(JsonObject dataObject) {

                // A draft may lack a deadline. In that case the text and calendar keep their
                // current values. A value that fails to parse still shows as text, but the
                // calendar stays unchanged.
                if (dataObject.has("sign_up_expire")) {
                    String expire = dataObject.get("sign_up_expire").getAsString();
                    deadlineText.setText(expire);

                    try {
                        deadlineCalendar.setTime(dateFormat.parse(expire));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                activityInfoFragment.bindDraft(dataObject);
                // The fragment has just been filled from the draft, so the preview is rebuilt from
                // its current state.
                refreshPreviewFromForm();
            }
        });

        draftManager.setOnSaveListener(new DraftManager.SaveListener() {
            @Override
            public void onSave(JsonObject paramsObject) {
                String expire = deadlineText.getText().toString();
                // An empty deadline is left out of the draft rather than stored as an empty
                // string.
                if (!expire.isEmpty()) {
                    paramsObject.addProperty("sign_up_expire", expire);
                }

                activityInfoFragment.writeDraft(paramsObject);
            }
        });

        View view = findViewById(R.id.rlParticipationDeadline);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 默认截止时间为开始时间前两小时
                if (TextUtils.isEmpty(deadlineText.getText())) {
                    deadlineCalendar.setTime(startTime.getTime());
                    deadlineCalendar.add(Calendar.HOUR, -2);
                }

                dateTimePicker.show(deadlineCalendar, new DateTimePickerDialog.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(Calendar calendar) {
                        // The picker's calendar replaces the field itself, so later openings start
                        // from the last chosen value.
                        deadlineCalendar = calendar;
                        deadlineText.setText(dateFormat.format(calendar.getTime()));
                    }
                });
            }
        });

        deadlineText = (TextView) findViewById(R.id.tvParticipationDeadline);

        topicInfoSpace = (Space) findViewById(R.id.spaceTopicInfo);
        activityInfoText = (TextView) findViewById(R.id.tvActivityInfo);
        topicInfoPreview = (RelativeLayout) findViewById(R.id.rlTopicInfoPreview);
        maxParticipantText = (TextView) findViewById(R.id.tvMaxParticipant);
        maxParticipantFellowText = (TextView) findViewById(R.id.tvMaxParticipantFellow);
        feeText = (TextView) findViewById(R.id.tvFee);
        requiredInfoText = (TextView) findViewById(R.id.tvRequiredInfo);
        refundLabelText = (TextView) findViewById(R.id.tvRefundInstructionLabel);
        refundText = (TextView) findViewById(R.id.tvRefundInstruction);

        activityInfoFragment = new ActivityInfoFragment();

        findViewById(R.id.flActivityInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The form slides over flContainer and is put on the back stack. A back press
                // therefore pops it, and onBackPressed refreshes the preview first.
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                        .add(R.id.flContainer, activityInfoFragment)
                        .addToBackStack(activityInfoFragment.getClass().getName())
                        .commit();
            }
        });
    }

    @Override
    protected void inflateCommonLayout() {
        contentStub.setLayoutResource(R.layout.view_detail_activity_editor);
        contentStub.inflate();
    }

    @Override
    public void onBackPressed() {
        // A non-empty back stack means the form is open. The preview is rebuilt from the edited
        // values before super pops it.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            refreshPreviewFromForm();

        super.onBackPressed();
    }

    private void refreshPreviewFromForm() {
        JsonObject activityInfoObject = new JsonObject();
        // Copies the fragment's current values into a fresh object. updatePreview treats an object
        // that comes back empty as "nothing entered".
        activityInfoFragment.writeDraftIncludingZero(activityInfoObject);
        updatePreview(activityInfoObject);
    }

    @Override
    protected void fillFromTopic(JsonObject data) {
        super.fillFromTopic(data);

        // Unlike the draft path, an empty deadline is shown but is not parsed.
        if (data.has("sign_up_expire")) {
            String expire = data.get("sign_up_expire").getAsString();
            deadlineText.setText(expire);
            if (!expire.isEmpty()) {
                try {
                    deadlineCalendar.setTime(dateFormat.parse(expire));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // 人数为0时不设最大参与人数
        if (data.get("max_sign_up").getAsInt() == 0) {
            data.remove("max_sign_up");
        }

        if (data.get("sign_up_limit").getAsInt() == 0) {
            data.remove("sign_up_limit");
        }

        // Runs after the zero removals, so the fragment never receives a 0 limit.
        activityInfoFragment.bindDraft(data);
        refreshPreviewFromForm();
    }

    @Override
    protected boolean validateExtra(Map<String, String> params) {
        // subdivision_type is fixed to 2 for this editor; fillParams sets the same value.
        params.put("subdivision_type", String.valueOf(2));
        return true;
    }

    @Override
    protected void fillParams(Map<String, String> params) {
        super.fillParams(params);

        // Sent even when empty, unlike the draft save, which skips an empty deadline.
        params.put("sign_up_expire", deadlineText.getText().toString());

        activityInfoFragment.collectParams(params);
        // Put last so it overrides any subdivision_type written earlier by super or by the
        // fragment.
        params.put("subdivision_type", String.valueOf(2));
    }

    @Override
    protected boolean validateInput() {
        // The fragment's form is checked only after the base checks pass, because &&
        // short-circuits.
        return super.validateInput() &&
                activityInfoFragment.validateForm(rootLayout);
    }

    private void updatePreview(JsonObject activityInfoObject) {
        // Empty input collapses the preview and shows the grey hint with an arrow.
        if (activityInfoObject.size() == 0) {
            topicInfoSpace.setVisibility(View.GONE);
            activityInfoText.setText(R.string.topic_editor_activity_info_hint);
            activityInfoText.setTextColor(ContextCompat.getColor(this, R.color.app_text_light));
            activityInfoText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_next_dark_grey, 0);

            topicInfoPreview.setVisibility(View.GONE);
        } else {
            topicInfoSpace.setVisibility(View.VISIBLE);
            topicInfoPreview.setVisibility(View.VISIBLE);

            // completed turns false when a limit fails the fragment's isValueInvalid check, or
            // when a paid activity has no refund text. isFree tracks whether a fee above zero
            // exists.
            boolean completed = true;
            boolean isFree = true;

            if (activityInfoObject.has("max_sign_up")) {
                maxParticipantText.setText(
                        getString(R.string.topic_editor_activity_info_preview_max_participant,
                                activityInfoObject.get("max_sign_up").getAsString()));
                if (activityInfoFragment.isValueInvalid("max_sign_up", activityInfoObject.get("max_sign_up").getAsString())) {
                    completed = false;
                }
            } else {
                maxParticipantText.setText(
                        getString(R.string.topic_editor_activity_info_preview_max_participant,
                                getString(R.string.no_limit_text)));
            }

            if (activityInfoObject.has("sign_up_limit")) {
                maxParticipantFellowText.setText(
                        getString(R.string.topic_editor_activity_info_preview_max_participant_fellow,
                                activityInfoObject.get("sign_up_limit").getAsString()));
                if (activityInfoFragment.isValueInvalid("sign_up_limit", activityInfoObject.get("sign_up_limit").getAsString())) {
                    completed = false;
                }
            } else {
                maxParticipantFellowText.setText(
                        getString(R.string.topic_editor_activity_info_preview_max_participant_fellow,
                                getString(R.string.no_limit_text)));
            }

            if (activityInfoObject.has("fee") &&
                    new BigDecimal(activityInfoObject.get("fee").getAsString()).compareTo(BigDecimal.ZERO) > 0) {
                feeText.setText(
                        getString(R.string.topic_editor_activity_info_preview_fee,
                                activityInfoObject.get("fee").getAsString()));
                isFree = false;

            } else {
                feeText.setText(
                        getString(R.string.topic_editor_activity_info_preview_fee,
                                getString(R.string.fee_free)));
            }

            if (activityInfoObject.has("require_fields")) {
                requiredInfoText.setVisibility(View.VISIBLE);
                JsonArray requireFields = activityInfoObject.getAsJsonArray("require_fields");
                String text = getString(R.string.topic_editor_activity_info_preview_required_info);
                int size = requireFields.size();

                // Each id appends its label, with ids 1 to 4 mapping to the four required-info
                // strings. Any other id adds no label but still gets a separator, so [1,2] renders
                // as prefix + name + "、" + tel.
                for (int i = 0; i < size; i++) {
                    int fieldId = requireFields.get(i).getAsInt();
                    switch (fieldId) {
                        case 1:
                            text += getString(R.string.topic_editor_activity_required_info_name);
                            break;
                        case 2:
                            text += getString(R.string.topic_editor_activity_required_info_tel);
                            break;
                        case 3:
                            text += getString(R.string.topic_editor_activity_required_info_identity_card);
                            break;
                        case 4:
                            text += getString(R.string.topic_editor_activity_required_info_address);
                            break;
                        default:
                            break;
                    }
                    if (i < size - 1) {
                        text += "、";
                    }
                }

                requiredInfoText.setText(text);
            } else {
                requiredInfoText.setVisibility(View.GONE);
            }

            // The refund label and text are shown or hidden together.
            if (activityInfoObject.has("cash_back_rule")) {
                refundLabelText.setVisibility(View.VISIBLE);
                refundText.setVisibility(View.VISIBLE);
                refundText.setText(activityInfoObject.get("cash_back_rule").getAsString());
            } else {
                refundLabelText.setVisibility(View.GONE);
                refundText.setVisibility(View.GONE);
                // 收费活动必须填写退款说明
                if (!isFree) completed = false;
            }

            // A complete form shows the grey "modify" text. An incomplete one shows the error
            // colour with an error icon on the left, and the arrow stays on the right in both
            // cases.
            if (completed) {
                activityInfoText.setText(R.string.topic_editor_activity_info_modify);
                activityInfoText.setTextColor(ContextCompat.getColor(this, R.color.app_text_light));
                activityInfoText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_next_dark_grey, 0);
            } else {
                activityInfoText.setText(R.string.topic_editor_activity_info_incomplete_hint);
                activityInfoText.setTextColor(ContextCompat.getColor(this, R.color.topic_editor_input_error));
                activityInfoText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_next_dark_grey, 0);
                activityInfoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_topic_editor_error_hint, 0, R.drawable.ic_next_dark_grey, 0);
            }
        }
    }
}

/*
 * Edits a lightning-deal topic on top of BaseEditorActivity, adding three time fields, a details
 * fragment and a summary preview of that fragment's data. bindListeners creates the fragment,
 * inflates the extra layout and looks up every view, so the other methods rely on it having run
 * first. Drafts and existing topics both flow into restoreTimes and
 * lightningDealFragment.populate, followed by refreshPreview, and saving a draft writes the
 * non-empty times before the fragment adds its own fields. On submit, validateInput checks the
 * order of the times and then the fragment, and fillParams sends the times, the fragment's form
 * fields and subdivision_type.
 */
package com.velnotix.neighborhood.ui.activity;

import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.EActivity;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.fragment.ActivityInfoFragment;
import com.velnotix.neighborhood.ui.fragment.LightningDealEditorFragment;
import com.velnotix.neighborhood.ui.view.DateTimePickerDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import unnamed.DraftManager;

@EActivity(R.layout.activity_topic_activity_editor)
public class TopicEditorActivity extends BaseEditorActivity {
    private TextView startTimeView;
    private TextView endTimeView;
    private Space topicInfoSpace;
    private TextView lightningDealInfoView;
    private LinearLayout lightningDealInfoLayout;
    private TextView lightningDealPriceView;
    private TextView originalPriceView;
    private TextView productQuantityView;
    private TextView limitationView;
    private TextView requiredInfoView;
    private LinearLayout refundInstructionLayout;
    private TextView refundInstructionView;

    /**
     * A single instance created in bindListeners and used for the preview, drafts and submit even
     * while it is not on screen.
     */
    private LightningDealEditorFragment lightningDealFragment;

    private DateTimePickerDialog dateTimePicker;

    /**
     * Calendars behind the three time views, each null until a time is restored, picked or its
     * picker is opened; validateInput reads these rather than the view text.
     */
    private Calendar appearTimeCalendar;
    private Calendar startTimeCalendar;
    private Calendar endTimeCalendar;
    private TextView appearTimeView;

    /**
     * Shared by the pickers for formatting and by restoreTimes for parsing, with minute precision;
     * Locale.US keeps the digits ASCII whatever the device locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    @Override
    protected void bindListeners() {
        super.bindListeners();

        this.lightningDealFragment = new LightningDealEditorFragment();

        draftManager.setDraftType(3);
        draftManager.setOnLoadListener(new DraftManager.LoadListener() {
            @Override
            public void onLoad(JsonObject json) {
                // A key that fails the has() check passes null. restoreTimes then leaves that view
                // empty and its calendar null.
                String restoredAppearTime = json.has("reveal_time") ? json.get("reveal_time").getAsString() : null;
                String restoredStartTime = json.has("from_time") ? json.get("from_time").getAsString() : null;
                String restoredEndTime;
                restoredEndTime = json.has("to_time") ? json.get("to_time").getAsString() : null;
                restoreTimes(restoredAppearTime, restoredStartTime, restoredEndTime);
                // The fragment is filled from the same JSON, and the preview is then rebuilt from
                // what the fragment holds.
                lightningDealFragment.populate(json);
                refreshPreview();
            }
        });
        draftManager.setOnSaveListener(new DraftManager.SaveListener() {
            @Override
            public void onSave(JsonObject json) {
                // Only times with text are written, so a field left empty has no key in the draft
                // and onLoad restores it as null.
                String appearTime = appearTimeView.getText().toString();
                if (!appearTime.isEmpty()) {
                    json.addProperty("reveal_time", appearTime);
                }
                String startTime = startTimeView.getText().toString();
                if (!startTime.isEmpty()) {
                    json.addProperty("from_time", startTime);
                }
                String endTime = endTimeView.getText().toString();
                if (!endTime.isEmpty()) {
                    json.addProperty("to_time", endTime);
                }

                // The fragment adds its own fields to the same object after the times.
                lightningDealFragment.saveDraft(json);
            }
        });

        titleEdit.setHint(R.string.topic_editor_common_title_hint);
        introEditor.setHint(R.string.topic_editor_lightning_deal_introduction_hint);
        dateTimePicker = new DateTimePickerDialog(this);

        contentStub.setLayoutResource(R.layout.view_lightning_deal_editor);
        contentStub.inflate();

        appearTimeView = (TextView) findViewById(R.id.tvAppearTime);
        startTimeView = (TextView) findViewById(R.id.tvStartTime);
        endTimeView = (TextView) findViewById(R.id.tvEndTime);
        topicInfoSpace = (Space) findViewById(R.id.spaceTopicInfo);
        lightningDealInfoView = (TextView) findViewById(R.id.tvLightningDealInfo);
        lightningDealInfoLayout = (LinearLayout) findViewById(R.id.llLightningDealInfo);
        lightningDealPriceView = (TextView) findViewById(R.id.tvLightningDealPrice);
        originalPriceView = (TextView) findViewById(R.id.tvOriginalPrice);
        productQuantityView = (TextView) findViewById(R.id.tvProductQuantity);
        limitationView = (TextView) findViewById(R.id.tvLimitation);
        requiredInfoView = (TextView) findViewById(R.id.tvRequiredInfo);
        refundInstructionLayout = (LinearLayout) findViewById(R.id.llRefundInstruction);
        refundInstructionView = (TextView) findViewById(R.id.tvRefundInstruction);

        findViewById(R.id.rlAppearTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the picker already creates the calendar at the current time, before any
                // time is confirmed, while the view text changes only in onDateTimeSet.
                if (appearTimeCalendar == null) {
                    appearTimeCalendar = Calendar.getInstance();
                }
                dateTimePicker.show(appearTimeCalendar, new DateTimePickerDialog.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(Calendar calendar) {
                        // The confirmed calendar replaces the field, and the view shows it through
                        // dateFormat.
                        appearTimeCalendar = calendar;
                        appearTimeView.setText(dateFormat.format(calendar.getTime()));
                    }
                });
            }
        });

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startTimeCalendar == null) {
                    if (appearTimeCalendar != null) {
                        // The first pick of the start time opens at the reveal time when there is
                        // one, and clone keeps the two calendars separate.
                        startTimeCalendar = (Calendar) appearTimeCalendar.clone();
                    } else {
                        startTimeCalendar = Calendar.getInstance();
                    }
                }
                dateTimePicker.show(startTimeCalendar, new DateTimePickerDialog.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(Calendar calendar) {
                        startTimeCalendar = calendar;
                        startTimeView.setText(dateFormat.format(calendar.getTime()));
                    }
                });
            }
        });

        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (endTimeCalendar == null) {
                    if (startTimeCalendar != null) {
                        endTimeCalendar = (Calendar) startTimeCalendar.clone();
                        // With a start of 10:00 the end picker first opens at 11:00; without a
                        // start it opens at the reveal time, and otherwise at the current time.
                        // Cloning keeps the start unchanged when the hour is added.
                        endTimeCalendar.add(Calendar.HOUR_OF_DAY, 1);
                    } else if (appearTimeCalendar != null) {
                        endTimeCalendar = (Calendar) appearTimeCalendar.clone();
                    } else {
                        endTimeCalendar = Calendar.getInstance();
                    }
                }
                dateTimePicker.show(endTimeCalendar, new DateTimePickerDialog.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(Calendar calendar) {
                        endTimeCalendar = calendar;
                        endTimeView.setText(dateFormat.format(calendar.getTime()));
                    }
                });
            }
        });

        findViewById(R.id.flLightningDealInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The enter animation slides the fragment in and the pop-exit animation slides it
                // out when Back pops this entry, and the back stack entry is what onBackPressed
                // counts.
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                        .add(R.id.flContainer, lightningDealFragment)
                        .addToBackStack(lightningDealFragment.getClass().getName())
                        .commit();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When the back stack is not empty, the preview is rebuilt from the fragment before the default
        // Back handling runs.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Rebuilding before super pops the fragment means the summary shows edits made there
            // once the fragment closes.
            refreshPreview();
        }
        super.onBackPressed();
    }

    @Override
    protected void fillFromTopic(JsonObject topic) {
        // The base class fills its part first. The topic must carry max_sign_up, reveal_time,
        // from_time and to_time, since Gson's get returns null for a missing key and the chained
        // getAs call then throws NullPointerException.
        super.fillFromTopic(topic);

        // 数量为0表示不限，不带入编辑
        if (topic.get("max_sign_up").getAsInt() == 0) {
            topic.remove("max_sign_up");
        }
        lightningDealFragment.populate(topic);
        // Times are restored after the fragment is filled and before the preview, which reads only
        // the fragment.
        restoreTimes(topic.get("reveal_time").getAsString(), topic.get("from_time").getAsString(), topic.get("to_time").getAsString());
        refreshPreview();
    }

    /**
     * Views get the raw strings, and each calendar is reset before parsing, to now for a given time
     * and to null for an absent one, so no pick from an earlier load survives. A string that fails
     * to parse stops the rest, leaving that calendar and the later given ones at now while the
     * views still show their text.
     */
    private void restoreTimes(String appearTime, String startTime, String endTime) {
        appearTimeView.setText(appearTime);
        startTimeView.setText(startTime);
        endTimeView.setText(endTime);

        // After this runs a calendar is null only when its time is absent, so the empty-time check
        // in validateInput still fires for times that were never picked.
        try {
            appearTimeCalendar = TextUtils.isEmpty(appearTime) ? null : Calendar.getInstance();
            startTimeCalendar = TextUtils.isEmpty(startTime) ? null : Calendar.getInstance();
            endTimeCalendar = TextUtils.isEmpty(endTime) ? null : Calendar.getInstance();

            if (!TextUtils.isEmpty(appearTime)) {
                appearTimeCalendar.setTime(dateFormat.parse(appearTime));
            }

            if (!TextUtils.isEmpty(startTime)) {
                startTimeCalendar.setTime(dateFormat.parse(startTime));
            }

            if (!TextUtils.isEmpty(endTime)) {
                endTimeCalendar.setTime(dateFormat.parse(endTime));
            }
        } catch (ParseException e) {
            // A parse failure is only logged, and the method returns normally.
            e.printStackTrace();
        }
    }

    @Override
    protected boolean validateExtra(Map<String, String> params) {
        // Always accepts and only adds subdivision_type, which fillParams also sets to the same
        // value.
        params.put("subdivision_type", String.valueOf(3));
        return true;
    }

    private void refreshPreview() {
        // A fresh object each time, so keys the fragment no longer writes drop out of the preview.
        JsonObject tempTopic = new JsonObject();

        // The preview shows only what saveFullDraft writes, and the time fields take no part in
        // it.
        lightningDealFragment.saveFullDraft(tempTopic);

        renderPreview(tempTopic);
    }

    private void renderPreview(JsonObject topicDetail) {

        // An empty object means the fragment wrote nothing, so a placeholder prompt replaces the
        // summary.
        if (topicDetail.size() == 0) {
            topicInfoSpace.setVisibility(View.GONE);
            lightningDealInfoLayout.setVisibility(View.GONE);
            lightningDealInfoView.setText(R.string.topic_editor_activity_info_hint);
            lightningDealInfoView.setTextColor(ContextCompat.getColor(this, R.color.app_text_light));
            lightningDealInfoView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_next_dark_grey, 0);

        } else {
            topicInfoSpace.setVisibility(View.VISIBLE);
            lightningDealInfoLayout.setVisibility(View.VISIBLE);

            final boolean shouldShowError;

            // Without a fee the deal price is hidden and the original price moves to the start,
            // and with one the deal price shows and the original price moves to the end.
            if (topicDetail.has("fee")) {
                lightningDealPriceView.setVisibility(View.VISIBLE);
                originalPriceView.setGravity(Gravity.END);
                String feeStr = topicDetail.get("fee").getAsString();
                // A fee that is no plain decimal string, such as ".", counts as zero.
                // compareTo ignores scale, so "0.00" counts as zero and shows the free text.
                String formattedFee;
                if (ActivityInfoFragment.isPositiveFee(feeStr)) {
                    formattedFee = feeStr;
                } else {
                    formattedFee = getString(R.string.fee_free);
                }
                lightningDealPriceView.setText(getString(R.string.topic_editor_lightning_deal_info_preview_lightning_deal_fee, formattedFee));
            } else {
                lightningDealPriceView.setVisibility(View.GONE);
                originalPriceView.setGravity(Gravity.START);
            }

            if (topicDetail.has("original_price")) {
                originalPriceView.setVisibility(View.VISIBLE);
                String originalPriceStr = topicDetail.get("original_price").getAsString();
                String formattedPrice;
                if (ActivityInfoFragment.isPositiveFee(originalPriceStr)) {
                    formattedPrice = originalPriceStr;
                } else {
                    formattedPrice = getString(R.string.fee_free);
                }
                originalPriceView.setText(getString(R.string.topic_editor_special_offer_info_preview_original_price, formattedPrice));
            } else {
                originalPriceView.setVisibility(View.GONE);
            }

            if (topicDetail.has("max_sign_up")) {
                String quantity = topicDetail.get("max_sign_up").getAsString();
                productQuantityView.setText(getString(R.string.topic_editor_lightning_deal_info_preview_product_quantity, quantity));
                // Only an invalid quantity sets the flag here, and a missing quantity shows the
                // no-limit text and counts as valid.
                shouldShowError = lightningDealFragment.isInvalid("max_sign_up", quantity);
            } else {
                productQuantityView.setText(getString(R.string.topic_editor_lightning_deal_info_preview_product_quantity, getString(R.string.no_limit_text)));
                shouldShowError = false;
            }

            // The final value from above seeds this flag, and the later checks can only raise it
            // to true, never clear it.
            boolean shouldShowErrorHint = shouldShowError;

            if (topicDetail.has("sign_up_limit")) {
                String limitation = topicDetail.get("sign_up_limit").getAsString();
                limitationView.setText(getString(R.string.topic_editor_lightning_deal_info_preview_product_quantity_limitation_per_person, limitation));
                if (lightningDealFragment.isInvalid("sign_up_limit", limitation)) {
                    shouldShowErrorHint = true;
                }
            } else {
                // A missing per-person limit is shown as 1.
                limitationView.setText(getString(R.string.topic_editor_lightning_deal_info_preview_product_quantity_limitation_per_person, String.valueOf(1)));
            }

            if (topicDetail.has("require_fields")) {
                requiredInfoView.setVisibility(View.VISIBLE);

                int info;
                JsonArray requireFields = topicDetail.getAsJsonArray("require_fields");
                String requiredInfo = getString(R.string.topic_editor_activity_info_preview_required_info);
                // Codes 1 to 4 add the name, phone, identity card and address labels, and any
                // other code adds no label but still gets a separator. For [1, 2] the text is the
                // prefix, the name label, "、" and the phone label.
                int size = requireFields.size();
                for (int i = 0; i < size; i++) {
                    info = requireFields.get(i).getAsInt();
                    switch (info) {
                        case 1:
                            requiredInfo += getString(R.string.topic_editor_activity_required_info_name);
                            break;
                        case 2:
                            requiredInfo += getString(R.string.topic_editor_activity_required_info_tel);
                            break;
                        case 3:
                            requiredInfo += getString(R.string.topic_editor_activity_required_info_identity_card);
                            break;
                        case 4:
                            requiredInfo += getString(R.string.topic_editor_activity_required_info_address);
                            break;
                    }
                    if (i < size - 1) {
                        requiredInfo += "、";
                    }
                }
                requiredInfoView.setText(requiredInfo);
            } else {
                requiredInfoView.setVisibility(View.GONE);
            }

            if (topicDetail.has("cash_back_rule")) {
                refundInstructionLayout.setVisibility(View.VISIBLE);
                refundInstructionView.setText(topicDetail.get("cash_back_rule").getAsString());
            } else {
                // A missing cash_back_rule alone marks the info incomplete, even when every other
                // check passes.
                refundInstructionLayout.setVisibility(View.GONE);
                shouldShowErrorHint = true;
            }

            // For example, a valid quantity, no per-person limit and a present cash_back_rule
            // reach the modify text, with the limit shown as 1.
            if (shouldShowErrorHint) {
                lightningDealInfoView.setText(R.string.topic_editor_activity_info_incomplete_hint);
                lightningDealInfoView.setTextColor(ContextCompat.getColor(this, R.color.topic_editor_input_error));
                lightningDealInfoView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_topic_editor_error_hint, 0, R.drawable.ic_next_dark_grey, 0);
            } else {
                lightningDealInfoView.setText(R.string.topic_editor_activity_info_modify);
                lightningDealInfoView.setTextColor(ContextCompat.getColor(this, R.color.app_text_light));
                lightningDealInfoView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_next_dark_grey, 0);
            }
        }
    }

    @Override
    protected void fillParams(Map<String, String> params) {
        super.fillParams(params);

        // Times are sent as the view text, an empty string for a field never set.
        params.put("reveal_time", appearTimeView.getText().toString());

        params.put("from_time", startTimeView.getText().toString());
        params.put("to_time", endTimeView.getText().toString());

        // The fragment adds its fields after the times, so a key of the same name from it replaces
        // them, and subdivision_type is put last so it overrides any fragment value.
        lightningDealFragment.toFormMap(params);

        params.put("subdivision_type", String.valueOf(3));

    }

    @Override
    protected boolean validateInput() {
        if (super.validateInput()) {
            // These checks run only after the base validation passes, and each failure shows one
            // snackbar and falls through to false. before is strict, so a start equal to the
            // reveal time passes, as does an end equal to either of them.
            if (appearTimeCalendar == null || startTimeCalendar == null || endTimeCalendar == null) {
                Snackbar.make(rootLayout, R.string.topic_editor_special_offer_time_empty_hint, Snackbar.LENGTH_SHORT).show();
            } else if (startTimeCalendar.before(appearTimeCalendar)) {
                Snackbar.make(rootLayout, R.string.topic_editor_special_offer_start_time_error, Snackbar.LENGTH_SHORT).show();
            } else if (endTimeCalendar.before(appearTimeCalendar) || endTimeCalendar.before(startTimeCalendar)) {
                Snackbar.make(rootLayout, R.string.topic_editor_special_offer_end_time_error, Snackbar.LENGTH_SHORT).show();
            } else {
                // With the times in order, the result is the fragment's own validation.
                return lightningDealFragment.validate(rootLayout);
            }
        }
        return false;
    }
}

/*
 * Lets the user compose a group buying topic: it adds appear, start and end time pickers to the
 * base editor, plus a summary of details entered in GroupBuyingEditorFragment. Each time lives
 * twice, as the text of a view and as a Calendar. The text is what drafts save and fillParams
 * submits. The calendars seed the pickers and feed validateInput. Times and fragment data come
 * back through the draft load listener or fillFromTopic, and both end in refreshPreview.
 * refreshPreview also runs when Back closes the fragment, and it rebuilds the summary rows and
 * marks them incomplete where needed.
 */
package com.velnotix.neighborhood.ui.activity;

import android.graphics.Paint;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.velnotix.neighborhood.ui.fragment.GroupBuyingEditorFragment;
import com.velnotix.neighborhood.ui.view.DateTimePickerDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import unnamed.DraftManager;

@EActivity(R.layout.activity_topic_activity_editor)
public class GroupBuyingEditorBase extends BaseEditorActivity {

    /**
     * The text of these two views and of appearTimeView is the value drafts store and fillParams
     * sends, empty when no time is set.
     */
    private TextView startTimeView;
    private TextView endTimeView;

    private Space topicInfoSpace;
    private TextView groupBuyingInfoView;
    private LinearLayout groupBuyingInfoLayout;
    private TextView minBuyerView;
    private LinearLayout productLayout;
    private TextView requiredInfoView;
    private LinearLayout refundInstructionLayout;
    private TextView refundInstructionView;

    /**
     * Created once in bindListeners and reused for every opening of the details screen, for draft
     * restore, for the preview and for export.
     */
    private GroupBuyingEditorFragment editorFragment;

    private TextView appearTimeView;

    private DateTimePickerDialog dateTimePicker;

    /**
     * Each calendar stays null until its picker is first opened or setTimes gives it a time. validateInput
     * refuses to submit while any of the three is null.
     */
    private Calendar appearCalendar;
    private Calendar startCalendar;
    private Calendar endCalendar;

    /**
     * Shared by the picker callbacks and setTimes, so text written after a pick parses back in
     * setTimes. The pattern has minute precision, so seconds of a picked time are not shown.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",
            Locale.US);

    @Override
    protected void bindListeners() {
        super.bindListeners();

        draftManager.setDraftType(5);
        // Times go through setTimes before the fragment restores its own fields. refreshPreview
        // runs last so the summary matches the restored data.
        draftManager.setOnLoadListener(new DraftManager.LoadListener() {
            @Override
            public void onLoad(JsonObject data) {
                // If a guard fails, the time is passed on as null. setTimes then leaves that
                // calendar null and the view blank.
                String appearTime =
                        data.has("reveal_time") ? data.get("reveal_time").getAsString() : null;
                String startTime =
                        data.has("from_time") ? data.get("from_time").getAsString() : null;
                String endTime = data.has("to_time") ? data.get("to_time").getAsString() : null;
                setTimes(appearTime, startTime, endTime);
                editorFragment.restoreDraft(data);
                refreshPreview();
            }
        });
        draftManager.setOnSaveListener(new DraftManager.SaveListener() {
            @Override
            public void onSave(JsonObject data) {
                // Only non-empty texts are written, so an unset time is absent from the draft and
                // comes back as null on load.
                String appearTime = appearTimeView.getText().toString();
                if (!appearTime.isEmpty()) {
                    data.addProperty("reveal_time", appearTime);
                }
                String startTime = startTimeView.getText().toString();
                if (!startTime.isEmpty()) {
                    data.addProperty("from_time", startTime);
                }
                String endTime = endTimeView.getText().toString();
                if (!endTime.isEmpty()) {
                    data.addProperty("to_time", endTime);
                }
                editorFragment.saveDraft(data);
            }
        });

        // The draft listeners above read this field when they run, not when they are created.
        editorFragment = new GroupBuyingEditorFragment();
        titleEdit.setHint(R.string.topic_editor_common_title_hint);
        introEditor.setHint(R.string.topic_editor_group_buying_introduction_hint);

        dateTimePicker = new DateTimePickerDialog(this);

        // The stub must be inflated before the lookups below, because they find views that
        // view_group_buying_editor supplies.
        contentStub.setLayoutResource(R.layout.view_group_buying_editor);
        contentStub.inflate();

        appearTimeView = (TextView) findViewById(R.id.tvAppearTime);

        startTimeView = (TextView) findViewById(R.id.tvStartTime);
        endTimeView = (TextView) findViewById(R.id.tvEndTime);

        topicInfoSpace = (Space) findViewById(R.id.spaceTopicInfo);
        groupBuyingInfoView = (TextView) findViewById(R.id.tvGroupBuyingInfo);
        groupBuyingInfoLayout = (LinearLayout) findViewById(R.id.llGroupBuyingInfo);
        minBuyerView = (TextView) findViewById(R.id.tvMinBuyer);
        productLayout = (LinearLayout) findViewById(R.id.llProduct);
        requiredInfoView = (TextView) findViewById(R.id.tvRequiredInfo);
        refundInstructionLayout = (LinearLayout) findViewById(R.id.llRefundInstruction);
        refundInstructionView = (TextView) findViewById(R.id.tvRefundInstruction);

        findViewById(R.id.rlAppearTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first open starts the picker at the current time; later opens start from the
                // last picked value.
                if (appearCalendar == null) {
                    appearCalendar = Calendar.getInstance();
                }
                dateTimePicker.show(appearCalendar, new DateTimePickerDialog.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(Calendar calendar) {
                        // The picked calendar replaces the field and its formatted text goes to
                        // the view, so the calendar and the text stay in step.
                        appearCalendar = calendar;
                        appearTimeView.setText(dateFormat.format(calendar.getTime()));
                    }
                });
            }
        });
        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no start exists yet, it begins as a clone of the appear time, so picking a
                // start never changes appearCalendar; without an appear time it begins at now.
                if (startCalendar == null) {
                    if (appearCalendar != null) {
                        startCalendar = (Calendar) appearCalendar.clone();
                    } else {
                        startCalendar = Calendar.getInstance();
                    }
                }
                dateTimePicker.show(startCalendar, new DateTimePickerDialog.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(Calendar calendar) {
                        startCalendar = calendar;
                        startTimeView.setText(dateFormat.format(calendar.getTime()));
                    }
                });
            }
        });
        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no end exists yet, it defaults to one hour after the start, so a start of
                // 10:00 opens the picker at 11:00. Without a start it copies the appear time, and
                // otherwise uses now.
                if (endCalendar == null) {
                    if (startCalendar != null) {
                        endCalendar = (Calendar) startCalendar.clone();
                        endCalendar.add(Calendar.HOUR_OF_DAY, 1);
                    } else if (appearCalendar != null) {
                        endCalendar = (Calendar) appearCalendar.clone();
                    } else {
                        endCalendar = Calendar.getInstance();
                    }
                }
                dateTimePicker.show(endCalendar, new DateTimePickerDialog.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(Calendar calendar) {
                        endCalendar = calendar;
                        endTimeView.setText(dateFormat.format(calendar.getTime()));
                    }
                });
            }
        });

        findViewById(R.id.flGroupBuyingInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment slides in over flContainer and is put on the back stack, so Back
                // removes it and onBackPressed refreshes the summary first.
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                        .add(R.id.flContainer, editorFragment)
                        .addToBackStack(editorFragment.getClass().getName())
                        .commit();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A back stack entry means the details fragment is open. The preview is rebuilt before
        // super pops it, from what the fragment holds at that moment.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            refreshPreview();
        }
        super.onBackPressed();
    }

    @Override
    protected void fillFromTopic(JsonObject data) {
        // The three time keys are read with a direct get, so this path expects them to be present.
        // Restore and preview then follow the same order as the draft load listener.
        super.fillFromTopic(data);

        setTimes(data.get("reveal_time").getAsString(), data.get("from_time").getAsString(),
                data.get("to_time").getAsString());
        editorFragment.restoreDraft(data);
        refreshPreview();
    }

    /**
     * Views get the raw strings. Each calendar is reset to now and then set from its string if
     * that is non-empty, so null or empty leaves it null. A parse failure stops the
     * remaining parses, leaving later calendars at now while their views still show the text.
     */
    private void setTimes(String appearTime, String startTime, String endTime) {
        appearTimeView.setText(appearTime);
        startTimeView.setText(startTime);
        endTimeView.setText(endTime);
        try {
            appearCalendar = TextUtils.isEmpty(appearTime) ? null : Calendar.getInstance();
            startCalendar = TextUtils.isEmpty(startTime) ? null : Calendar.getInstance();
            endCalendar = TextUtils.isEmpty(endTime) ? null : Calendar.getInstance();
            if (!TextUtils.isEmpty(appearTime)) {
                appearCalendar.setTime(dateFormat.parse(appearTime));
            }
            if (!TextUtils.isEmpty(startTime)) {
                startCalendar.setTime(dateFormat.parse(startTime));
            }
            if (!TextUtils.isEmpty(endTime)) {
                endCalendar.setTime(dateFormat.parse(endTime));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean validateExtra(Map<String, String> params) {
        // Always accepts; its only effect is adding the subdivision_type entry.
        params.put("subdivision_type", String.valueOf(4));
        return true;
    }

    // Rebuilds the group buying summary from the fragment's current data and flags it when incomplete
    private void refreshPreview() {
        // The fragment writes its current fields into a fresh object. If it adds no entries, the
        // empty branch below shows the plain hint.
        JsonObject data = new JsonObject();
        editorFragment.saveDraft(data);
        // complete is cleared by a missing member count, goods list or cash back rule, or by any
        // field the fragment reports invalid. require_fields is optional and never clears it.
        boolean complete = true;
        // With nothing entered, the summary sections are hidden and the hint is shown in the
        // normal colour, without the error icon.
        if (data.entrySet().isEmpty()) {
            topicInfoSpace.setVisibility(View.GONE);
            groupBuyingInfoLayout.setVisibility(View.GONE);
            groupBuyingInfoView.setText(R.string.topic_editor_activity_info_hint);
            groupBuyingInfoView.setTextColor(
                    ContextCompat.getColor(this, R.color.app_text_light));
            groupBuyingInfoView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.ic_next_dark_grey, 0);
        } else {
            topicInfoSpace.setVisibility(View.VISIBLE);
            groupBuyingInfoLayout.setVisibility(View.VISIBLE);
            if (data.has("member_count_requirement")) {
                minBuyerView.setVisibility(View.VISIBLE);
                minBuyerView.setText(getString(
                        R.string.topic_editor_group_buying_info_preview_min_buyer,
                        data.get("member_count_requirement").getAsInt()));
                complete = complete && !editorFragment
                        .isFieldInvalid("member_count_requirement",
                                data.get("member_count_requirement").getAsString());
            } else {
                minBuyerView.setVisibility(View.GONE);
                complete = false;
            }
            if (data.has("goods")) {
                // Old rows are removed first so that repeated refreshes don't pile up duplicate
                // product rows.
                productLayout.removeAllViews();
                productLayout.setVisibility(View.VISIBLE);
                JsonArray products = data.get("goods").getAsJsonArray();
                for (int i = 0, n = products.size(); i < n; i++) {
                    JsonObject product = products.get(i).getAsJsonObject();
                    // addProductRow sits left of && so it runs for every product even after
                    // complete is false. With complete first, short-circuiting would skip the rows
                    // of later products.
                    complete = addProductRow(product) && complete;
                }
            } else {
                productLayout.setVisibility(View.GONE);
                complete = false;
            }
            if (data.has("require_fields")) {
                requiredInfoView.setVisibility(View.VISIBLE);
                JsonArray requireFields = data.getAsJsonArray("require_fields");
                String infoText = getString(
                        R.string.topic_editor_activity_info_preview_required_info);
                // Each code appends its label, with the separator after every entry but the last.
                // Codes 1 and 2 give the prefix, the name label, the separator and the tel label.
                // An unknown code appends nothing but still gets its separator.
                for (int i = 0, n = requireFields.size(); i < n; i++) {
                    switch (requireFields.get(i).getAsInt()) {
                        case 1:
                            infoText += getString(R.string.topic_editor_activity_required_info_name);
                            break;
                        case 2:
                            infoText += getString(R.string.topic_editor_activity_required_info_tel);
                            break;
                        case 3:
                            infoText += getString(
                                    R.string.topic_editor_activity_required_info_identity_card);
                            break;
                        case 4:
                            infoText += getString(
                                    R.string.topic_editor_activity_required_info_address);
                            break;
                    }
                    if (i < n - 1) {
                        infoText += "、";
                    }
                }
                requiredInfoView.setText(infoText);
            } else {
                requiredInfoView.setVisibility(View.GONE);
            }
            if (data.has("cash_back_rule")) {
                refundInstructionLayout.setVisibility(View.VISIBLE);
                refundInstructionView.setText(data.get("cash_back_rule").getAsString());
            } else {
                refundInstructionLayout.setVisibility(View.GONE);
                complete = false;
            }
            // The summary is shown in normal style only when every required part is present and
            // valid; otherwise it gets the error colour and a leading error icon.
            if (complete) {
                groupBuyingInfoView.setText(R.string.topic_editor_activity_info_modify);
                groupBuyingInfoView.setTextColor(
                        ContextCompat.getColor(this, R.color.app_text_light));
                groupBuyingInfoView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_next_dark_grey, 0);
            } else {
                groupBuyingInfoView.setText(R.string.topic_editor_activity_info_incomplete_hint);
                groupBuyingInfoView.setTextColor(
                        ContextCompat.getColor(this, R.color.topic_editor_input_error));
                groupBuyingInfoView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_topic_editor_error_hint, 0,
                        R.drawable.ic_next_dark_grey, 0);
            }
        }
    }

    // Adds a preview row for the product; returns false when the product is incomplete or invalid
    private boolean addProductRow(JsonObject product) {
        // A preview row is inflated only when spec, price and original_price are all present.
        // Quantity is optional, and the no limit text stands in when it is absent.
        if (product.has("spec")) {
            String spec = product.get("spec").getAsString();
            if (product.has("price")) {
                String price = product.get("price").getAsString();
                if (product.has("original_price")) {
                    String originalPrice = product.get("original_price").getAsString();
                    String quantity = null;
                    if (product.has("quantity")) {
                        quantity = product.get("quantity").getAsString();
                    }
                    View view = LayoutInflater.from(this).inflate(
                            R.layout.item_group_buying_editor_product_preview, productLayout, false);
                    ((TextView) view.findViewById(R.id.tvProduct)).setText(spec);
                    ((TextView) view.findViewById(R.id.tvPrice)).setText(price);
                    TextView originalPriceView = (TextView) view.findViewById(R.id.tvOriginalPrice);
                    originalPriceView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    originalPriceView.setText(originalPrice);
                    TextView productQuantityView =
                            (TextView) view.findViewById(R.id.tvProductQuantity);
                    productQuantityView.setText(
                            quantity == null ? getString(R.string.no_limit_text)
                                    : getString(
                                            R.string.topic_editor_group_buying_info_preview_product_quantity,
                                            quantity));
                    productLayout.addView(view);
                    // The product counts as complete only if the fragment reports none of the four
                    // fields invalid; quantity may be null here. Evaluation stops at the first
                    // invalid field.
                    return !editorFragment.isFieldInvalid("spec", spec)
                            && !editorFragment.isFieldInvalid("price", price)
                            && !editorFragment.isFieldInvalid("original_price", originalPrice)
                            && !editorFragment.isFieldInvalid("quantity", quantity);
                } else {
                    addIncompleteProductRow();
                }
            } else {
                addIncompleteProductRow();
            }
        } else {
            addIncompleteProductRow();
        }
        // Reached only through the three missing-field branches, and each of them has already
        // added a placeholder row.
        return false;
    }

    /**
     * Builds the placeholder row in code, with a top margin equal to the preview's vertical
     * spacing so it lines up with the inflated rows.
     */
    private void addIncompleteProductRow() {
        TextView view = new TextView(this);
        view.setTextColor(ContextCompat.getColor(this, R.color.app_text_light));
        view.setText(R.string.topic_editor_group_buying_info_preview_incomplete_product);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = getResources().getDimensionPixelSize(
                R.dimen.topic_editor_activity_info_preview_area_vertical_interval);
        productLayout.addView(view, lp);
    }

    @Override
    protected void fillParams(Map<String, String> params) {
        super.fillParams(params);
        params.put("subdivision_type", String.valueOf(5));
        // Times are sent as the views' display text in dateFormat's pattern, and as an empty
        // string when unset.
        params.put("reveal_time", appearTimeView.getText().toString());
        params.put("from_time", startTimeView.getText().toString());
        params.put("to_time", endTimeView.getText().toString());
        // The fragment adds its own group buying fields to the same params map.
        editorFragment.exportDraft(params);
    }

    @Override
    protected boolean validateInput() {
        if (super.validateInput()) {
            // Every calendar must be set; otherwise the empty-time hint is shown. The comparisons
            // use the strict before, so equal times pass: an appear time of 10:00 and a start of
            // 09:30 gives the start error, and a start of 10:00 with an end of 10:00 passes. Only
            // when the times pass does the fragment's validate decide the result.
            if (appearCalendar != null && startCalendar != null && endCalendar != null) {
                if (startCalendar.before(appearCalendar)) {
                    Snackbar.make(rootLayout,
                            R.string.topic_editor_special_offer_start_time_error,
                            Snackbar.LENGTH_SHORT).show();
                } else if (endCalendar.before(appearCalendar) || endCalendar.before(startCalendar)) {
                    Snackbar.make(rootLayout,
                            R.string.topic_editor_special_offer_end_time_error,
                            Snackbar.LENGTH_SHORT).show();
                } else {
                    return editorFragment.validate(rootLayout);
                }
            } else {
                Snackbar.make(rootLayout,
                        R.string.topic_editor_special_offer_time_empty_hint,
                        Snackbar.LENGTH_SHORT).show();
            }
        }
        return false;
    }
}

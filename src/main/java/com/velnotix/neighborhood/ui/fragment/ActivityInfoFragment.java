/*
 * Edits the activity part of a topic draft: two participant-count limits, a fee, a refund
 * instruction that is shown only while the fee is positive, and a list of required participant
 * fields. A draft JsonObject can arrive before the view exists. In that case bindDraft keeps it in
 * pendingDraft, and onCreateView applies it once the inputs are found. writeDraft,
 * writeDraftIncludingZero, collectParams and validateForm all read through collectFormValues,
 * which takes the live inputs when the view exists and the pending draft otherwise. The rules for
 * counts and refund text sit in isValueInvalid and isPositiveFee, and the focus, text and form
 * checks all use them.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.ParticipationRequiredInfoEditor;

import java.math.BigDecimal;
import java.util.Map;

import android.support.v4.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class ActivityInfoFragment extends Fragment {

    /**
     * Cached root view. While it is null, form values are read from pendingDraft instead of the
     * inputs.
     */
    private View rootView;
    private TextView maxParticipantLabel;
    private EditText maxParticipantInput;
    private TextView maxParticipantFellowLabel;
    private EditText maxParticipantFellowInput;
    private EditText feeInput;
    private EditText refundInstructionInput;
    private ParticipationRequiredInfoEditor requiredInfoEditor;
    /**
     * Draft handed to bindDraft before the view existed. It is applied at the end of onCreateView
     * and read by collectFormValues while rootView is null.
     */
    private JsonObject pendingDraft;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view keeps the typed text and prevents a second set of listeners
        // from being attached to the same inputs.
        if (rootView != null) return rootView;
        rootView = inflater.inflate(R.layout.fragment_detail_activity_editor, container, false);
        maxParticipantLabel = (TextView) rootView.findViewById(R.id.tvMaxParticipantLabel);
        maxParticipantInput = (EditText) rootView.findViewById(R.id.etMaxParticipant);
        maxParticipantFellowLabel = (TextView) rootView.findViewById(R.id.tvMaxParticipantFellowLabel);
        maxParticipantFellowInput = (EditText) rootView.findViewById(R.id.etMaxParticipantFellow);
        feeInput = (EditText) rootView.findViewById(R.id.etFee);
        refundInstructionInput = (EditText) rootView.findViewById(R.id.etRefundInstruction);
        requiredInfoEditor = (ParticipationRequiredInfoEditor) rootView.findViewById(R.id.participationRequiredInfoEditor);
        // One listener serves all three inputs. Gaining focus moves the cursor to the end. Losing
        // focus validates only the two count fields, because the fee has no case in the switch.
        View.OnFocusChangeListener changeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, boolean hasFocus) {
                if (hasFocus && view instanceof EditText) {
                    // Posted to the view's queue so the selection is set after the current focus
                    // handling has returned.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            ((EditText) view).setSelection(((EditText) view).length());
                        }
                    });
                }
                // Leaving a count field with a bad value, such as "0" or "-3", turns the label to
                // the error colour and shows the hint. An empty or positive value such as "20"
                // restores the normal colour.
                if (!hasFocus) {
                    switch (view.getId()) {
                        case R.id.etMaxParticipant:
                            if (isValueInvalid("max_sign_up", ((EditText) view).getText())) {
                                setLabelError(maxParticipantLabel, true);
                                ((EditText) view).setError(getString(R.string.topic_editor_activity_max_participant_zero_hint), null);
                            } else
                                setLabelError(maxParticipantLabel, false);
                            break;
                        case R.id.etMaxParticipantFellow:
                            if (isValueInvalid("sign_up_limit", ((EditText) view).getText())) {
                                setLabelError(maxParticipantFellowLabel, true);
                                ((EditText) view).setError(getString(R.string.topic_editor_activity_max_participant_fellow_zero_hint), null);
                            } else
                                setLabelError(maxParticipantFellowLabel, false);
                            break;
                    }
                }

            }
        };
        maxParticipantInput.setOnFocusChangeListener(changeListener);
        maxParticipantFellowInput.setOnFocusChangeListener(changeListener);
        feeInput.setOnFocusChangeListener(changeListener);
        // Count watchers only clear the error colour as soon as the text becomes acceptable. They
        // never set it, so new errors appear only when focus leaves the field.
        maxParticipantInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!isValueInvalid("max_sign_up", editable))
                    setLabelError(maxParticipantLabel, false);
            }
        });
        maxParticipantFellowInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!isValueInvalid("sign_up_limit", editable))
                    setLabelError(maxParticipantFellowLabel, false);
            }
        });
        feeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The refund instruction is only relevant for paid activities
                String value = feeInput.getText().toString().trim();
                // For example, "5" shows the refund field, while "0.00", "" or "." hide it.
                if (isPositiveFee(value))
                    refundInstructionInput.setVisibility(View.VISIBLE);
                else
                    refundInstructionInput.setVisibility(View.GONE);
            }
        });
        // Applies a draft that was bound before this view was inflated.
        if (pendingDraft != null) bindDraft(pendingDraft);
        return rootView;
    }

    /**
     * Resolves both colours through getContext() on each call, so it must run while the fragment
     * is attached.
     */
    private void setLabelError(TextView label, boolean hasError) {
        int errorColor = ContextCompat.getColor(getContext(), R.color.topic_editor_input_error),
                normalColor = ContextCompat.getColor(getContext(), R.color.app_text_light);
        label.setTextColor(hasError ? errorColor : normalColor);
    }

    /**
     * Before the view exists, only the latest draft is kept, replacing any earlier pending one.
     * Afterwards, only keys present in the draft are applied, so absent keys leave the current
     * input text as it is.
     */
    public void bindDraft(JsonObject draft) {
        if (rootView == null) pendingDraft = draft;
        else {
            if (draft.has("max_sign_up")) {
                int value = draft.get("max_sign_up").getAsInt();
                // Zero or negative counts are not shown, which leaves the field empty for the "no
                // limit" case.
                if (value > 0)
                    maxParticipantInput.setText(String.valueOf(value));
            }
            if (draft.has("sign_up_limit")) {
                int value = draft.get("sign_up_limit").getAsInt();
                if (value > 0)
                    maxParticipantFellowInput.setText(String.valueOf(value));
            }
            if (draft.has("fee")) {
                String value = draft.get("fee").getAsString();
                // An empty fee counts as zero, so "0" leaves the field untouched while "12.5" is
                // written into it.
                if ((TextUtils.isEmpty(value) ? BigDecimal.ZERO : new BigDecimal(value)).doubleValue() > 0)
                    feeInput.setText(value);
            }
            if (draft.has("cash_back_rule"))
                refundInstructionInput.setText(draft.get("cash_back_rule").getAsString());
            if (draft.has("require_fields"))
                requiredInfoEditor.setRequiredInfo(draft.getAsJsonArray("require_fields"));
        }
    }

    /**
     * Adds only positive participant counts, so an entered "0" is left out of the draft.
     */
    public void writeDraft(JsonObject draft) {
        DraftValues values = new DraftValues();
        collectFormValues(values);
        writeValues(draft, values, false);
    }
    /**
     * Same as writeDraft, except a count of "0" is stored as 0 instead of being dropped.
     */
    public void writeDraftIncludingZero(JsonObject draft) {
        DraftValues values = new DraftValues();
        collectFormValues(values);
        writeValues(draft, values, true);
    }

    // includeZero also stores participant counts that are zero or negative
    private void writeValues(JsonObject draft, DraftValues values, boolean includeZero) {
        // A count that does not parse as an int ends the method at that point, so the keys after
        // it are not added for that call.
        try {
            if (!values.maxSignUp.isEmpty()) {
                int maxSignUp = Integer.parseInt(values.maxSignUp);
                if (maxSignUp > 0 || includeZero)
                    draft.addProperty("max_sign_up", maxSignUp);
            }
            if (!values.signUpLimit.isEmpty()) {
                int signUpLimit = Integer.parseInt(values.signUpLimit);
                if (signUpLimit > 0 || includeZero)
                    draft.addProperty("sign_up_limit", signUpLimit);
            }
            if (isPositiveFee(values.fee))
                draft.addProperty("fee", values.fee);
            if (values.requiredFields != null && values.requiredFields.size() > 0)
                draft.add("require_fields", values.requiredFields);
            if (!values.cashBackRule.isEmpty())
                draft.addProperty("cash_back_rule", values.cashBackRule);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills request parameters as strings. Counts are copied as typed, without the positivity
     * check, and the refund rule is sent only with a positive fee, even when it is empty.
     */
    public void collectParams(Map<String, String> params) {
        DraftValues values = new DraftValues();
        collectFormValues(values);
        if (!values.maxSignUp.isEmpty())
            params.put("max_sign_up", values.maxSignUp);
        if (!values.signUpLimit.isEmpty())
            params.put("sign_up_limit", values.signUpLimit);
        if (isPositiveFee(values.fee)) {
            params.put("fee", values.fee);
            params.put("cash_back_rule", values.cashBackRule);
        }
        if (values.requiredFields != null) {
            // Joins the required fields with commas: ["name","phone"] becomes "name,phone". An
            // empty array adds no key.
            int size = values.requiredFields.size();
            String requires = "";
            for (int i = 0; i < size; ++i) {
                if (!TextUtils.isEmpty(requires))
                    requires += ",";
                requires += values.requiredFields.get(i).getAsString();
            }
            if (!TextUtils.isEmpty(requires))
                params.put("require_fields", requires);
        }
    }

    /**
     * With no view and no pending draft, values keep their empty-string defaults and a null
     * requiredFields. Numeric draft entries come back through getAsString, so 20 becomes "20".
     */
    private void collectFormValues(DraftValues values) {
        if (rootView == null) {
            if (pendingDraft != null) {
                if (pendingDraft.has("max_sign_up"))
                    values.maxSignUp = pendingDraft.get("max_sign_up").getAsString();
                if (pendingDraft.has("sign_up_limit"))
                    values.signUpLimit = pendingDraft.get("sign_up_limit").getAsString();
                if (pendingDraft.has("fee"))
                    values.fee = pendingDraft.get("fee").getAsString();
                if (pendingDraft.has("cash_back_rule"))
                    values.cashBackRule = pendingDraft.get("cash_back_rule").getAsString();
                if (pendingDraft.has("require_fields"))
                    values.requiredFields = pendingDraft.get("require_fields").getAsJsonArray();
            }
            return;
        }
        values.maxSignUp = maxParticipantInput.getText().toString();
        values.signUpLimit = maxParticipantFellowInput.getText().toString();
        values.fee = feeInput.getText().toString();
        values.cashBackRule = refundInstructionInput.getText().toString();
        values.requiredFields = requiredInfoEditor.getRequiredInfoDraft();
    }

    /**
     * Checks the counts first and the refund rule second. It shows a snackbar for the first rule
     * that fails, on the given view, and returns true only when neither fails.
     */
    public boolean validateForm(View view) {
        boolean valid = false;
        DraftValues values = new DraftValues();
        collectFormValues(values);
        if (isValueInvalid("max_sign_up", values.maxSignUp) || isValueInvalid("sign_up_limit", values.signUpLimit))
            Snackbar.make(view, R.string.topic_editor_detail_activity_info_incomplete_hint, Snackbar.LENGTH_SHORT).show();
        else if (isPositiveFee(values.fee) && isValueInvalid("cash_back_rule", values.cashBackRule))
            Snackbar.make(view, R.string.topic_editor_activity_refund_introduction_empty_hint, Snackbar.LENGTH_SHORT).show();
        else
            valid = true;
        return valid;
    }

    // An empty fee or a partial number such as "." counts as no fee.
    public static boolean isPositiveFee(String fee) {
        try {
            // compareTo ignores scale, so "0.00" is not positive while "0.01" is.
            return !fee.isEmpty() && new BigDecimal(fee).compareTo(BigDecimal.ZERO) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // Participant counts may be left empty, but a given one must be a positive number
    public boolean isValueInvalid(String key, CharSequence value) {
        // Text that is not an int, including values beyond int range such as "3000000000", is
        // invalid. Unknown keys are never invalid.
        switch (key) {
            case "max_sign_up":
            case "sign_up_limit":
                try {
                    return !TextUtils.isEmpty(value) && Integer.parseInt(value.toString()) <= 0;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return true;
                }
            // The refund rule only has to be non-empty; whitespace alone passes.
            case "cash_back_rule":
                return TextUtils.isEmpty(value);
        }
        return false;
    }

    /**
     * The empty-string defaults let callers use isEmpty() without null checks. Only requiredFields
     * may stay null.
     */
    private class DraftValues {
        String maxSignUp = "";
        String signUpLimit = "";
        String fee = "";
        String cashBackRule = "";
        JsonArray requiredFields;
    }
}

/*
 * Form for the lightning-deal part of a topic editor: fee, original price, product quantity,
 * per-user limit, refund text and required participant info. Data goes in through populate, which
 * fills the widgets or holds the JSON until the view exists. It comes out through
 * saveDraft/saveFullDraft as JSON, toFormMap as string pairs, and validate. Each of these reads
 * the form through readInputs, using the widgets once the view exists and the held JSON before
 * that. isInvalid holds the per-field rules, shared by the on-blur checks, the text watchers and
 * validate.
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

import java.util.Map;

import android.support.v4.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class LightningDealEditorFragment extends Fragment {

    /**
     * Kept across onCreateView calls, so the same view and field references are reused and the
     * setup below runs only on first inflation.
     */
    private View rootView;

    private EditText feeInput;
    private EditText originalPriceInput;
    private EditText productQuantityInput;
    private EditText limitationInput;
    private EditText refundInput;
    private ParticipationRequiredInfoEditor requiredInfoEditor;

    private TextView productQuantityLabel;
    private TextView limitationLabel;

    /**
     * Data handed to populate before the view existed; readInputs reads from it while rootView is
     * null, and onCreateView applies it once inflated.
     */
    private JsonObject pendingDraft;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_lightning_deal_editor, container, false);
            feeInput = (EditText) rootView.findViewById(R.id.etLightningDealPrice);
            originalPriceInput = (EditText) rootView.findViewById(R.id.etOriginalPrice);

            productQuantityLabel = (TextView) rootView.findViewById(R.id.tvProductQuantityLabel);
            productQuantityInput = (EditText) rootView.findViewById(R.id.etProductQuantity);

            limitationLabel = (TextView) rootView.findViewById(R.id.tvLimitationLabel);
            limitationInput = (EditText) rootView.findViewById(R.id.etLimitation);
            refundInput = (EditText) rootView.findViewById(R.id.etRefundInstruction);
            requiredInfoEditor = (ParticipationRequiredInfoEditor) rootView.findViewById(R.id.participationRequiredInfoEditor);
            // Starts at the default limit of 1, the same value Draft and populate use when no
            // limit is given.
            limitationInput.setText(String.valueOf(1));

            // One listener serves both numeric fields: on gaining focus it moves the cursor to the
            // end, and on losing focus it checks the field and marks its label and input with an
            // error.
            View.OnFocusChangeListener formValidator = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View view, boolean hasFocus) {
                    if (hasFocus && view instanceof EditText) {
                        // Posting defers the selection change until the current focus handling has
                        // finished, rather than applying it inside the focus callback.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                ((EditText) view).setSelection(((EditText) view).length());
                            }
                        });
                    }
                    if (!hasFocus) {
                        switch (view.getId()) {
                            // An empty quantity is accepted, so only "0" raises this error.
                            case R.id.etProductQuantity:
                                if (isInvalid("max_sign_up", ((EditText) view).getText().toString())) {
                                    setLabelError(productQuantityLabel, true);
                                    productQuantityInput.setError(getString(R.string.topic_editor_lightning_deal_product_quantity_zero_hint), null);
                                }
                                break;
                            // Both an empty limit and "0" raise this error.
                            case R.id.etLimitation:
                                if (isInvalid("sign_up_limit", ((EditText) view).getText().toString())) {
                                    setLabelError(limitationLabel, true);
                                    limitationInput.setError(getString(R.string.topic_editor_lightning_deal_product_quantity_limitation_empty_hint), null);
                                }
                        }
                    }
                }
            };

            productQuantityInput.setOnFocusChangeListener(formValidator);
            limitationInput.setOnFocusChangeListener(formValidator);

            // The watchers only clear the label colour once the text becomes valid; the red label
            // is set only by the on-blur check.
            productQuantityInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    if (!isInvalid("max_sign_up", s.toString())) {
                        setLabelError(productQuantityLabel, false);
                    }
                }
            });

            limitationInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    if (!isInvalid("sign_up_limit", s.toString())) {
                        setLabelError(limitationLabel, false);
                    }
                }
            });

            // Applies data that populate stored while there was no view.
            if (pendingDraft != null) {
                populate(pendingDraft);
            }
        }
        return rootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Collects every field, including a zero limit. If nothing was filled in (limit left at
        // its default 1, no required info), both labels are reset to the normal colour.
        JsonObject draft = new JsonObject();
        saveFullDraft(draft);
        if (draft.entrySet().isEmpty()) {
            setLabelError(productQuantityLabel, false);
            setLabelError(limitationLabel, false);
        }
    }

    /**
     * Uses getContext, so it needs the fragment to be attached.
     */
    private void setLabelError(TextView label, boolean isError) {
        int errorColor = ContextCompat.getColor(getContext(), R.color.topic_editor_input_error);
        int primaryColor = ContextCompat.getColor(getContext(), R.color.app_text_light);

        label.setTextColor(isError ? errorColor : primaryColor);
    }

    /**
     * Without a view the data is only stored, replacing any earlier pending data, and is applied
     * in onCreateView. A max_sign_up of 0 shows as an empty field. A missing sign_up_limit shows
     * as 1, and 0 shows as empty.
     */
    public void populate(JsonObject data) {
        if (rootView == null) {
            pendingDraft = data;
        } else {
            if (data.has("fee")) {
                feeInput.setText(data.get("fee").getAsString());
            }

            if (data.has("original_price")) {
                originalPriceInput.setText(data.get("original_price").getAsString());
            }

            if (data.has("max_sign_up")) {
                int maxSignUp = data.get("max_sign_up").getAsInt();
                productQuantityInput.setText(maxSignUp == 0 ? null : String.valueOf(maxSignUp));
            }

            int signUpLimit = 1;
            if (data.has("sign_up_limit")) {
                signUpLimit = data.get("sign_up_limit").getAsInt();
            }
            limitationInput.setText(signUpLimit == 0 ? null : String.valueOf(signUpLimit));

            if (data.has("cash_back_rule")) {
                refundInput.setText(data.get("cash_back_rule").getAsString());
            }

            if (data.has("require_fields")) {
                requiredInfoEditor.setRequiredInfo(data.getAsJsonArray("require_fields"));
            }
        }
    }

    /**
     * Partial draft: a limit of 0 or below is left out, unlike in saveFullDraft.
     */
    public void saveDraft(JsonObject draft) {
        writeDraft(draft, false);
    }

    /**
     * Writes only non-empty fields into the caller's object. saveEmpty decides whether a
     * non-positive limit is kept.
     */
    private void writeDraft(JsonObject draft, boolean saveEmpty) {
        Draft rawData = new Draft();
        readInputs(rawData);
        if (!TextUtils.isEmpty(rawData.feeText)) {
            draft.addProperty("fee", rawData.feeText);
        }
        if (!TextUtils.isEmpty(rawData.originalPriceText)) {
            draft.addProperty("original_price", rawData.originalPriceText);
        }
        if (!TextUtils.isEmpty(rawData.maxSignUpText)) {
            draft.addProperty("max_sign_up", rawData.maxSignUpText);
        }
        // A limit of 1 is the default and is left out
        if ((saveEmpty || rawData.signUpLimit > 0) && rawData.signUpLimit != 1) {
            draft.addProperty("sign_up_limit", Integer.valueOf(rawData.signUpLimit));
        }
        if (!TextUtils.isEmpty(rawData.cashBackRule)) {
            draft.addProperty("cash_back_rule", rawData.cashBackRule);
        }
        if (rawData.requiredInfo != null && rawData.requiredInfo.size() > 0) {
            draft.add("require_fields", rawData.requiredInfo);
        }
    }

    public void saveFullDraft(JsonObject draft) {
        writeDraft(draft, true);
    }

    /**
     * fee, original_price and cash_back_rule are put as read, which may be empty or null when a
     * field is absent. sign_up_limit is always written and defaults to "1". Required fields are
     * joined with commas, e.g. ["name","phone"] becomes "name,phone".
     */
    public void toFormMap(Map<String, String> formData) {
        Draft draft = new Draft();
        readInputs(draft);
        formData.put("fee", draft.feeText);
        formData.put("original_price", draft.originalPriceText);
        if (!TextUtils.isEmpty(draft.maxSignUpText)) {
            formData.put("max_sign_up", draft.maxSignUpText);
        }
        formData.put("sign_up_limit", String.valueOf(draft.signUpLimit));
        formData.put("cash_back_rule", draft.cashBackRule);
        if (draft.requiredInfo != null && draft.requiredInfo.size() > 0) {
            int size = draft.requiredInfo.size();
            String requiredFields = "";
            for (int it = 0; it < size; it++) {
                if (!requiredFields.isEmpty()) {
                    requiredFields += ",";
                }
                requiredFields += draft.requiredInfo.get(it).getAsString();
            }
            formData.put("require_fields", requiredFields);
        }
    }

    /**
     * Checks the product fields first and reports them together in one snackbar, then checks the
     * refund text. It stops at the first failing group, and only one message is shown.
     */
    public boolean validate(View container) {
        Draft draft = new Draft();
        readInputs(draft);

        if (isInvalid("fee", draft.feeText) || isInvalid("original_price", draft.originalPriceText)
                || isInvalid("sign_up_limit", String.valueOf(draft.signUpLimit))
                || isInvalid("max_sign_up", draft.maxSignUpText)) {
            Snackbar.make(container, R.string.topic_editor_special_offer_product_incomplete_hint, Snackbar.LENGTH_SHORT).show();
            return false;
        }
        if (isInvalid("cash_back_rule", draft.cashBackRule)) {
            Snackbar.make(container, R.string.topic_editor_special_offer_refund_introduction_empty_hint, Snackbar.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Rules: fee, original_price and cash_back_rule are invalid when empty. max_sign_up is valid
     * when empty and invalid when "0". sign_up_limit is invalid when empty or "0". Unknown keys
     * are valid.
     */
    public boolean isInvalid(String key, String value) {
        switch (key) {
            case "fee":
            case "original_price":
                return TextUtils.isEmpty(value);
            case "max_sign_up":
                if (TextUtils.isEmpty(value)) {
                    return false;
                }
                return Integer.parseInt(value) == 0;
            case "sign_up_limit":
                if (TextUtils.isEmpty(value)) {
                    return true;
                }
                return Integer.parseInt(value) == 0;
            case "cash_back_rule":
                return TextUtils.isEmpty(value);
        }
        return false;
    }

    /**
     * Before the view exists, the values come from pendingDraft, and with no pending data the
     * Draft keeps its defaults. Afterwards they come from the widgets, trimmed except the refund
     * text. An empty limit field keeps the default 1, so validate checks "1" for it.
     */
    private void readInputs(Draft draft) {
        if (rootView == null) {
            if (pendingDraft != null) {
                if (pendingDraft.has("fee")) {
                    draft.feeText = pendingDraft.get("fee").getAsString();
                }

                if (pendingDraft.has("original_price")) {
                    draft.originalPriceText = pendingDraft.get("original_price").getAsString();
                }

                if (pendingDraft.has("max_sign_up")) {
                    draft.maxSignUpText = pendingDraft.get("max_sign_up").getAsString();
                }

                if (pendingDraft.has("sign_up_limit")) {
                    draft.signUpLimit = pendingDraft.get("sign_up_limit").getAsInt();
                }

                if (pendingDraft.has("cash_back_rule")) {
                    draft.cashBackRule = pendingDraft.get("cash_back_rule").getAsString();
                }

                if (pendingDraft.has("require_fields")) {
                    draft.requiredInfo = pendingDraft.getAsJsonArray("require_fields");
                }
            }
        } else {
            draft.feeText = feeInput.getText().toString().trim();
            draft.originalPriceText = originalPriceInput.getText().toString().trim();
            draft.maxSignUpText = productQuantityInput.getText().toString().trim();
            String signUpLimit = limitationInput.getText().toString().trim();
            if (!signUpLimit.isEmpty()) {
                draft.signUpLimit = Integer.parseInt(signUpLimit);
            }
            draft.cashBackRule = refundInput.getText().toString();
            draft.requiredInfo = requiredInfoEditor.getRequiredInfoDraft();
        }
    }

    /**
     * Snapshot of the form values passed between readInputs and its callers; signUpLimit defaults
     * to 1, and the text fields stay null when not read.
     */
    private class Draft {
        String feeText;
        String originalPriceText;
        String maxSignUpText;
        int signUpLimit = 1;
        String cashBackRule;
        JsonArray requiredInfo;
    }
}

/*
 * Edits the group-buying part of a topic: a variable number of product rows (each with spec, group
 * price, original price and quantity), a minimum buyer count, a refund text and a set of required
 * participant fields. The quantityPicker decides how many rows sit in productContainer, and every
 * row gets the same focus and text listeners, which colour its labels through isFieldInvalid.
 * restoreDraft may arrive before the view exists, so its draft is parked in pendingArguments.
 * collectDraft then reads either those arguments or the live views, and saveDraft, exportDraft and
 * validate all build on it. Row contents survive view destruction and recreation through
 * goodsDraft.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.ParticipationRequiredInfoEditor;
import com.velnotix.neighborhood.ui.view.QuantityPicker;

import java.math.BigDecimal;
import java.util.Map;

import android.support.v4.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class GroupBuyingEditorFragment extends Fragment {
    /**
     * Keys of the top-level draft. They are used in the JsonObject built by saveDraft and read by
     * restoreDraft, and in the string map filled by exportDraft. DRAFT_MEMBER_COUNT and
     * DRAFT_CASH_BACK_RULE also serve as field names for isFieldInvalid.
     */
    private static final String DRAFT_MEMBER_COUNT = "member_count_requirement";
    private static final String DRAFT_GOODS = "goods";
    private static final String DRAFT_CASH_BACK_RULE = "cash_back_rule";
    private static final String DRAFT_REQUIRED_FIELDS = "require_fields";

    /**
     * Keys of each product object inside the goods array; isFieldInvalid takes the same strings as
     * its field names.
     */
    private static final String PRODUCT_KEY_SPEC = "spec";
    private static final String PRODUCT_KEY_PRICE = "price";
    private static final String PRODUCT_KEY_ORIGINAL_PRICE = "original_price";
    private static final String PRODUCT_KEY_QUANTITY = "quantity";

    /**
     * Snapshot of the product rows, one JSON object per row in row order. collectProducts takes it
     * when state is saved or the view is destroyed, and onViewStateRestored replays it and then
     * sets it back to null.
     */
    private JsonArray goodsDraft;

    /**
     * Inflated once and kept, so a later onCreateView returns the same view with its rows and
     * listeners still attached.
     */
    private View rootView;
    private QuantityPicker quantityPicker;
    private LinearLayout productContainer;
    private TextView minBuyerLabel;
    private EditText minBuyerInput;
    private EditText refundInput;
    private ParticipationRequiredInfoEditor requiredInfoEditor;

    /**
     * Draft handed to restoreDraft while rootView was still null. onCreateView applies it, and
     * until then collectDraft reads its values from here instead of from the views.
     */
    private JsonObject pendingArguments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call builds and wires the view; later calls go straight to returning the
        // cached rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_group_buying_editor, container, false);

            quantityPicker = (QuantityPicker)rootView.findViewById(R.id.quantityPickerProductCategory);
            productContainer = (LinearLayout)rootView.findViewById(R.id.llProduct);
            minBuyerLabel = (TextView)rootView.findViewById(R.id.tvMinBuyerLabel);
            minBuyerInput = (EditText)rootView.findViewById(R.id.etMinBuyer);
            refundInput = (EditText)rootView.findViewById(R.id.etRefundInstruction);
            requiredInfoEditor = (ParticipationRequiredInfoEditor)rootView.findViewById(R.id.participationRequiredInfoEditor);

            // Rows already present in the layout get the same listeners as rows that the picker
            // adds later.
            int count = productContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                View productRow = productContainer.getChildAt(i);
                setupProductRow(productRow);
            }

            minBuyerInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    moveCursorToEnd(v, hasFocus);
                    // The minimum buyer count is checked when the field loses focus. An empty
                    // value, a non-positive value or one that does not parse as an int colours the
                    // label and sets the error text.
                    if (!hasFocus && isFieldInvalid(DRAFT_MEMBER_COUNT, minBuyerInput.getText().toString())) {
                        highlightLabel(minBuyerLabel, true);
                        minBuyerInput.setError(getString(R.string.topic_editor_group_buying_min_buyer_empty_hint), null);
                    }
                }
            });

            minBuyerInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // Editing only ever clears the highlight, and only once the text is valid;
                    // turning the highlight on is left to focus loss.
                    if (!isFieldInvalid(DRAFT_MEMBER_COUNT, s.toString())) {
                        highlightLabel(minBuyerLabel, false);
                    }
                }
            });

            quantityPicker.setOnQuantityChangedListener(new QuantityPicker.QuantityChangeListener() {
                @Override
                public void onQuantityChanged(int oldValue, int newValue) {
                    // Rows are added or removed at the end of the container. Going from 2 to 4
                    // inflates and appends two rows; going from 4 to 1 removes the three children
                    // starting at index 1.
                    if (newValue > oldValue) {
                        for (int i = 0; i < newValue - oldValue; i++) {
                            View productRow = inflater.inflate(R.layout.view_group_buying_product, productContainer, false);
                            setupProductRow(productRow);
                            productContainer.addView(productRow);
                        }
                    } else {
                        int rollback = oldValue - newValue;
                        // Equal old and new values remove nothing.
                        if (rollback > 0) {
                            productContainer.removeViews(productContainer.getChildCount() - rollback, rollback);
                        }
                    }
                }
            });

            // The parked draft is applied here, after every view has been found and every listener
            // set, so restoreDraft can write straight into the widgets.
            if (pendingArguments != null) {
                restoreDraft(pendingArguments);
            }
        }

        return rootView;
    }

    private void highlightLabel(TextView tvLabel, boolean highlighted) {
        // Both colours are resolved on every call, so getContext must return the attached context
        // at that point.
        int warningColor = ContextCompat.getColor(getContext(), R.color.topic_editor_input_error);
        int regularColor = ContextCompat.getColor(getContext(), R.color.app_text_light);

        tvLabel.setTextColor(highlighted ? warningColor : regularColor);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // After the process is recreated, the snapshot comes from the saved bundle; otherwise
        // goodsDraft still holds what onDestroyView collected.
        if (savedInstanceState != null) {
            JsonParser jsonParser = new JsonParser();
            String draft = savedInstanceState.getString(DRAFT_GOODS);
            if (draft != null) {
                goodsDraft = jsonParser.parse(draft).getAsJsonArray();
            }
        }

        if (goodsDraft != null) {
            restoreProducts(goodsDraft);
        }
        // Cleared so that the snapshot is applied only once and cannot overwrite later edits on a
        // later restore.
        goodsDraft = null;

        // saveDraft adds only non-empty values, so an empty result means nothing has been typed
        // yet. In that case every label is reset to normal and no errors are shown, so a fresh
        // form does not open full of warnings.
        JsonObject draft = new JsonObject();
        saveDraft(draft);
        boolean isDraftEmpty = draft.keySet().isEmpty();

        boolean isMinBuyerInvalid = !isDraftEmpty && isFieldInvalid(DRAFT_MEMBER_COUNT, minBuyerInput.getText().toString());
        highlightLabel(minBuyerLabel, isMinBuyerInvalid);

        // Re-runs the per-row checks for every row. The description gets only a label colour,
        // while the two prices and the quantity also get or lose their error text.
        int count = productContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View productRow = productContainer.getChildAt(i);

            EditText description = (EditText)productRow.findViewById(R.id.etDescription);
            final boolean isDescriptionInvalid = !isDraftEmpty && isFieldInvalid(PRODUCT_KEY_SPEC, description.getText().toString());
            TextView tvDescriptionLabel = (TextView)productRow.findViewById(R.id.tvDescriptionLabel);
            highlightLabel(tvDescriptionLabel, isDescriptionInvalid);

            EditText groupPrice = (EditText)productRow.findViewById(R.id.etGroupBuyingPrice);
            boolean isGroupPriceInvalid = !isDraftEmpty && isFieldInvalid(PRODUCT_KEY_PRICE, groupPrice.getText().toString());
            TextView tvGroupPriceLabel = (TextView)productRow.findViewById(R.id.tvGroupBuyingPriceLabel);
            highlightLabel(tvGroupPriceLabel, isGroupPriceInvalid);
            groupPrice.setError(isGroupPriceInvalid ? getString(R.string.topic_editor_group_buying_price_empty_hint) : null, null);

            EditText originPrice = (EditText)productRow.findViewById(R.id.etOriginalPrice);
            boolean isOriginPriceInvalid = !isDraftEmpty && isFieldInvalid(PRODUCT_KEY_ORIGINAL_PRICE, originPrice.getText().toString());
            TextView tvOriginPriceLabel = (TextView)productRow.findViewById(R.id.tvOriginalPriceLabel);
            highlightLabel(tvOriginPriceLabel, isOriginPriceInvalid);
            originPrice.setError(isOriginPriceInvalid ? getString(R.string.topic_editor_group_buying_original_price_empty_hint) : null, null);

            EditText quantity = (EditText)productRow.findViewById(R.id.etProductQuantity);
            boolean isQuantityInvalid = !isDraftEmpty && isFieldInvalid(PRODUCT_KEY_QUANTITY, quantity.getText().toString());
            TextView tvQuantityLabel = (TextView)productRow.findViewById(R.id.tvProductQuantityLabel);
            highlightLabel(tvQuantityLabel, isQuantityInvalid);
            quantity.setError(isQuantityInvalid ? getString(R.string.topic_editor_group_buying_product_quantity_zero_hint) : null, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Skipped when no view was ever created, because collectProducts reads from
        // productContainer.
        if (rootView != null) {
            collectProducts();
            outState.putString(DRAFT_GOODS, goodsDraft.toString());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The rows' text is copied out here so that onViewStateRestored can write it back when the
        // view is shown again.
        collectProducts();
    }

    /**
     * Builds one array element per row, so element i always belongs to row i. appendProduct drops
     * a product with no filled field, so the size check pads a blank row with an empty object. For
     * rows [filled, blank, filled] the result is [p0, {}, p2].
     */
    private void collectProducts() {
        goodsDraft = new JsonArray();

        int count = productContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View productRow = productContainer.getChildAt(i);

            EditText description = (EditText)productRow.findViewById(R.id.etDescription);
            EditText groupPrice = (EditText)productRow.findViewById(R.id.etGroupBuyingPrice);
            EditText originPrice = (EditText)productRow.findViewById(R.id.etOriginalPrice);
            EditText quantity = (EditText)productRow.findViewById(R.id.etProductQuantity);

            appendProduct(goodsDraft, description.getText().toString(), groupPrice.getText().toString(),
                    originPrice.getText().toString(), quantity.getText().toString());
            if (goodsDraft.size() <= i) {
                goodsDraft.add(new JsonObject());
            }
        }
    }

    private void restoreProducts(JsonArray products) {
        // Fills only rows that exist: extra products are ignored and extra rows are left
        // untouched.
        int count = Math.min(products.size(), productContainer.getChildCount());

        for (int i = 0; i < count; i++) {
            JsonObject product = products.get(i).getAsJsonObject();
            View productRow = productContainer.getChildAt(i);

            // A missing key clears its field, so a value from an earlier draft does not linger in
            // a reused row.
            if (product.has(PRODUCT_KEY_SPEC)) {
                EditText description = (EditText)productRow.findViewById(R.id.etDescription);
                description.setText(product.get(PRODUCT_KEY_SPEC).getAsString());
            } else {
                EditText description = (EditText)productRow.findViewById(R.id.etDescription);
                description.setText(null);
            }

            if (product.has(PRODUCT_KEY_PRICE)) {
                EditText groupPrice = (EditText)productRow.findViewById(R.id.etGroupBuyingPrice);
                groupPrice.setText(product.get(PRODUCT_KEY_PRICE).getAsString());
            } else {
                EditText groupPrice = (EditText)productRow.findViewById(R.id.etGroupBuyingPrice);
                groupPrice.setText(null);
            }

            if (product.has(PRODUCT_KEY_ORIGINAL_PRICE)) {
                EditText originPrice = (EditText)productRow.findViewById(R.id.etOriginalPrice);
                originPrice.setText(product.get(PRODUCT_KEY_ORIGINAL_PRICE).getAsString());
            } else {
                EditText originPrice = (EditText)productRow.findViewById(R.id.etOriginalPrice);
                originPrice.setText(null);
            }

            if (product.has(PRODUCT_KEY_QUANTITY)) {
                // The quantity is read as an int, and 0 is shown as an empty field.
                int quantity = product.get(PRODUCT_KEY_QUANTITY).getAsInt();
                EditText productQuantity = (EditText)productRow.findViewById(R.id.etProductQuantity);
                productQuantity.setText(quantity == 0 ? null : String.valueOf(quantity));
            } else {
                EditText productQuantity = (EditText)productRow.findViewById(R.id.etProductQuantity);
                productQuantity.setText(null);
            }
        }
    }

    /**
     * Called from outside with a saved draft. Before the view exists, the draft is only parked.
     * Afterwards the goods, member count, refund text and required fields are written into the
     * widgets, and a member count of 0 shows as empty. Keys absent from the draft leave their
     * fields as they are.
     */
    public void restoreDraft(JsonObject arguments) {
        if (rootView == null) {
            pendingArguments = arguments;
        } else {
            if (arguments.has(DRAFT_GOODS)) {
                JsonArray productsDraft = arguments.getAsJsonArray(DRAFT_GOODS);
                // The picker is set before the rows are filled because restoreProducts writes only
                // into rows already in productContainer.
                quantityPicker.setQuantity(productsDraft.size());
                restoreProducts(productsDraft);
            }

            if (arguments.has(DRAFT_MEMBER_COUNT)) {
                int count = arguments.get(DRAFT_MEMBER_COUNT).getAsInt();
                minBuyerInput.setText(count == 0 ? null : String.valueOf(count));
            }
            if (arguments.has(DRAFT_CASH_BACK_RULE)) {
                refundInput.setText(arguments.get(DRAFT_CASH_BACK_RULE).getAsString());
            }

            if (arguments.has(DRAFT_REQUIRED_FIELDS)) {
                requiredInfoEditor.setRequiredInfo(arguments.getAsJsonArray(DRAFT_REQUIRED_FIELDS));
            }
        }
    }

    /**
     * Wires one row. A single focus listener is shared by the row's four inputs and picks the
     * label and message by view id. Each input also gets a watcher that clears its label's colour
     * once the input is valid.
     */
    private void setupProductRow(View productRow) {
        final TextView tvDescriptionLabel = (TextView)productRow.findViewById(R.id.tvDescriptionLabel);
        final TextView tvGroupPriceLabel = (TextView)productRow.findViewById(R.id.tvGroupBuyingPriceLabel);
        final TextView tvOriginPriceLabel = (TextView)productRow.findViewById(R.id.tvOriginalPriceLabel);
        final TextView tvQuantityLabel = (TextView)productRow.findViewById(R.id.tvProductQuantityLabel);

        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                moveCursorToEnd(v, hasFocus);

                // On focus loss an invalid value colours its label. The two prices and the
                // quantity also get an error message; the description gets only the colour.
                switch (v.getId()) {
                    case R.id.etDescription:
                        if (!hasFocus && isFieldInvalid(PRODUCT_KEY_SPEC, ((EditText)v).getText().toString())) {
                            highlightLabel(tvDescriptionLabel, true);
                        }
                        break;
                    case R.id.etGroupBuyingPrice:
                        if (!hasFocus && isFieldInvalid(PRODUCT_KEY_PRICE, ((EditText)v).getText().toString())) {
                            highlightLabel(tvGroupPriceLabel, true);
                            ((EditText)v).setError(getString(R.string.topic_editor_group_buying_price_empty_hint), null);
                        }
                        break;
                    case R.id.etOriginalPrice:
                        if (!hasFocus && isFieldInvalid(PRODUCT_KEY_ORIGINAL_PRICE, ((EditText)v).getText().toString())) {
                            highlightLabel(tvOriginPriceLabel, true);
                            ((EditText)v).setError(getString(R.string.topic_editor_group_buying_original_price_empty_hint), null);
                        }
                        break;
                    case R.id.etProductQuantity:
                        if (!hasFocus && isFieldInvalid(PRODUCT_KEY_QUANTITY, ((EditText)v).getText().toString())) {
                            highlightLabel(tvQuantityLabel, true);
                            ((EditText)v).setError(getString(R.string.topic_editor_group_buying_product_quantity_zero_hint), null);
                        }
                        break;
                }
            }
        };

        // The fields are final so the watchers below can read them; each watcher checks only its
        // own field's text.
        final EditText description = (EditText)productRow.findViewById(R.id.etDescription);
        final EditText groupPrice = (EditText)productRow.findViewById(R.id.etGroupBuyingPrice);
        final EditText originPrice = (EditText)productRow.findViewById(R.id.etOriginalPrice);
        final EditText quantity = (EditText)productRow.findViewById(R.id.etProductQuantity);

        description.setOnFocusChangeListener(focusListener);
        groupPrice.setOnFocusChangeListener(focusListener);
        originPrice.setOnFocusChangeListener(focusListener);
        quantity.setOnFocusChangeListener(focusListener);

        description.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (!isFieldInvalid(PRODUCT_KEY_SPEC, description.getText().toString())) {
                    highlightLabel(tvDescriptionLabel, false);
                }
            }
        });
        groupPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (!isFieldInvalid(PRODUCT_KEY_PRICE, groupPrice.getText().toString())) {
                    highlightLabel(tvGroupPriceLabel, false);
                }
            }
        });
        originPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (!isFieldInvalid(PRODUCT_KEY_ORIGINAL_PRICE, originPrice.getText().toString())) {
                    highlightLabel(tvOriginPriceLabel, false);
                }
            }
        });
        quantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (!isFieldInvalid(PRODUCT_KEY_QUANTITY, quantity.getText().toString())) {
                    highlightLabel(tvQuantityLabel, false);
                }
            }
        });
    }

    /**
     * Adds only non-empty values: member count and refund text as strings, goods only when at
     * least one product has a filled field, and required fields only when that array is non-empty.
     * An untouched form therefore yields an empty object, which onViewStateRestored relies on.
     */
    public void saveDraft(JsonObject draft) {
        GroupBuyingDraft groupBuyingDraft = new GroupBuyingDraft();
        collectDraft(groupBuyingDraft);

        if (!TextUtils.isEmpty(groupBuyingDraft.memberCount)) {
            draft.addProperty(DRAFT_MEMBER_COUNT, groupBuyingDraft.memberCount);
        }

        if (groupBuyingDraft.goods != null && groupBuyingDraft.goods.size() > 0) {
            draft.add(DRAFT_GOODS, groupBuyingDraft.goods);
        }

        if (!TextUtils.isEmpty(groupBuyingDraft.cashBackRule)) {
            draft.addProperty(DRAFT_CASH_BACK_RULE, groupBuyingDraft.cashBackRule);
        }

        if (groupBuyingDraft.requiredFields != null && groupBuyingDraft.requiredFields.size() > 0) {
            draft.add(DRAFT_REQUIRED_FIELDS, groupBuyingDraft.requiredFields);
        }
    }

    /**
     * Flattens the draft into strings for a request map. Member count and refund text are always
     * put, even when null or empty. Goods go in as JSON text whenever collectDraft built an array,
     * which may be "[]". Required fields are joined with commas, so ["a","b"] becomes "a,b", and
     * they are left out when none are set.
     */
    public void exportDraft(Map<String, String> draft) {
        GroupBuyingDraft groupBuyingDraft = new GroupBuyingDraft();
        collectDraft(groupBuyingDraft);

        draft.put(DRAFT_MEMBER_COUNT, groupBuyingDraft.memberCount);
        if (groupBuyingDraft.goods != null) {
            draft.put(DRAFT_GOODS, groupBuyingDraft.goods.toString());
        }
        draft.put(DRAFT_CASH_BACK_RULE, groupBuyingDraft.cashBackRule);

        if (groupBuyingDraft.requiredFields != null && groupBuyingDraft.requiredFields.size() > 0) {
            int count = groupBuyingDraft.requiredFields.size();
            String fields = "";
            // The comma goes before every element but the first, so no trailing separator appears.
            for (int i = 0; i < count; i++) {
                if (!fields.isEmpty()) {
                    fields += ",";
                }
                fields += groupBuyingDraft.requiredFields.get(i).getAsString();
            }
            draft.put(DRAFT_REQUIRED_FIELDS, fields);
        }
    }

    /**
     * Adds only the fields that have text and skips the product entirely when none does. Callers
     * that need one entry per row pad the gap themselves.
     */
    private void appendProduct(JsonArray products, String description, String groupBuyingPrice, String originalPrice, String quantity) {
        JsonObject product = new JsonObject();

        if (!TextUtils.isEmpty(description)) {
            product.addProperty(PRODUCT_KEY_SPEC, description);
        }
        if (!TextUtils.isEmpty(groupBuyingPrice)) {
            product.addProperty(PRODUCT_KEY_PRICE, groupBuyingPrice);
        }
        if (!TextUtils.isEmpty(originalPrice)) {
            product.addProperty(PRODUCT_KEY_ORIGINAL_PRICE, originalPrice);
        }
        if (!TextUtils.isEmpty(quantity)) {
            product.addProperty(PRODUCT_KEY_QUANTITY, quantity);
        }

        if (!product.keySet().isEmpty()) {
            products.add(product);
        }
    }

    /**
     * Posted to the view's message queue so the selection is set after the focus change has
     * finished, which puts the cursor after the last character.
     */
    private void moveCursorToEnd(final View v, boolean hasFocus) {
        if (hasFocus && (v instanceof EditText)) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    ((EditText)v).setSelection(((EditText)v).length());
                }
            });
        }
    }

    /**
     * Reads the draft from pendingArguments while no view exists, and from the widgets otherwise.
     * In both cases goods holds only products with at least one filled field, while goodsCount
     * counts every slot; validate compares the two to find blank rows.
     */
    private void collectDraft(GroupBuyingDraft draft) {
        if (rootView == null) {
            if (pendingArguments != null) {
                if (pendingArguments.has(DRAFT_MEMBER_COUNT)) {
                    draft.memberCount = pendingArguments.get(DRAFT_MEMBER_COUNT).getAsString();
                }

                if (pendingArguments.has(DRAFT_GOODS)) {
                    JsonArray goods = pendingArguments.getAsJsonArray(DRAFT_GOODS);
                    // goodsCount is the stored array size, which includes entries that
                    // appendProduct later drops.
                    draft.goodsCount = goods.size();

                    if (goods.size() > 0) {
                        draft.goods = new JsonArray();

                        int count = goods.size();
                        for (int i = 0; i < count; i++) {
                            JsonObject product = goods.get(i).getAsJsonObject();

                            String description = product.has(PRODUCT_KEY_SPEC) ? product.get(PRODUCT_KEY_SPEC).getAsString() : null;
                            String groupBuyingPrice = product.has(PRODUCT_KEY_PRICE) ? product.get(PRODUCT_KEY_PRICE).getAsString() : null;
                            String originalPrice = product.has(PRODUCT_KEY_ORIGINAL_PRICE) ? product.get(PRODUCT_KEY_ORIGINAL_PRICE).getAsString() : null;
                            // A quantity of 0 or less is treated as unset, so no quantity key is
                            // written for it.
                            String quantity = product.has(PRODUCT_KEY_QUANTITY) && product.get(PRODUCT_KEY_QUANTITY).getAsInt() > 0 ?
                                    product.get(PRODUCT_KEY_QUANTITY).getAsString() : null;

                            appendProduct(draft.goods, description, groupBuyingPrice, originalPrice, quantity);
                        }
                    }
                }

                if (pendingArguments.has(DRAFT_CASH_BACK_RULE)) {
                    draft.cashBackRule = pendingArguments.get(DRAFT_CASH_BACK_RULE).getAsString();
                }

                if (pendingArguments.has(DRAFT_REQUIRED_FIELDS)) {
                    draft.requiredFields = pendingArguments.getAsJsonArray(DRAFT_REQUIRED_FIELDS);
                }
            }
        } else {
            draft.memberCount = minBuyerInput.getText().toString();
            // Here goodsCount comes from the picker, which is the intended number of rows, not
            // from how many rows were filled in.
            draft.goodsCount = quantityPicker.getQuantity();

            draft.goods = new JsonArray();
            int count = productContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                View productRow = productContainer.getChildAt(i);

                EditText description = (EditText)productRow.findViewById(R.id.etDescription);
                EditText groupPrice = (EditText)productRow.findViewById(R.id.etGroupBuyingPrice);
                EditText originPrice = (EditText)productRow.findViewById(R.id.etOriginalPrice);
                EditText quantity = (EditText)productRow.findViewById(R.id.etProductQuantity);

                appendProduct(draft.goods, description.getText().toString(), groupPrice.getText().toString(),
                        originPrice.getText().toString(), quantity.getText().toString());
            }

            draft.cashBackRule = refundInput.getText().toString();
            draft.requiredFields = requiredInfoEditor.getRequiredInfoDraft();
        }
    }

    /**
     * Checks the draft in order and stops at the first failure. An invalid member count returns
     * false without a snackbar; every other failure shows one on toastAnchor.
     */
    public boolean validate(View toastAnchor) {
        GroupBuyingDraft draft = new GroupBuyingDraft();
        collectDraft(draft);

        if (isFieldInvalid(DRAFT_MEMBER_COUNT, draft.memberCount)) {
            return false;
        }

        if (draft.goods != null && draft.goods.size() > 0) {
            int count = draft.goods.size();
            for (int i = 0; i < count; i++) {
                JsonObject product = draft.goods.get(i).getAsJsonObject();

                JsonElement description = product.get(PRODUCT_KEY_SPEC);
                JsonElement groupPrice = product.get(PRODUCT_KEY_PRICE);
                JsonElement originPrice = product.get(PRODUCT_KEY_ORIGINAL_PRICE);
                JsonElement quantity = product.get(PRODUCT_KEY_QUANTITY);

                // Each product needs a non-empty spec and two positive prices. A missing quantity
                // key passes, since isFieldInvalid accepts empty quantity input, but a
                // non-positive quantity fails.
                if (isFieldInvalid("spec", description == null ? null : description.getAsString())
                        || isFieldInvalid("price", groupPrice == null ? null : groupPrice.getAsString())
                        || isFieldInvalid("original_price", originPrice == null ? null : originPrice.getAsString())
                        || isFieldInvalid("quantity", quantity == null ? null : quantity.getAsString())) {
                    Snackbar.make(toastAnchor, R.string.topic_editor_special_offer_product_incomplete_hint, Snackbar.LENGTH_SHORT).show();
                    return false;
                }
            }

            // Catches blank rows. With the picker at 3 and one row left empty, goods holds 2
            // products, and 3 != 2 fails.
            if (draft.goodsCount != draft.goods.size()) {
                Snackbar.make(toastAnchor, R.string.topic_editor_special_offer_product_incomplete_hint, Snackbar.LENGTH_SHORT).show();
                return false;
            }
        } else {
            // Having no product with any filled field also counts as incomplete.
            Snackbar.make(toastAnchor, R.string.topic_editor_special_offer_product_incomplete_hint, Snackbar.LENGTH_SHORT).show();
            return false;
        }

        if (isFieldInvalid(DRAFT_CASH_BACK_RULE, draft.cashBackRule)) {
            Snackbar.make(toastAnchor, R.string.topic_editor_special_offer_refund_introduction_empty_hint, Snackbar.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Decides by field name, and a name not listed leaves the input valid. Numbers that do not
     * parse land in the catch and count as invalid, for example "1.5" or "abc" as a member count,
     * or "abc" as a price. A price of "0.00" compares equal to zero and fails as well. A null
     * input counts as empty.
     */
    public boolean isFieldInvalid(String field, String input) {
        boolean invalid = false;

        try {
            switch (field) {
                case DRAFT_MEMBER_COUNT:
                    invalid = TextUtils.isEmpty(input) || Integer.parseInt(input) <= 0;
                    break;
                case PRODUCT_KEY_SPEC:
                    invalid = TextUtils.isEmpty(input);
                    break;
                case PRODUCT_KEY_PRICE:
                case PRODUCT_KEY_ORIGINAL_PRICE:
                    invalid = TextUtils.isEmpty(input) || new BigDecimal(input).compareTo(BigDecimal.ZERO) <= 0;
                    break;
                case PRODUCT_KEY_QUANTITY:
                    // An empty quantity is accepted; only non-positive numbers are rejected
                    invalid = !TextUtils.isEmpty(input) && Integer.parseInt(input) <= 0;
                    break;
                case DRAFT_CASH_BACK_RULE:
                    invalid = TextUtils.isEmpty(input);
                    break;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            invalid = true;
        }

        return invalid;
    }

    /**
     * Holder filled by collectDraft. goodsCount is kept apart from goods.size() so that validate
     * can detect rows left blank.
     */
    private class GroupBuyingDraft {
        String memberCount;
        int goodsCount;
        JsonArray goods;
        String cashBackRule;
        JsonArray requiredFields;
    }
}

/*
 * Shows the details of one sign-up to a community topic and lets the user quit it or follow the
 * topic's owner. Intent extras are read before the views exist and pick the mode (history deal or
 * not) and a numeric activity type. initViews lays out the widgets for that type and then posts to
 * "community/topic/signUpInfo", whose success handler builds the topic and fills the price,
 * product and member rows. The options menu and that response can arrive in either order, so both
 * call showQuitMenuItem, which acts only once quitMenuItem is set and quitDecided is true.
 * Quitting runs confirmQuit, then quitParticipation, which posts "community/topic/cancel" and
 * finishes with RESULT_OK; leaving by back may follow the owner if the follow box is ticked.
 */
package com.velnotix.neighborhood.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.LoadingDialog;
import com.velnotix.neighborhood.ui.view.RoundedNetworkImageView;
import com.velnotix.neighborhood.ui.view.TopicRebateView;

import java.math.BigDecimal;
import java.util.HashMap;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import unnamed.BaseRequestBuilder;
import unnamed.ApiRequest;
import unnamed.CustomerServiceDialog;
import unnamed.EventRecord;
import unnamed.EventTracker;
import unnamed.FocusUserManager;
import unnamed.Goods;
import unnamed.Topic;
import unnamed.VolleyManager;

/**
 * AndroidAnnotations generates the DealActivity_ subclass that binds the views and calls the
 * annotated methods, and that subclass is what callers such as DealListActivity start.
 */
@EActivity(R.layout.activity_deal)
public class DealActivity extends BaseActivity2 {
    @ViewById(R.id.toolbarDeal)
    protected Toolbar toolbar;

    @ViewById(R.id.tvSuccess)
    protected TextView successText;

    @ViewById(R.id.topicRebateView)
    protected TopicRebateView rebateView;

    @ViewById(R.id.nivPicture)
    protected NetworkImageView pictureView;

    @ViewById(R.id.tvTitle)
    protected TextView titleText;

    @ViewById(R.id.tvTime)
    protected TextView timeText;

    @ViewById(R.id.tvLocation)
    protected TextView locationText;

    @ViewById(R.id.tvTopicParticipantQuantity)
    protected TextView topicParticipantQuantityText;

    @ViewById(R.id.tvParticipationLabel)
    protected TextView participationLabel;

    @ViewById(R.id.tvFee)
    protected TextView feeText;

    @ViewById(R.id.tvSpecialPriceLabel)
    protected TextView specialPriceLabel;

    @ViewById(R.id.tvSpecialPrice)
    protected TextView specialPriceText;

    @ViewById(R.id.tvOriginalPrice)
    protected TextView originalPriceText;

    @ViewById(R.id.tvParticipantQuantityLabel)
    protected TextView participantQuantityLabel;

    @ViewById(R.id.tvParticipantQuantity)
    protected TextView participantQuantityText;

    @ViewById(R.id.tvUnitPrice)
    protected TextView unitPriceText;

    @ViewById(R.id.tvPrice)
    protected TextView priceText;

    @ViewById(R.id.tvProductLabel)
    protected TextView productLabel;

    @ViewById(R.id.llProduct)
    protected LinearLayout productLayout;

    @ViewById(R.id.llParticipant)
    protected LinearLayout participantLayout;

    @ViewById(R.id.rlFollow)
    protected RelativeLayout followLayout;

    @ViewById(R.id.nivAvatar)
    protected RoundedNetworkImageView avatarView;

    @ViewById(R.id.tvFollow)
    protected TextView followText;

    @ViewById(R.id.cbFollow)
    protected CheckBox followCheckBox;

    /**
     * True when the caller passed "history_deal_mark", as DealListActivity does. The menu then
     * offers the quit item and the response decides canQuit; otherwise the Finish item and the
     * follow row are used instead.
     */
    private boolean isHistoryDeal;

    /**
     * Switch statements in this class group the values as 1–2, 3, 4–5 and 6 or more, and the last
     * group takes its labels from the response's status_text. The value defaults to 1 when the
     * extra is absent.
     */
    private int activityType;

    /**
     * Built only in the signUpInfo success handler and null until then, which is why onBackPressed
     * and onTopicClick check it first.
     */
    private Topic topic;

    /**
     * Stays null when the screen is not a history deal, so showQuitMenuItem returns without doing
     * anything in that mode.
     */
    private MenuItem quitMenuItem;

    /**
     * Set from "cancel_status" for history deals only. While it is false, the menu item reads as
     * customer service and confirmQuit opens the customer-service dialog instead of the quit
     * confirmation.
     */
    private boolean canQuit;

    /** Set once the response decided the quit item, which the menu may be made before or after. */
    private boolean quitDecided;

    private LoadingDialog loadingDialog;

    /**
     * Holds the "success" entry of status_text for types 6 and up. It stays empty for other types
     * and is formatted into the quit title, the confirmation message and the success hint.
     */
    private String statusText = "";

    /**
     * Runs after injection and before initViews, so both fields are ready before the layout step
     * and before the menu reads them.
     */
    @AfterInject
    protected void readIntent() {
        isHistoryDeal = getIntent().getBooleanExtra("history_deal_mark", false);
        activityType = getIntent().getIntExtra("activity_type", 1);
    }

    @AfterViews
    protected final void initViews() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadingDialog = new LoadingDialog(this);

        // Must come before the request: it only shows widgets and sets fixed labels, and for types
        // 6 and up the response later replaces some of those labels.
        updateViewsForType();
        loadParticipation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_deal, menu);
        // In history mode the quit item gets a title per type; types 6 and up keep the menu's own
        // title until showQuitMenuItem builds one from statusText. Otherwise only Finish is shown
        // and quitMenuItem stays null.
        if (isHistoryDeal) {
            quitMenuItem = menu.findItem(R.id.actionQuit);
            switch (activityType) {
                case 1:
                case 2:
                    quitMenuItem.setTitle(R.string.deal_menu_quit_activity);
                    break;
                case 3:
                    quitMenuItem.setTitle(R.string.deal_menu_quit_lightning_deal);
                    break;
                case 4:
                case 5:
                    quitMenuItem.setTitle(R.string.deal_menu_quit_group_buying);
                    break;
            }
        } else {
            menu.findItem(R.id.actionFinish).setVisible(true);
        }
        // Covers the case where the response arrived before the menu was created.
        showQuitMenuItem();

        return super.onCreateOptionsMenu(menu);
    }

    /** Applies the response's decision to the quit item once both the menu and the response are there. */
    private void showQuitMenuItem() {
        // Runs to the end only when both the menu and the response are in. Whichever of the two
        // arrives second makes the change.
        if (quitMenuItem == null || !quitDecided) {
            return;
        }
        // The two titles are set in order, so when canQuit is false the customer-service title
        // below replaces the status-based one.
        if (activityType >= 6) {
            quitMenuItem.setTitle(getString(R.string.deal_menu_quit, DealActivity.this.statusText));
        }
        if (!canQuit) {
            quitMenuItem.setTitle(R.string.deal_menu_customer_service);
        }

        // The item becomes visible only here, after both conditions hold.
        quitMenuItem.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int itemId = item.getItemId();
        switch (itemId) {
            // Finish and Up both go through onBackPressed, so the follow step there runs for
            // either.
            case R.id.actionFinish:
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            // Leads to either the quit confirmation or the customer-service dialog, depending on
            // canQuit.
            case R.id.actionQuit:
                confirmQuit();

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // A ticked box asks FocusUserManager to follow the topic owner by ownerId when the user
        // leaves. Before the response has built the topic nothing is sent.
        if (followCheckBox.isChecked() && topic != null) {
            (new FocusUserManager()).setFocus(this, true, topic.ownerId, null);
        }

        super.onBackPressed();
    }

    /**
     * Only shows widgets and sets labels; it hides nothing, so any widget not named for a type
     * keeps the state the layout gives it.
     */
    private void updateViewsForType() {
        pictureView.setDefaultImageResId(R.drawable.bg_picture_placeholder);

        switch (activityType) {
            case 1:
            case 2:
                successText.setText(R.string.deal_detail_activity_success);

                feeText.setVisibility(View.VISIBLE);
                locationText.setVisibility(View.VISIBLE);

                participationLabel.setText(R.string.deal_participation_label_detail_activity);

                participantQuantityLabel.setVisibility(View.VISIBLE);
                participantQuantityLabel.setText(R.string.deal_participation_participant_quantity_label);
                participantQuantityText.setVisibility(View.VISIBLE);

                unitPriceText.setVisibility(View.VISIBLE);
                break;

            case 3:
                successText.setText(R.string.deal_lightning_deal_success);

                specialPriceLabel.setVisibility(View.VISIBLE);
                specialPriceLabel.setText(R.string.deal_lightning_deal_fee_label);
                specialPriceText.setVisibility(View.VISIBLE);
                originalPriceText.setVisibility(View.VISIBLE);
                // Strikes through the original price so that it reads as the old price next to the
                // special one.
                originalPriceText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);

                participationLabel.setText(R.string.deal_participation_label_lightning_deal);

                participantQuantityLabel.setVisibility(View.VISIBLE);
                participantQuantityLabel.setText(R.string.deal_participation_lightning_deal_product_quantity_label);
                participantQuantityText.setVisibility(View.VISIBLE);

                unitPriceText.setVisibility(View.VISIBLE);
                break;
            case 4:
                successText.setText(R.string.deal_group_buying_success);

                specialPriceLabel.setVisibility(View.VISIBLE);
                specialPriceLabel.setText(R.string.deal_group_buying_fee_label);
                specialPriceText.setVisibility(View.VISIBLE);
                originalPriceText.setVisibility(View.VISIBLE);
                originalPriceText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);

                participationLabel.setText(R.string.deal_participation_label_group_buying);

                participantQuantityLabel.setVisibility(View.VISIBLE);
                participantQuantityLabel.setText(R.string.deal_participation_group_buying_product_quantity_label);
                participantQuantityText.setVisibility(View.VISIBLE);

                unitPriceText.setVisibility(View.VISIBLE);
                break;
            // Type 5 sets its own headline and labels and then carries on into the shared block
            // below. That block shows the price and product widgets but not the participant
            // quantity or unit price. For 6 and up, the headline and labels are left for the
            // response.
            case 5:
                successText.setText(R.string.deal_group_buying_success);

                specialPriceLabel.setText(R.string.deal_group_buying_fee_label);

                participationLabel.setText(R.string.deal_participation_label_group_buying);
            case 6:
            default:
                specialPriceLabel.setVisibility(View.VISIBLE);
                specialPriceText.setVisibility(View.VISIBLE);
                originalPriceText.setVisibility(View.VISIBLE);
                originalPriceText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);

                productLabel.setVisibility(View.VISIBLE);
                productLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void loadParticipation() {
        // The id defaults to 0 when the extra is missing. It is sent as "participate_id" here and
        // again when quitting.
        final int participationId = getIntent().getIntExtra("participation_id", 0);

        HashMap<String, String> params = new HashMap<>();
        params.put("participate_id", String.valueOf(participationId));

        // Closed in onStart, so it is dismissed whether the request succeeds or fails.
        loadingDialog.show();

        // POSTs the id to "community/topic/signUpInfo"; all screen content past the fixed labels
        // comes from this one response.
        new ApiRequest(this)
                .setParams(params)

                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                    @Override
                    public void onStart() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(JsonObject response) {
                        Gson mapper = new Gson();

                        JsonObject data = response.getAsJsonObject("data");
                        JsonObject results = data.getAsJsonObject("results");

                        // For types 6 and up, status_text supplies the headline word, the price
                        // label and the goods label. The word is also kept in statusText for the
                        // menu and dialogs.
                        if (activityType >= 6) {
                            JsonObject statusText = results.getAsJsonObject("status_text");
                            DealActivity.this.statusText = statusText.get("success").getAsString();
                            successText.setText(getString(R.string.deal_success, DealActivity.this.statusText));

                            specialPriceLabel.setText(statusText.get("price").getAsString());

                            productLabel.setText(statusText.get("goods_name").getAsString());
                        }

                        // The rebate view gets the raw "cashback" element and the participation
                        // id. A click reports an event with this screen's page id and the clicked
                        // position as the content id.
                        rebateView.bindRebate(results.get("cashback"), participationId);
                        rebateView.setOnRebateClickListener(new TopicRebateView.RebateClickListener() {
                            @Override
                            public void onRebateClick(TopicRebateView view, JsonObject data, int position) {
                                EventRecord eventRecord = new EventRecord();
                                eventRecord.currentPage = getPageId();
                                eventRecord.nextPage = "10011";
                                eventRecord.eventItem = 101;
                                eventRecord.eventCode = "001";
                                eventRecord.contentId = String.valueOf(position);

                                EventTracker.getInstance().reportCommon(DealActivity.this, eventRecord);
                            }
                        });

                        // typeId is fixed at 1, and subdivisionType copies activityType so that
                        // quitParticipation can pick its hint from the topic. Each topic_info
                        // field read with get is required: a missing key makes get return null and
                        // the chained call throws.
                        topic = new Topic();
                        topic.typeId = 1;
                        topic.subdivisionType = activityType;

                        JsonObject topicInfo = results.getAsJsonObject("topic_info");
                        topic.topicId = topicInfo.get("topic_id").getAsInt();
                        topic.title = topicInfo.get("title").getAsString();
                        topic.description = topicInfo.get("description").getAsString();
                        topic.images = mapper.fromJson(topicInfo.get("image").getAsJsonArray(), String[].class);
                        topic.fromTime = topicInfo.get("from_time").getAsString();
                        topic.toTime = topicInfo.get("to_time").getAsString();
                        topic.location = topicInfo.get("location").getAsString();
                        topic.fee = topicInfo.get("fee").getAsString();
                        topic.signUpCount = topicInfo.get("sign_up_count").getAsInt();
                        topic.ownerId = topicInfo.get("owner_id").getAsInt();
                        topic.headPic = topicInfo.get("head_pic").getAsString();
                        topic.nickname = topicInfo.get("nickname").getAsString();
                        // Types 1–2 leave originalPrice null, and bindTopicInfo reads it only for
                        // types 3 and up.
                        if (activityType >= 3) {
                            topic.originalPrice = topicInfo.get("original_price").getAsString();
                        }

                        // Must follow the topic fields above, because it reads them all.
                        bindTopicInfo();

                        JsonObject signUpInfo = results.getAsJsonObject("sign_up_info");
                        priceText.setText(getString(R.string.currency_symbol, signUpInfo.get("total_fee").getAsString()));

                        // For types 1–2 the count and average are shown as participants, and for
                        // 3–4 as products. For 5 and up, the "goods" array becomes one inflated
                        // row per item in productLayout, showing name, fee and quantity.
                        switch (activityType) {
                            case 1:
                            case 2:
                                participantQuantityText.setText(getString(R.string.deal_participant_quantity, signUpInfo.get("member_count").getAsInt()));
                                unitPriceText.setText(getString(R.string.deal_participant_unit_price, signUpInfo.get("avg_price").getAsString()));
                                break;
                            case 3:
                            case 4:
                                participantQuantityText.setText(getString(R.string.deal_product_quantity, signUpInfo.get("member_count").getAsInt()));
                                unitPriceText.setText(getString(R.string.deal_product_unit_price, signUpInfo.get("avg_price").getAsString()));
                                break;
                            case 5:
                            case 6:
                            default:
                                productLabel.setVisibility(View.VISIBLE);
                                productLayout.setVisibility(View.VISIBLE);
                                Goods[] goods = mapper.fromJson(signUpInfo.getAsJsonArray("goods"), Goods[].class);
                                for (Goods good : goods) {
                                    View view = LayoutInflater.from(DealActivity.this).inflate(R.layout.item_participated_topic_product, productLayout, false);
                                    ((TextView)view.findViewById(R.id.tvProduct)).setText(good.name);
                                    ((TextView)view.findViewById(R.id.tvFee)).setText(good.fee);
                                    ((TextView)view.findViewById(R.id.tvQuantity)).setText(getString(R.string.participated_topic_product_quantity, good.quantity));
                                    productLayout.addView(view);
                                }
                                break;
                        }

                        // Adds one row per member. Each of name, telephone, identity_no and
                        // address gets its row shown only when the value is neither JSON null nor
                        // empty; for example, a member with name "" and telephone "123" shows only
                        // the telephone row.
                        JsonArray members = signUpInfo.getAsJsonArray("members");
                        for (int i = 0, length = members.size(); i < length; i++) {
                            JsonObject memberInfo = members.get(i).getAsJsonObject();
                            View view = LayoutInflater.from(DealActivity.this).inflate(R.layout.item_deal_participant_fellow, participantLayout, false);

                            JsonElement name = memberInfo.get("name");
                            if (!(name.isJsonNull() || name.getAsString().isEmpty())) {
                                view.findViewById(R.id.trName).setVisibility(View.VISIBLE);
                                ((TextView)view.findViewById(R.id.tvName)).setText(name.getAsString());
                            }

                            JsonElement telephone = memberInfo.get("telephone");
                            if (!(telephone.isJsonNull() || telephone.getAsString().isEmpty())) {
                                view.findViewById(R.id.trTelephone).setVisibility(View.VISIBLE);
                                ((TextView)view.findViewById(R.id.tvTelephone)).setText(telephone.getAsString());
                            }

                            JsonElement identityNo = memberInfo.get("identity_no");
                            if (!(identityNo.isJsonNull() || identityNo.getAsString().isEmpty())) {
                                view.findViewById(R.id.trIdentityCard).setVisibility(View.VISIBLE);
                                ((TextView)view.findViewById(R.id.tvIdentityCard)).setText(identityNo.getAsString());
                            }

                            JsonElement address = memberInfo.get("address");
                            if (!(address.isJsonNull() || address.getAsString().isEmpty())) {
                                view.findViewById(R.id.trAddress).setVisibility(View.VISIBLE);
                                ((TextView)view.findViewById(R.id.tvAddress)).setText(address.getAsString());
                            }

                            participantLayout.addView(view);
                        }

                        // A history deal takes canQuit from "cancel_status" and then marks the
                        // decision, which shows the quit item if the menu already exists.
                        // Otherwise the follow row appears only when "focus_status" is false, with
                        // the box starting from "sign_status".
                        if (isHistoryDeal) {
                            canQuit = results.get("cancel_status").getAsBoolean();
                            quitDecided = true;
                            showQuitMenuItem();
                        } else {
                            if (!results.get("focus_status").getAsBoolean()) {
                                followLayout.setVisibility(View.VISIBLE);

                                avatarView.setImageUrl(topic.headPic, VolleyManager.getInstance(DealActivity.this).getImageLoader());
                                followText.setText(getString(R.string.deal_follow_presenter, topic.nickname));
                                followCheckBox.setChecked(results.get("sign_status").getAsBoolean());
                            }
                        }
                    }
                })

                .request(Request.Method.POST, "community/topic/signUpInfo");
    }

    /**
     * Fills the topic card from the topic built by the response; it is called only after every
     * field it reads has been set.
     */
    private void bindTopicInfo() {
        titleText.setText(topic.title);

        // Only the first image is shown, and the picture is hidden when the array is null or
        // empty.
        if (topic.images != null && topic.images.length > 0) {
            pictureView.setVisibility(View.VISIBLE);
            pictureView.setImageUrl(topic.images[0], VolleyManager.getInstance(this).getImageLoader());
        } else {
            pictureView.setVisibility(View.GONE);
        }

        // The time range is shown only when both ends are non-empty.
        if (!TextUtils.isEmpty(topic.fromTime) && !TextUtils.isEmpty(topic.toTime)) {
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(getString(R.string.topic_activity_time, topic.fromTime, topic.toTime));
        } else {
            timeText.setVisibility(View.GONE);
        }

        topicParticipantQuantityText.setText(String.valueOf(topic.signUpCount));

        switch (activityType) {
            case 1:
            case 2:
                // A fee is shown with the currency symbol only when it parses to more than zero.
                // For example, "12.5" is formatted as a price, while "0.00" or an empty string
                // shows as free. Non-numeric text makes the BigDecimal constructor throw.
                if (!TextUtils.isEmpty(topic.fee) && new BigDecimal(topic.fee).doubleValue() > 0) {
                    feeText.setText(getString(R.string.currency_symbol, topic.fee));
                } else {
                    feeText.setText(R.string.fee_free);
                }

                locationText.setText(topic.location);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            default:
                // The fee is the special price with a currency symbol, and originalPrice is shown
                // as the raw text the server sent.
                specialPriceText.setText(getString(R.string.currency_symbol, topic.fee));
                originalPriceText.setText(topic.originalPrice);
                break;
        }
    }

    /**
     * Opens the topic detail with the built topic as a parcel; taps before the response arrives do
     * nothing.
     */
    @Click(R.id.llTopic)
    protected void onTopicClick() {
        if (topic != null) {
            startActivity(
                    new Intent(this, TopicDetailActivity_.class)
                            .putExtra("topic", topic)
            );
        }
    }

    /**
     * When quitting is allowed, it logs a StatService event labelled with the menu title and asks
     * Yes/No with a message chosen by type; only Yes sends the cancel request. When quitting is
     * not allowed, it opens the customer-service dialog instead.
     */
    private void confirmQuit() {
        if (canQuit) {
            StatService.onEvent(this, "event_004", quitMenuItem.getTitle().toString());

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String message;
            switch (activityType) {
                case 1:
                case 2:
                    message = getString(R.string.deal_activity_quit_confirm_dialog_message);
                    break;
                case 3:
                    message = getString(R.string.deal_lightning_deal_quit_confirm_dialog_message);
                    break;
                case 4:
                case 5:
                    message = getString(R.string.deal_group_buying_quit_confirm_dialog_message);
                    break;
                default:
                    // Types 6 and up build the message from statusText, which was filled by the
                    // response.
                    message = getString(R.string.deal_quit_confirm_dialog_message, statusText);
                    break;
            }

            builder.setMessage(message);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    quitParticipation();
                }
            });
            builder.setNegativeButton(R.string.no, null);
            builder.show();

        } else {
            CustomerServiceDialog.createDialog(this, getString(R.string.deal_forbid_quit_dialog_message), true).show();
        }
    }

    /**
     * Sends the same "participate_id" as loadParticipation to "community/topic/cancel".
     */
    private void quitParticipation() {
        HashMap<String, String> params = new HashMap<>();
        params.put("participate_id", String.valueOf(getIntent().getIntExtra("participation_id", 0)));

        loadingDialog.show();

        new ApiRequest(this) {
            @Override
            protected void handleStatusError(int status, JsonObject response, String message) {
                super.handleStatusError(status, response, message);

                // Status 4 is first handled by the base class and then closes the screen with
                // RESULT_OK, the same result as a success.
                if (4 == status) {
                    DealActivity.this.setResult(Activity.RESULT_OK);
                    DealActivity.this.finish();
                }
            }
        }
                .setParams(params)

                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                    @Override
                    public void onStart() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(JsonObject response) {
                        // Marks the topic held here as no longer joinable, then picks the hint by
                        // the type copied into subdivisionType.
                        topic.allowJoin = false;

                        String hint;
                        switch (topic.subdivisionType) {
                            case 1:
                            case 2:
                                hint = getString(R.string.deal_activity_quit_success_hint);
                                break;
                            case 3:
                                hint = getString(R.string.deal_lightning_deal_quit_success_hint);
                                break;
                            case 4:
                            case 5:
                                hint = getString(R.string.deal_group_buying_quit_success_hint);
                                break;
                            default:
                                hint = getString(R.string.deal_quit_success_hint, statusText);
                                break;
                        }
                        Toast.makeText(DealActivity.this, hint, Toast.LENGTH_SHORT).show();

                        // RESULT_OK makes DealListActivity finish as well when it started this
                        // screen.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                })

                .request(Request.Method.POST, "community/topic/cancel");
    }

    /**
     * This id is also sent as currentPage in the rebate click events.
     */
    @Override
    public String getPageId() {
        return "10012";
    }
}

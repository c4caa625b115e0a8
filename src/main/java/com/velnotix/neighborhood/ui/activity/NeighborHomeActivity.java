/*
 * Shows one neighbor's profile from the JSON in the neighbor_info extra and lets the user follow
 * or unfollow them, message them, or open the topics they started or joined. loadProfile parses
 * the extra and bindProfile fills the views. The follow state lives in followed, which
 * updateFollowButton keeps in step with the button and which the click handler inverts for the
 * next request. userId identifies the neighbor for follow requests, chat and both topic screens.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velnotix.neighborhood.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.ExperienceLevels;
import unnamed.FocusUserManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import unnamed.UserPrefs;
import unnamed.VolleyManager;

@EActivity(R.layout.activity_neighbor_home)
public class NeighborHomeActivity extends BaseActivity2 {
    @Extra
    int userId;

    @Pref
    protected UserPrefs prefs;

    @ViewById(R.id.toolbarNeighborHome)
    protected Toolbar toolbar;
    @ViewById(R.id.nivAvatar)
    protected NetworkImageView avatarView;
    @ViewById(R.id.tvName)
    protected TextView nameView;
    @ViewById(R.id.tvTitle)
    protected TextView titleView;
    @ViewById(R.id.btnFollow)
    protected Button followButton;
    @ViewById(R.id.tvAddress)
    protected TextView addressView;
    @ViewById(R.id.rlJob)
    protected RelativeLayout jobLayout;
    @ViewById(R.id.tvJob)
    protected TextView jobView;
    @ViewById(R.id.rlSkill)
    protected RelativeLayout skillLayout;
    @ViewById(R.id.tvSkill)
    protected TextView skillView;
    @ViewById(R.id.rlSelfIntroduction)
    protected RelativeLayout introLayout;
    @ViewById(R.id.tvSelfIntroduction)
    protected TextView introView;

    /**
     * Kept after binding so onMessageClick can pass it to the chat screen; it stays null if
     * binding failed before head_pic was read.
     */
    private String avatarUrl;
    private boolean followed;

    @AfterViews
    protected void loadProfile() {
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Any runtime failure in parsing or binding is printed and swallowed. Views bound before
        // the failure keep their values and the rest stay as the layout made them. A key missing
        // from data also ends up here, because data.get then returns null.
        try {
            bindProfile(new JsonParser().parse(getIntent().getStringExtra("neighbor_info")).getAsJsonObject());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void bindProfile(JsonObject profile) {
        JsonObject data = profile.getAsJsonObject("data");
        avatarUrl = data.get("head_pic").getAsString();
        avatarView.setImageUrl(avatarUrl, VolleyManager.getInstance(this).getImageLoader());
        nameView.setText(data.get("nickname").getAsString());
        // Gender 1 gets the male icon; any other value, such as 0 or 2, gets the female icon.
        nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, data.get("gender").getAsInt() == 1 ? R.drawable.ic_neighbor_male : R.drawable.ic_neighbor_female, 0);
        titleView.setText(data.get("title").getAsString());
        titleView.setCompoundDrawablesWithIntrinsicBounds(ExperienceLevels.getExperienceLevelIcon(data.get("level").getAsInt()), 0, 0, 0);
        // instanceof is false for JSON null and for objects or arrays, so in those cases the
        // address view keeps its layout text.
        if (data.get("address") instanceof JsonPrimitive) {
            addressView.setText(data.get("address").getAsString());
        }
        // Each optional row is hidden when its value is JSON null or the empty string and shown
        // otherwise; the key itself must be present.
        if (data.get("profession").isJsonNull() || data.get("profession").getAsString().isEmpty()) {
            jobLayout.setVisibility(View.GONE);
        } else {
            jobView.setText(data.get("profession").getAsString());
            jobLayout.setVisibility(View.VISIBLE);
        }
        if (data.get("label").isJsonNull() || data.get("label").getAsString().isEmpty()) {
            skillLayout.setVisibility(View.GONE);
        } else {
            // Commas become spaces, so cooking,guitar shows as cooking guitar.
            skillView.setText(data.get("label").getAsString().replaceAll(",", " "));
            skillLayout.setVisibility(View.VISIBLE);
        }
        if (data.get("signature").isJsonNull() || data.get("signature").getAsString().isEmpty()) {
            introLayout.setVisibility(View.GONE);
        } else {
            introView.setText(data.get("signature").getAsString());
            introLayout.setVisibility(View.VISIBLE);
        }

        // Sets both the button and followed, which decides whether the next tap follows or
        // unfollows.
        updateFollowButton(data.get("focused").getAsBoolean());
    }

    private void toggleFollow(boolean enable) {
        new FocusUserManager().setFocus(this, enable, userId, new FocusUserManager.FocusCallback() {
            @Override
            public void onResult(boolean success, boolean result) {
                // On failure nothing changes, so the button and followed keep their current state.
                // On success the button shows the result the server returns, not the requested
                // value.
                if (success) {
                    updateFollowButton(result);
                }
            }
        });
    }

    private void updateFollowButton(boolean following) {
        followed = following;
        if (following) {
            followButton.setText(getString(R.string.neighbor_home_followed));
            followButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_followed, 0, 0, 0);
        } else {
            followButton.setText(getString(R.string.neighbor_home_follow));
            followButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow, 0, 0, 0);
        }
    }

    @Click(R.id.btnMessage)
    protected void onMessageClick() {
        Intent intent = new Intent(this, ChatActivity_.class);
        intent.putExtra("friend_id", String.valueOf(userId));
        // The name is read from the view, so it is whatever bindProfile set, or the layout's text
        // if binding failed.
        intent.putExtra("friend", nameView.getText().toString());
        intent.putExtra("avatar", avatarUrl);
        startActivity(intent);
    }

    @Click(R.id.btnFollow)
    protected void onFollowClick() {
        toggleFollow(!followed);
    }

    @Click(R.id.btnPresentedTopics)
    protected void onPresentedTopicsClick() {
        // The two topic screens read different extra keys, each as an int: the presented-topics
        // screen reads user_id and the participated-topics screen reads neighbor_id.
        NeighborPresentedTopicActivity_.intentFor(this).extra("user_id", userId).start();
    }

    @Click(R.id.btnParticipatedTopics)
    protected void onParticipatedTopicsClick() {
        NeighborParticipatedTopicActivity_.intentFor(this).extra("neighbor_id", userId).start();
    }

    @Override
    public String getPageId() {
        return "10006";
    }
}

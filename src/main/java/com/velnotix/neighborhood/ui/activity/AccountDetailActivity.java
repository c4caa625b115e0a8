/*
 * Shows the signed-in user's account level screen. The avatar and nickname come from preferences,
 * the title and level come from the shared personal data, and the experience figures, level
 * thresholds and tasks come from the user/userInfo request. The activity registers with
 * PersonalDataManager once its views are ready and unregisters in onDestroy. Each onDataLoaded
 * call updates the title, level icon and privilege rows, then calls loadUserInfo, so accountTitle
 * is set before the level panel uses it. Task buttons either open the personal info screen for a
 * result or submit the user's room; a successful room submission fetches personal data again,
 * which runs the whole update chain once more.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.ExperienceHint;
import com.velnotix.neighborhood.ui.view.ExperienceLevelPanel;
import com.velnotix.neighborhood.ui.view.ExperienceTaskPanel;
import com.velnotix.neighborhood.ui.view.LoadingDialog;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import unnamed.ExperienceLevels;
import unnamed.PersonalDataManager;
import unnamed.TaskInfo;
import unnamed.UserPrefs;
import unnamed.VolleyManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

@EActivity(R.layout.activity_account_detail)
public class AccountDetailActivity extends BaseActivity2 implements
        PersonalDataManager.DataListener {

    @ViewById(R.id.clRoot)
    protected CoordinatorLayout rootLayout;
    @ViewById(R.id.toolbarAccountDetail)
    protected Toolbar toolbar;
    @ViewById(R.id.nivAvatar)
    protected NetworkImageView avatar;
    @ViewById(R.id.tvName)
    protected TextView nameText;
    @ViewById(R.id.tvTitle)
    protected TextView titleText;
    @ViewById(R.id.tvExperience)
    protected TextView experienceText;
    @ViewById(R.id.tvRequiredExperience)
    protected TextView requiredExperienceText;
    @ViewById(R.id.experienceLevelPanel)
    protected ExperienceLevelPanel experienceLevelPanel;
    @ViewById(R.id.tvExperienceDifference)
    protected TextView experienceDifferenceText;
    @ViewById(R.id.llPrivilege)
    protected LinearLayout privilegeLayout;
    @ViewById(R.id.experienceTaskPanel)
    protected ExperienceTaskPanel experienceTaskPanel;
    @ViewById(R.id.experienceHint)
    protected ExperienceHint experienceHint;

    @Pref
    protected UserPrefs prefs;

    /**
     * Title from the latest personal data. The level panel, the experience detail screen and the
     * upgrade hint all read it.
     */
    private String accountTitle;
    /**
     * Last level applied to the title icon and privilege rows. Starting at -1 makes the first
     * onDataLoaded apply them.
     */
    private int level = -1;
    /**
     * Experience threshold for each level from user/userInfo, with index 0 holding level 1. It
     * stays null until that request succeeds, and in that case openExperienceDetail passes null.
     */
    private int[] experienceLevels;

    private LoadingDialog loadingDialog;

    @AfterViews
    protected void setupViews() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
        loadingDialog = new LoadingDialog(this);
        avatar.setDefaultImageResId(R.drawable.ic_personal_avatar);
        avatar.setErrorImageResId(R.drawable.ic_personal_avatar);
        avatar.setImageUrl(prefs.avatar().get(), VolleyManager.getInstance(this).getImageLoader());
        nameText.setText(prefs.nickname().get());
        experienceTaskPanel.setOnTaskButtonClickListener(new ExperienceTaskPanel.OnTaskButtonClickListener() {
            @Override
            public void onTaskClick(View view, TaskInfo task) {
                // Task types arrive as strings. "1" opens the personal info screen with request
                // code 1, whose result reaches onExperienceResult. "2" submits a room, first
                // asking for one when none is stored. Any other type does nothing.
                switch (task.type) {
                    case "1":
                        startActivityForResult(new Intent(AccountDetailActivity.this, PersonalInfoActivity_.class), 1);
                        break;
                    case "2":
                        String room = prefs.room().get();
                        if (room.isEmpty()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(AccountDetailActivity.this);
                            builder.setTitle(R.string.set_agent_info_dialog_room_edit_text_hint);
                            builder.setView(R.layout.dialog_set_agent_info);
                            // A null listener here only adds the button. The real listener is
                            // attached after show() so that pressing OK with an empty field leaves
                            // the dialog open instead of closing it.
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.setNegativeButton(android.R.string.cancel, null);
                            final AlertDialog dialog = builder.show();
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The input field lives in the dialog's window, so without a
                                    // window there is nothing to read and the dialog is simply
                                    // closed.
                                    Window window = dialog.getWindow();
                                    if (window == null) {
                                        dialog.dismiss();
                                        return;
                                    }
                                    EditText etRoom = (EditText) window.getDecorView().findViewById(R.id.etRoom);
                                    String text = etRoom.getText().toString();
                                    if (!text.isEmpty()) {
                                        dialog.dismiss();
                                        submitRoom(text);
                                    } else {
                                        // A duration of -1 is Snackbar.LENGTH_SHORT.
                                        Snackbar.make(rootLayout, R.string.set_agent_info_dialog_room_hint, -1).show();
                                    }
                                }
                            });
                        } else {
                            submitRoom(room);
                        }
                        break;
                }
            }
        });
        // Paired with removeListener in onDestroy. Data delivered through this listener drives
        // onDataLoaded and, from there, loadUserInfo.
        PersonalDataManager.getInstance().addListener(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PersonalDataManager.getInstance().removeListener(this);
    }

    @Click(R.id.llExperience)
    protected void openExperienceDetail() {
        Intent intent = new Intent(this, AccountExperienceActivity_.class);
        // Passes the values as currently displayed, so before user info loads these are whatever
        // the text views already hold.
        intent.putExtra("exp", experienceText.getText());
        intent.putExtra("required_exp", requiredExperienceText.getText());
        intent.putExtra("exp_reg", experienceLevels);
        intent.putExtra("title", accountTitle);
        startActivity(intent);
    }

    @Click(R.id.llPrivilegeHeader)
    protected void openPrivilegePage() {
        startActivity(new Intent(this, AccountPrivilegeActivity_.class));
    }

    private void loadUserInfo() {
        new ApiRequest(this)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(JsonObject response) {
                        JsonObject data = response.getAsJsonObject("data");
                        experienceText.setText(data.get("experience").getAsString());
                        requiredExperienceText.setText(data.get("experience_need").getAsString());
                        // Experience still needed for the next level: experience_need 500 and
                        // experience 320 give 180. When the difference is zero or negative, the
                        // difference text is left as it was.
                        int difference = data.get("experience_need").getAsInt() - data.get("experience").getAsInt();
                        if (difference > 0) {
                            experienceDifferenceText.setText(getString(R.string.account_detail_experience_difference, difference));
                        }
                        Gson mapper = new Gson();
                        experienceLevels = mapper.fromJson(data.getAsJsonArray("experience_level"), int[].class);
                        experienceLevelPanel.clearLevels();
                        // Levels are 1-based while the array is 0-based, so [0, 100, 300] adds
                        // level 1 at 0, level 2 at 100 and level 3 at 300. The panel is cleared
                        // first so repeated loads do not stack levels.
                        for (int i = 1; i <= experienceLevels.length; i++) {
                            experienceLevelPanel.addLevel(i, experienceLevels[i - 1],
                                    ExperienceLevels.getExperienceLevelIcon(i),
                                    ExperienceLevels.getExperienceLevelColor(AccountDetailActivity.this, i));
                        }
                        experienceLevelPanel.setExperience(data.get("experience").getAsInt(), accountTitle);
                        // Old task views are removed for the same reason, since this runs after
                        // every onDataLoaded.
                        experienceTaskPanel.removeAllViews();
                        for (TaskInfo task : mapper.fromJson(data.getAsJsonArray("task"), TaskInfo[].class)) {
                            experienceTaskPanel.addTask(task);
                        }
                    }
                })
                .request(Request.Method.POST, "user/userInfo");
    }

    private void submitRoom(final String room) {
        loadingDialog.show();
        // The chosen room is the only body field of the user/becomeFetcher request.
        HashMap<String, String> body = new HashMap<>();
        body.put("room", room);
        new ApiRequest(this)
                .setParams(body)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                    @Override
                    public void onStart() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(JsonObject response) {
                        // On success the account is stored as type 2 with its room, and personal
                        // data is fetched again so onDataLoaded refreshes this screen. A local
                        // ACTION_PARCEL_UPDATE broadcast with prepare_agent set to true then
                        // reaches any receivers of that action.
                        prefs.accountType().put(2);
                        prefs.room().put(room);
                        PersonalDataManager.getInstance().fetchPersonalData(AccountDetailActivity.this);
                        LocalBroadcastManager.getInstance(AccountDetailActivity.this)
                                .sendBroadcast(new Intent("com.velnotix.neighborhood.ACTION_PARCEL_UPDATE").putExtra("prepare_agent", true));
                    }
                })
                .request(Request.Method.POST, "user/becomeFetcher");
    }

    @OnActivityResult(1)
    protected void onExperienceResult(int resultCode, @OnActivityResult.Extra("exp") int experience) {
        // Only a successful return carrying a positive "exp" extra shows the gained-experience
        // hint.
        if (resultCode == RESULT_OK && experience > 0) {
            experienceHint.showExperience(experience);
        }
    }

    @Override
    public void onDataLoaded(JsonObject data) {
        accountTitle = data.get("title").getAsString();
        // Keeps accountTitle non-null for the text view and for the extras it later feeds.
        accountTitle = accountTitle == null ? "" : accountTitle;
        titleText.setText(accountTitle);
        int level = data.get("level").getAsInt();
        // The local level shadows the field, and the icon and privilege rows change only when the
        // level differs. Child i is enabled when i < level, so level 3 enables the first three
        // privilege rows and disables the rest.
        if (this.level != level) {
            this.level = level;
            titleText.setCompoundDrawablesWithIntrinsicBounds(ExperienceLevels.getExperienceLevelIcon(level), 0, 0, 0);
            int count = privilegeLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                privilegeLayout.getChildAt(i).setEnabled(i < level);
            }
        }
        loadUserInfo();
        // The upgrade hint is shown once. It opens with the current level and title, then the flag
        // is removed so later loads skip it.
        if (prefs.accountLevelUpgraded().get()) {
            Intent args = new Intent(AccountDetailActivity.this, AccountLevelUpgradeHintActivity_.class);
            args.putExtra("level", level);
            args.putExtra("title", accountTitle);
            startActivity(args);
            prefs.accountLevelUpgraded().remove();
        }
    }
}

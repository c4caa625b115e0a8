/*
 * Runs sign-up as a chain of fragments in flContent: estate, address, profile, account, captcha,
 * then a POST to common/register. Each fragment gets the shared formData map and the next step
 * number; when it reports back through onResponse, the following fragment replaces it on the back
 * stack. When step 5 is reported, the form is submitted. On success the login is saved, the chat
 * service starts, and MainActivity opens in a fresh task. Leaving without logging in reports a
 * tracking event from onDestroy.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.service.ChatService;
import com.velnotix.neighborhood.ui.fragment.AddressFragment;
import com.velnotix.neighborhood.ui.fragment.EstateFragment;
import com.velnotix.neighborhood.ui.fragment.EstateFragmentWithViews;
import com.velnotix.neighborhood.ui.fragment.RegisterAccountFragment;
import com.velnotix.neighborhood.ui.fragment.RegisterCaptchaFragment;
import com.velnotix.neighborhood.ui.fragment.RegisterProfileFragment;
import com.velnotix.neighborhood.ui.view.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.ApiResultCallback;
import unnamed.BaseRequestBuilder;
import unnamed.EventRecord;
import unnamed.EventTracker;
import unnamed.UserPrefs;
import unnamed.UserSessionHelper;

@EActivity(R.layout.activity_register)
public class RegisterBaseActivity extends BaseActivity2 implements ApiResultCallback {

    @ViewById(R.id.toolbarRegister)
    protected Toolbar toolbar;
    @Pref
    protected UserPrefs userPrefs;

    private LoadingDialog loadingDialog;
    /**
     * Collects every step's answers; it is passed to each fragment and sent as the register
     * request parameters.
     */
    private HashMap<String, String> formData = new HashMap<>();

    @AfterViews
    protected void initViews() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadingDialog = new LoadingDialog(this);

        // The estate step is added without a back stack entry, so pressing Back on it finishes the
        // activity.
        EstateFragment estateFragment = new EstateFragmentWithViews();
        Bundle args = new Bundle(1);
        args.putString("header_content", getString(R.string.register_estate_introduction));
        estateFragment.setArguments(args);
        estateFragment.setSelectionListener(this, 1, formData);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.flContent, estateFragment, estateFragment.getFragmentName()).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only fires when the activity is really finishing, not on a configuration change, and the
        // user never logged in. The event carries the chosen address_id, or failing that the
        // estate_id.
        if (isFinishing() && !userPrefs.hasLogin().get()) {
            EventRecord eventRecord = new EventRecord();
            eventRecord.currentPage = "10013";
            eventRecord.nextPage = "10014";
            eventRecord.eventItem = 101;
            eventRecord.eventCode = "001";
            if (formData.containsKey("address_id")) {
                eventRecord.contentId = formData.get("address_id");
            } else {
                eventRecord.contentId = formData.get("estate_id");
            }
            EventTracker.getInstance().reportCommon(this, eventRecord);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back: it returns to the previous step or leaves on the first
                // one.
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void submitRegistration() {
        // A second submission is ignored while the dialog from the first one is still showing.
        if (loadingDialog.isShowing()) {
            return;
        }
        loadingDialog.show();

        ApiRequest apiRequest = new ApiRequest(this);
        apiRequest.setParams(formData).setListener(
                new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                    @Override
                    public void onStart() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(JsonObject result) {
                        // The login flag and session data are saved before goToMain, and telephone
                        // and gender come from the submitted form.
                        userPrefs.hasLogin().put(true);
                        JsonObject data = result.getAsJsonObject("data");
                        UserSessionHelper.saveLoginInfo(RegisterBaseActivity.this, data, userPrefs);
                        userPrefs.user().put(formData.get("telephone"));
                        userPrefs.sex().put(Integer.valueOf(formData.get("gender")));
                        goToMain();
                    }
                }
        ).request(Request.Method.POST, "common/register");
    }

    private void goToMain() {
        // Connects the chat service for the new account. The two flags clear this task, so Back
        // from MainActivity does not return to registration.
        startService(new Intent(this, ChatService.class)
                .setAction("com.velnotix.neighborhood.ACTION_CONNECT")
                .putExtra("new", true));
        startActivity(new Intent(this, MainActivity_.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override
    public void onResponse(ApiResponse response, int step, Map<String, String> data) {
        // Only new or changed entries from the step are merged.
        if (!formData.equals(data)) {
            formData.putAll(data);
        }

        // Step n, once finished, opens the fragment for step n+1, which reports back with n+1;
        // steps 1 to 4 each add a back stack entry.
        switch (step) {
            case 1:
                AddressFragment locationFragment = new AddressFragment();
                locationFragment.setCallback(this, 2, formData);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.flContent, locationFragment, locationFragment.getPageName())
                        .addToBackStack(locationFragment.getPageName()).commit();
                break;
            case 2:
                RegisterProfileFragment profileFragment = new RegisterProfileFragment();
                profileFragment.setCallback(this, 3, formData);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.flContent, profileFragment, profileFragment.getFragmentName())
                        .addToBackStack(profileFragment.getFragmentName()).commit();
                break;
            case 3:
                RegisterAccountFragment accountFragment = new RegisterAccountFragment();
                accountFragment.setCallback(this, 4, formData);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.flContent, accountFragment, accountFragment.getFragmentName())
                        .addToBackStack(accountFragment.getFragmentName()).commit();
                break;
            case 4:
                RegisterCaptchaFragment captchaFragment = new RegisterCaptchaFragment();
                captchaFragment.setCallback(this, 5, formData);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.flContent, captchaFragment, captchaFragment.getFragmentName())
                        .addToBackStack(captchaFragment.getFragmentName()).commit();
                break;
            case 5:
                // Step 5 is the captcha step; completing it submits the collected form.
                submitRegistration();
                break;
        }
    }

    @Override
    public String getPageId() {
        return "10004";
    }
}

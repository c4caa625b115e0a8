/*
 * Hosts the expert application web page and relays skill choices between the page and
 * SkillActivity_. setupPage sets up the toolbar, creates the loading dialog, and loads the page
 * with the stored token and expert status. The page calls selectLabels to open the skill picker
 * under request code 1. pushSkills sends the picked skills back into the page by calling its
 * setLabels script function. applySuccess records the new status in prefs, and the next page load
 * reads it.
 */
package com.velnotix.neighborhood.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.annotation.Keep;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.LoadingDialog;

import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONArray;

import com.google.gson.Gson;
import unnamed.UserPrefs;

@EActivity(R.layout.activity_expert_apply)
@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
public class ExpertApplyActivity extends BaseActivity2 {
    @Pref
    protected UserPrefs prefs;

    @ViewById(R.id.clRoot)
    protected CoordinatorLayout rootLayout;
    @ViewById(R.id.toolbarTatsujinApply)
    protected Toolbar toolbar;
    @ViewById(R.id.wvTatsujinApply)
    protected WebView webView;
    // Created in setupPage before loadUrl shows it. onPageFinished dismisses it.
    private LoadingDialog loadingDialog;

    @AfterViews
    protected void setupPage() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // 准备 loading
        loadingDialog = new LoadingDialog(this);

        loadUrl("http://app.example/" + String.format(Locale.US,
                "webView/index/talents?token=%s&tatsujin_status=%d", prefs.token().get(), prefs.expert().get()));
    }

    // Each call shows the dialog, reapplies the settings, and replaces both clients before
    // loading.
    private void loadUrl(String url) {
        loadingDialog.show();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingDialog.dismiss();
                toolbar.setTitle(view.getTitle());
            }
        });
        webView.loadUrl(url);
        webView.addJavascriptInterface(this, "bridge");
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    @Keep
    public void selectLabels() {
        // The no-argument form forwards an empty JSON array, so the picker opens with an empty
        // skills array.
        selectLabels("[]");
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    @Keep
    public void selectLabels(String json) {
        // The JSON must be an array of strings. A parse result of null is passed on as a null
        // extra.
        String[] skills = new Gson().fromJson(json, String[].class);
        startActivityForResult(new Intent(this, SkillActivity_.class)
                .putExtra("skills", skills), 1);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    @Keep
    public void applySuccess() {
        // 记录达人申请状态
        prefs.expert().put(1);
    }

    @OnActivityResult(1)
    public void pushSkills(int resultCode, @OnActivityResult.Extra("skills") String[] skills) {
        // Nothing is sent back to the page when the picker is cancelled or returns no skills.
        if (resultCode == RESULT_OK && skills != null) {
            JSONArray skillArray = new JSONArray();
            for (String skill : skills) {
                skillArray.put(skill);
            }
            // JSONArray's text form is a JSON array literal with quoted strings, so ["a","b"]
            // becomes javascript:setLabels(["a","b"]).
            webView.loadUrl("javascript:setLabels(" + skillArray + ")");
        }
    }
}

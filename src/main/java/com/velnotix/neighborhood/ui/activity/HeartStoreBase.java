/*
 * Shows a store page in a WebView under a toolbar. The URL comes from the "url" intent extra, or
 * else from a POST to common/getStoreUrl whose "data" string is loaded. Loading turns on
 * JavaScript, zoom controls and DOM storage, and sets the toolbar title from each finished page.
 * Back and Up first step back through the web history before leaving the screen.
 */
package com.velnotix.neighborhood.ui.activity;

import android.annotation.SuppressLint;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Request;
import com.velnotix.neighborhood.R;

import java.util.HashMap;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import unnamed.UserPrefs;
import com.google.gson.JsonObject;

@EActivity(R.layout.activity_heart_store)
public class HeartStoreBase extends BaseActivity2 {

    @ViewById(R.id.clRoot)
    protected CoordinatorLayout rootLayout;
    @ViewById(R.id.toolbarHeartStore)
    protected Toolbar toolbar;
    @Pref
    protected UserPrefs prefs;

    @ViewById(R.id.wvHeartStore)
    protected WebView webView;

    private String storeUrl;

    @AfterInject
    protected void readIntentUrl() {
        storeUrl = getIntent().getStringExtra("url");
    }

    @AfterViews
    protected void setupViews() {
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // This title only applies until a page finishes loading, because onPageFinished then
            // replaces it with the page title.
            String title = getIntent().getStringExtra("init_title");
            if (!TextUtils.isEmpty(title)) {
                actionBar.setTitle(title);
            }
        }

        if (!TextUtils.isEmpty(storeUrl)) {
            loadWebPage(storeUrl);
        } else {
            loadStoreUrl();
        }
    }

    @Override
    public void onBackPressed() {
        // While the WebView has history, Back moves to the previous page instead of closing the
        // screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up goes through onBackPressed, so it also steps back through the web history first.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void loadStoreUrl() {
        HashMap<String, String> params = new HashMap<>();
        String type = getIntent().getStringExtra("function");
        // The "function" extra is sent as "type" only when it is non-empty; otherwise the request
        // has no params.
        if (!TextUtils.isEmpty(type)) {
            params.put("type", type);
        }
        new ApiRequest(this)
                .setParams(params)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(JsonObject data) {
                        String url = data.get("data").getAsString();
                        // An empty URL hides the WebView instead of loading it.
                        if (TextUtils.isEmpty(url)) {
                            webView.setVisibility(View.GONE);
                        } else {
                            loadWebPage(url);
                        }
                    }
                })
                .request(Request.Method.POST, "common/getStoreUrl");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebPage(String url) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                toolbar.setTitle(view.getTitle());
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public String getPageId() {
        return "10009";
    }
}

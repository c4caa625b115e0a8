/*
 * Shows a contact-address web page inside a WebView and hands the address the page picks back to
 * the caller. After the views are bound, setupWebView sets up the toolbar and the WebView, exposes
 * this activity to page script as "bridge", and loads the address list with the stored token and
 * the contact id from the intent. Each time a page finishes, the toolbar takes the page title, and
 * the add item shows only on the list page. Choosing add loads the add-address page. The page
 * returns a choice by calling getInformation with JSON, which ends the activity with RESULT_OK.
 */
package com.velnotix.neighborhood.ui.activity;

import android.annotation.SuppressLint;
import android.support.annotation.Keep;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.velnotix.neighborhood.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.ContactAddress;
import unnamed.UserPrefs;

@EActivity(R.layout.activity_common_participant_info)
public class CommonParticipantInfoActivity extends BaseActivity2 {
    @Pref
    protected UserPrefs prefs;

    @ViewById(R.id.toolbarCommonParticipantInfo)
    protected Toolbar toolbar;
    @ViewById(R.id.wvCommonParticipantInfo)
    protected WebView webView;
    /**
     * Assigned in onCreateOptionsMenu and read in onPageFinished to show or hide the add action.
     */
    private MenuItem addMenuItem;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @AfterViews
    protected void setupWebView() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                toolbar.setTitle(view.getTitle());
                // This is a prefix match on the same string the list URL is built from, so the add
                // item is visible on the list page and hidden on any other page, such as the
                // add-address page.
                addMenuItem.setVisible(url.startsWith("http://app.example/webView/index/addressList?new=1&"));
            }
        });
        // Every @JavascriptInterface method of this activity becomes callable from page script
        // under this name, for example bridge.getInformation(json).
        webView.addJavascriptInterface(this, "bridge");

        Map<String, Object> params = new HashMap<>();
        params.put("token", prefs.token().get());
        // When the extra is absent, -1 is used and is still sent as contact_id=-1.
        params.put("contact_id", getIntent().getIntExtra("common_participant_info_id", -1));
        webView.loadUrl("http://app.example/" + appendParams("webView/index/addressList?new=1&", params));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common_participant_info, menu);
        addMenuItem = menu.findItem(R.id.actionAdd);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The up arrow behaves like back, so it first steps back through the WebView history.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.actionAdd:
                Map<String, Object> params = new HashMap<>();
                params.put("token", prefs.token().get());
                // The base here already includes the host, unlike the list URL, which is prefixed
                // after appendParams returns.
                webView.loadUrl(appendParams("http://app.example/webView/index/addAddress?new=1&", params));
                // falls through to the default handling
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and only leaves the activity once there is nothing to
        // go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    @Keep
    public void getInformation(String json) {
        // When parsing yields null, the activity stays open and sets no result.
        ContactAddress contactAddress = new Gson().fromJson(json, ContactAddress.class);
        if (contactAddress != null) {
            // The result reuses the intent that started this activity, with the parsed address
            // added under "participant_info".
            setResult(RESULT_OK, getIntent()
                    .putExtra("participant_info", contactAddress));
            finish();
        }
    }

    /**
     * Appends "key=value&" for every entry and adds no separator of its own, so the base must
     * already end in '?' or '&'. The result always ends with '&'. A null or empty map returns the
     * base unchanged. Values go through StringBuilder.append(Object), so a null value becomes the
     * text "null".
     */
    private String appendParams(String url, Map<String, Object> params) {
        if (params == null || params.isEmpty()) return url;
        StringBuilder builder = new StringBuilder(url);
        for (String key : params.keySet())
            builder.append(key)
                    .append('=')
                    .append(params.get(key))
                    .append('&');
        return builder.toString();
    }
}

package com.velnotix.neighborhood.ui.activity;

import android.annotation.SuppressLint;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnotix.neighborhood.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Shows a web page in a WebView under a toolbar. The page is the "url" extra; the title is the
 * "title" extra, or else the loaded page's own title.
 */
@EActivity(R.layout.activity_browser)
public class BaseWebActivity extends BaseActivity2 {
    @ViewById(R.id.toolbarBrowser)
    protected Toolbar toolbar;
    @ViewById(R.id.wvBrowser)
    protected WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @AfterViews
    protected void setupViews() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        final String title = getIntent().getStringExtra("title");
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (!TextUtils.isEmpty(title)) {
                actionBar.setTitle(title);
            }
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Without a "title" extra the toolbar follows the page's own title.
                if (TextUtils.isEmpty(title)) {
                    toolbar.setTitle(view.getTitle());
                }
            }
        });
        setupJsBridge(webView);
        String url = getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /**
     * Pages whose script talks to the app add their JavaScript interface here, before the page
     * loads. A plain page has none.
     */
    protected void setupJsBridge(WebView webView) {
    }

    @Override
    public void onBackPressed() {
        // Back steps through web history first and leaves the screen only when no page is left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

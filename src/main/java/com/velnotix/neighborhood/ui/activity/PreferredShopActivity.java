/*
 * Browser screen whose page can open a topic by calling send on the object named bridge; send
 * builds a Topic holding only that id and starts the topic detail screen with it.
 */
package com.velnotix.neighborhood.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.annotation.Keep;
import android.view.Menu;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import unnamed.Topic;

public class PreferredShopActivity extends BrowserActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @SuppressLint("AddJavascriptInterface")
    @Override
    protected void setupJsBridge(WebView webView) {
        webView.addJavascriptInterface(this, "bridge");
    }

    @JavascriptInterface
    @Keep
    public void send(String content) {
        Topic topic = new Topic();
        // Takes decimal text only, e.g. "42" gives topicId 42; any other text makes parseInt throw
        // NumberFormatException out of send.
        topic.topicId = Integer.parseInt(content);
        startActivity(new Intent(this, TopicDetailActivity_.class).putExtra("topic", topic));
    }
}

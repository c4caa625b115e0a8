/*
 * Browser screen that lets its page start WeChat shares and, for lottery topics, reports share
 * progress to the server. The page calls share on the bridge object with JSON; share logs an
 * event, starts the lottery share when actionType is 1, and passes title, desc, url and thumbnail
 * to WeChatShareHelper. Results come back through a ShareResultReceiver registered in onCreate and
 * unregistered in onDestroy, or through onStart while a lottery share is still pending. actionType
 * comes from the action_type extra and becomes 2 once the success dialog shows.
 */
package com.velnotix.neighborhood.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.annotation.Keep;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.broadcast.ShareResultReceiver;

import java.util.HashMap;

import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import unnamed.EventRecord;
import unnamed.EventTracker;
import unnamed.ImageSource;
import unnamed.WeChatShareHelper;

public class ShareableBrowserActivity extends BrowserActivity {
    /**
     * 0 unless the action_type extra is set; values 1 to 3 pick the share channel and event item,
     * and 1 or 2 also drive the lottery calls.
     */
    private int actionType = 0;
    /**
     * Set when a lottery share starts; cleared by the first of a receiver result, a moments share
     * or the next onStart.
     */
    private boolean shareInProgress;
    private ShareResultReceiver shareResultReceiver = new ShareResultReceiver() {


        @Override
        protected void onShareResult(boolean success) {
            // Cleared on failure too, so onStart does not later count this share as a success.
            shareInProgress = false;
            if (!success) {
                return;
            }

            ShareableBrowserActivity.this.setResult(RESULT_OK);

            // Action 1 shows the dialog, which switches actionType to 2, then finishes the
            // lottery; action 2 only finishes it; 0 and 3 do nothing more.
            switch (actionType) {
                case 1:
                    showSuccessDialog();
                    // falls through: the lottery share is finished as well
                case 2:
                    finishLottery();
                    break;
            }
        }
    };

    @SuppressLint("AddJavascriptInterface")
    @Override
    protected void setupJsBridge(WebView webView) {
        webView.addJavascriptInterface(this, "bridge");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A lottery share still pending when the screen returns is taken as a success; unlike the
        // receiver path, finishLottery is not called here.
        if (shareInProgress) {
            shareInProgress = false;
            setResult(RESULT_OK);
            showSuccessDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the value is set before any base setup runs; a missing
        // extra gives 0.
        actionType = getIntent().getIntExtra("action_type", 0);
        shareResultReceiver.registerShareResultReceiver(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shareResultReceiver.unregisterShareResultReceiver(this);
    }

    @JavascriptInterface
    @Keep
    public void share(String data) {
        EventRecord record = new EventRecord();
        // Both page fields use the channel, e.g. "10010" for actions 1 and 2; contentId becomes
        // "0" when the content_id extra is absent.
        record.currentPage = getShareChannel();
        record.nextPage = getShareChannel();
        record.eventCode = "001";
        record.contentId = String.valueOf(getIntent().getIntExtra("content_id", 0));

        // The lottery start request goes out before the JSON is parsed, so it is sent even when
        // the data then fails to parse.
        if (actionType == 1) {
            shareInProgress = true;
            startLottery();
        }
        try {
            // Malformed JSON, a missing key (get returns null) or a non-string value throws a
            // RuntimeException, caught below; the event is then still reported without an
            // eventItem.
            JsonObject json = new JsonParser().parse(data).getAsJsonObject();
            ImageSource source = new ImageSource();
            source.setKey(json.get("title").getAsString());
            source.setLabel(json.get("desc").getAsString());
            source.setTag(json.get("url").getAsString());
            source.setSource(new ImageSource.UrlImageSource(json.get("thumbnail").getAsString()));
            // Any other method value shares nothing and leaves eventItem unset.
            switch (json.get("method").getAsString()) {
                case "shareMoment":
                    // Clearing the flag means onStart shows no dialog for a moments share; only
                    // the receiver can report its success.
                    shareInProgress = false;
                    WeChatShareHelper.getInstance().shareToMoments(this, source);
                    switch (actionType) {
                        case 1:
                        case 2:
                            // Actions 1, 2 and 3 all log 101 for moments and 102 for links; action
                            // 0 leaves eventItem unset.
                            record.eventItem = 101;
                            break;
                        case 3:
                            record.eventItem = 101;
                            break;
                    }
                    break;
                case "shareLink":
                    WeChatShareHelper.getInstance().shareToFriends(this, source);
                    switch (actionType) {
                        case 1:
                        case 2:
                            record.eventItem = 102;
                            break;
                        case 3:
                            record.eventItem = 102;
                            break;
                    }
            }
        } catch (RuntimeException exception) {
            exception.printStackTrace();
        }
        EventTracker.getInstance().reportCommon(this, record);
    }

    /**
     * Posts topic_id, taken from the content_id extra, to lottery/startShareFor; this method
     * attaches no response handling.
     */
    private void startLottery() {
        HashMap<String, String> params = new HashMap<>();
        params.put("topic_id", String.valueOf(getIntent().getIntExtra("content_id", 0)));
        BaseRequestBuilder<JsonObject> request = new ApiRequest(this)
                .setRedirectToLogin(false)
                .setClearUserOnInvalid(false)
                .setParams(params);
        request.request(Request.Method.POST, "lottery/startShareFor");
    }

    /**
     * Same request as startLottery but to lottery/finishShareFor, sent after a successful lottery
     * share.
     */
    private void finishLottery() {
        HashMap<String, String> params = new HashMap<>();
        params.put("topic_id", String.valueOf(getIntent().getIntExtra("content_id", 0)));
        BaseRequestBuilder<JsonObject> request = new ApiRequest(this)
                .setRedirectToLogin(false)
                .setClearUserOnInvalid(false)
                .setParams(params);
        request.request(Request.Method.POST, "lottery/finishShareFor");
    }

    private void showSuccessDialog() {
        // Switching to 2 keeps the channel at "10010" and makes later successful results only
        // finish the lottery, with no second dialog.
        actionType = 2;
        final ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(R.drawable.img_topic_lottery_share_success);
        image.setClickable(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(image);
        final AlertDialog dialog = builder.show();
        image.setOnTouchListener(new View.OnTouchListener() {
            // A tap released in the top-right corner of the image closes the dialog
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Closes on a release in the top-right fifth: on a 500 by 500 image, x must be
                    // at least 400 and y at most 100.
                    if (motionEvent.getX() >= v.getWidth() * 0.8f && motionEvent.getY() <= v.getHeight() * 0.2f) {
                        dialog.dismiss();
                    }
                }
                // Returning false leaves the event unconsumed, so the image's normal touch
                // handling still runs.
                return false;
            }
        });
    }

    @Override
    public String getShareChannel() {
        // Actions 1 and 2 share "10010", so the channel stays the same after showSuccessDialog
        // moves 1 to 2.
        switch (actionType) {
            case 1:
                return "10010";
            case 2:
                return "10010";
            case 3:
                return "10011";
            default:
                return super.getShareChannel();
        }
    }
}

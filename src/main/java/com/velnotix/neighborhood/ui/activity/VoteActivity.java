/*
 * Hosts a voting web page for one vote id and connects it to native features. The vote id and
 * share payload are read from the launching intent right after injection, before views exist. Once
 * views are bound, the page loads with that id and the stored token. The page calls back through
 * the JavaScript object named "bridge", whose send method either opens the album picker for one
 * picture or shows a list of image URLs in the full-screen picture viewer. A picked picture is
 * confirmed, compressed and posted to voting/upload, and then the page is told to refresh itself.
 */
package com.velnotix.neighborhood.ui.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.Keep;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.android.volley.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.LoadingDialog;
import com.velnotix.neighborhood.ui.view.PictureViewer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.BaseRequestBuilder;
import unnamed.BitmapUtils;
import unnamed.ImageSource;
import unnamed.MultipartPart;
import unnamed.MultipartRequest;
import unnamed.NetworkImageManager;
import unnamed.UserPrefs;
import unnamed.WeChatShareHelper;

@EActivity(R.layout.activity_vote)
public class VoteActivity extends BaseActivity2 {

    @ViewById(R.id.clRoot)
    protected CoordinatorLayout rootLayout;
    @ViewById(R.id.toolbarVoting)
    protected Toolbar toolbar;
    @ViewById(R.id.wvVote)
    protected WebView webView;
    @ViewById(R.id.pictureViewer)
    protected PictureViewer pictureViewer;

    @Pref
    protected UserPrefs prefs;

    private int voteId;
    /**
     * Index of the picture to open first. It is kept between calls, so a current URL that is not
     * in the list reuses the previous index.
     */
    private int currentPictureIndex;

    private LoadingDialog loadingDialog;

    /**
     * Filled by parseShareContent and handed to the share dialog as is. A parse failure leaves
     * only the fields set before it.
     */
    private ImageSource shareContent = new ImageSource();

    @AfterInject
    protected void readVoteId() {
        // Defaults to 0 when the launching intent has no vote_id extra.
        voteId = getIntent().getIntExtra("vote_id", 0);
        parseShareContent();
    }

    private void parseShareContent() {
        try {
            // The share_content extra is a JSON string: title becomes the key, desc the label,
            // thumbnail the image source and url the tag.
            JsonObject object = new JsonParser().parse(getIntent().getStringExtra("share_content")).getAsJsonObject();
            shareContent.setKey(object.get("title").getAsString());
            shareContent.setLabel(object.get("desc").getAsString());
            String url = object.get("thumbnail").getAsString();
            // An empty thumbnail falls back to a bundled share drawable.
            if (TextUtils.isEmpty(url)) {
                shareContent.setSource(new ImageSource.ResourceImageSource(R.drawable.ic_share_activity));
            } else {
                shareContent.setSource(new ImageSource.UrlImageSource(url));
            }
            shareContent.setTag(object.get("url").getAsString());
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
    }

    @AfterViews
    protected void setupViews() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        loadingDialog = new LoadingDialog(this);
        // Locale.US keeps %d in ASCII digits whatever the device locale. Vote id 42 gives
        // voting/votingPage?page_id=42&token= followed by the stored token.
        loadPage("http://api.example/" + String.format(Locale.US, "voting/votingPage?page_id=%d&token=%s", voteId, prefs.token().get()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_vote, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionShare:
                share();
                break;
            default:
                break;
        }
        // Share is handled here, but the item is still passed to the base class.
        return super.onOptionsItemSelected(item);
    }

    private void share() {
        WeChatShareHelper.getInstance().showShareDialog(this, shareContent);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void loadPage(String url) {
        // The loading dialog stays up until onPageFinished dismisses it.
        loadingDialog.show();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingDialog.dismiss();
                // The toolbar title follows the page's own HTML title.
                toolbar.setTitle(view.getTitle());
            }
        });
        // Exposes this activity's @JavascriptInterface methods to page script as bridge, so the
        // page calls bridge.send with a JSON string.
        webView.addJavascriptInterface(this, "bridge");
        webView.loadUrl(url);
    }

    @JavascriptInterface
    @Keep
    public void send(String data) {
        try {
            JsonObject object = new JsonParser().parse(data).getAsJsonObject();
            String target = object.get("to").getAsString();
            switch (target) {
                case "Upload":
                    // Opens the album in single-choice mode with request code 1. The chosen path
                    // comes back through onPicturesPicked.
                    startActivityForResult(
                            new Intent(this, AlbumActivity_.class)
                                    .putExtra("multi_choice", false)
                                    .putExtra("multi_choice_max_select", 1),
                            1);
                    break;
                case "Album":
                    // Expects imageUrls as an array of strings and current as the URL to open
                    // first.
                    JsonArray urls = object.getAsJsonArray("imageUrls");
                    String current = object.get("current").getAsString();
                    ArrayList<String> images = new ArrayList<>();
                    for (int i = 0; i < urls.size(); i++) {
                        images.add(urls.get(i).getAsString());
                    }
                    showPictures(images, current);
                    break;
                default:
                    break;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @OnActivityResult(1)
    public void onPicturesPicked(int resultCode, @OnActivityResult.Extra("path") final String[] paths) {
        // Only a successful pick of exactly one path is offered for upload, and only after the
        // user confirms.
        if (resultCode == RESULT_OK && paths != null && paths.length == 1) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.vote_upload_pictures_dialog_message)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            uploadPicture(paths[0]);
                        }
                    })
                    .show();
        }
    }

    private void uploadPicture(String path) {
        final File file = new File(path);
        // A path that no longer exists is skipped without any message.
        if (file.exists()) {
            List<MultipartPart> body = new ArrayList<>();
            MultipartPart part = new MultipartPart();
            part.name = "image";
            // MimeTypeMap maps the jpg extension to image/jpeg.
            part.contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
            // The image is compressed in memory before upload, with 2048 and 300 * 1024 (307,200)
            // passed to BitmapUtils as limits.
            part.data = BitmapUtils.compressFileToBytes(file.getAbsolutePath(), 2048, 300 * 1024);
            part.fileName = createPictureName();
            body.add(part);
            HashMap<String, String> args = new HashMap<>();
            args.put("page_id", String.valueOf(voteId));
            loadingDialog.show();
            new MultipartRequest(this)
                    .setFiles(body)
                    .setParams(args)
                    .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                        @Override
                        public void onStart() {
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onSuccess(JsonObject response) {
                            // On success the page's own refleshPage function is called through a
                            // javascript: URL, so the page redraws with the new picture.
                            webView.loadUrl("javascript:refleshPage()");
                        }
                    })
                    .request(Request.Method.POST, "voting/upload");
        }
    }

    private String createPictureName() {
        // Built from the vote id and the current time in milliseconds: vote 42 at 123456 ms gives
        // voting_42_123456.jpeg.
        return "voting_" + voteId + "_" + Calendar.getInstance().getTimeInMillis() + ".jpeg";
    }

    private void showPictures(final List<String> pictures, String current) {
        // A null or empty list leaves the viewer untouched.
        if (pictures == null || pictures.size() == 0) return;
        for (int i = 0; i < pictures.size(); i++) {
            if (pictures.get(i).equals(current)) {
                currentPictureIndex = i;
                break;
            }
        }
        // JavaScript interface calls arrive on a WebView background thread, so the viewer is
        // configured through post, which runs on the UI thread.
        pictureViewer.post(new Runnable() {
            @Override
            public void run() {
                pictureViewer.setPictureProvider(new PictureViewer.PictureProvider() {
                    @Override
                    public int getCount() {
                        return pictures.size();
                    }

                    @Override
                    public String getPath(int i) {
                        return pictures.get(i);
                    }

                    @Override
                    public Bitmap loadThumbnail(int i, String s) {
                        // No thumbnails are supplied; only full images are fetched, through
                        // NetworkImageManager.
                        return null;
                    }

                    @Override
                    public Bitmap loadFullImage(int i, String s) {
                        return NetworkImageManager.getInstance().getBitmap(VoteActivity.this, s, ImageView.ScaleType.FIT_CENTER);
                    }
                });
                pictureViewer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the viewer closes it.
                        pictureViewer.animateOut();
                    }
                });
                // Opens at the index found above, then animates the viewer in.
                pictureViewer.setCurrentItem(currentPictureIndex, false);
                pictureViewer.animateIn();
            }
        });
    }
}

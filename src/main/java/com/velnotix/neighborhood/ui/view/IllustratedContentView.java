/*
 * Renders a JSON array of text and picture entries as a vertical stack of child views, and records
 * each entry's string in a per-tag list so callers can read back what was shown. setContent first
 * empties both the views and the lists through clearContent, then walks the array, building a
 * selectable, link-aware text view for tag 1 or a placeholder-backed network image view for tag 2.
 * Text styling comes from XML attributes or resource defaults, read once in initAttributes. Clicks
 * on either kind of child are passed to the optional OnContentClickListener with the entry's tag
 * and string.
 */
package com.velnotix.neighborhood.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.activity.BrowserActivity;

import java.util.ArrayList;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import unnamed.VolleyManager;

public class IllustratedContentView extends LinearLayout {

    /**
     * These values match the "tag" field of each JSON entry and are also the keys of contentLists.
     */
    public static final int TAG_TEXT = 1;
    public static final int TAG_PICTURE = 2;

    public interface OnContentClickListener {
        void onContentClick(int tag, View view, String content);
    }



    /**
     * Bottom margin in pixels given to every child, so entries are spaced evenly, read from a
     * dimension resource.
     */
    private int verticalInterval;

    /**
     * Every constructor puts both lists here before anything else, so clearContent and setContent
     * can always find them; getContentList returns null for any other tag.
     */
    private SparseArray<ArrayList<String>> contentLists = new SparseArray<>();

    /**
     * Each constructor seeds both content lists and then calls initAttributes, so the lists and
     * text styling are ready whichever way the view is inflated.
     */
    public IllustratedContentView(Context context) {
        super(context);
        contentLists.put(TAG_TEXT, new ArrayList<String>());
        contentLists.put(TAG_PICTURE, new ArrayList<String>());
        initAttributes(context, null);
    }

    public IllustratedContentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        contentLists.put(TAG_TEXT, new ArrayList<String>());
        contentLists.put(TAG_PICTURE, new ArrayList<String>());
        initAttributes(context, attrs);
    }

    public IllustratedContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        contentLists.put(TAG_TEXT, new ArrayList<String>());
        contentLists.put(TAG_PICTURE, new ArrayList<String>());
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IllustratedContentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        contentLists.put(TAG_TEXT, new ArrayList<String>());
        contentLists.put(TAG_PICTURE, new ArrayList<String>());
        initAttributes(context, attrs);
    }

    /**
     * lineSpacing is extra pixels between text lines, textColor the text color, and textSize a
     * pixel size where 0 means keep the TextView's own default size.
     */
    private int lineSpacing;
    private int textColor;
    private int textSize;
    /**
     * Sets vertical orientation and reads styling; without an attribute set, textSize stays 0, so
     * text views keep their default size.
     */
    private void initAttributes(Context context, AttributeSet attributeSet) {
        setOrientation(VERTICAL);
        verticalInterval = context.getResources().getDimensionPixelSize(
                R.dimen.illustrated_content_view_vertical_interval);
        if (attributeSet != null) {
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.IllustratedContentView);
            // The attributes are read by position 0, 1 and 2, so this order must match
            // R.styleable.IllustratedContentView.
            lineSpacing = a.getDimensionPixelSize(0,
                    context.getResources().getDimensionPixelSize(R.dimen.illustrated_content_view_default_text_line_spacing));
            textColor = a.getColor(1, ContextCompat.getColor(context, R.color.app_text_grey));
            textSize = a.getDimensionPixelSize(2, 0);
            a.recycle();
        } else {
            lineSpacing = context.getResources().getDimensionPixelSize(R.dimen.illustrated_content_view_default_text_line_spacing);
            textColor = ContextCompat.getColor(context, R.color.app_text_grey);
        }
    }

    /**
     * Replaces everything shown; a null array just leaves the view empty. Entries that are not
     * JSON objects or lack "content" are skipped, and a tag other than 1 or 2 matches no case, so
     * nothing is added for it.
     */
    public void setContent(JsonArray members) {
        clearContent();
        if (members == null) return;

        Context context = getContext();
        ImageLoader imageLoader = VolleyManager.getInstance(context).getImageLoader();
        int size = members.size();
        for (int i = 0; i < size; i++) {
            JsonElement node = members.get(i);
            if (!node.isJsonObject()) {
                continue;
            }

            // A new LayoutParams per child, full width and wrapping its height, with the shared
            // vertical interval as bottom margin.
            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = verticalInterval;
            JsonObject object = node.getAsJsonObject();
            if (!object.has("content")) {
                continue;
            }
            // Held final so the click listeners below capture this entry's own string.
            final String tmp = object.get("content").getAsString();
            switch (object.get("tag").getAsInt()) {
                case TAG_TEXT:
                    contentLists.get(TAG_TEXT).add(tmp);
                    TextView textView = new AppCompatTextView(context);
                    textView.setTextColor(textColor);
                    // Only a positive attribute size is applied, in raw pixels, so the default 0
                    // leaves the text size untouched.
                    if (textSize > 0) {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                    textView.setTextIsSelectable(true);
                    // Adds lineSpacing pixels between lines with a multiplier of 1, so line height
                    // is otherwise unchanged.
                    textView.setLineSpacing(lineSpacing, 1.0f);
                    // With the web-URL auto-link mask, setText marks detected URLs with URLSpan,
                    // which the loop below rewrites.
                    textView.setAutoLinkMask(Linkify.WEB_URLS);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setLinksClickable(false);
                    textView.setText(tmp);
                    CharSequence text = textView.getText();
                    if (text instanceof SpannableString) {
                        // Replace the detected links so they open in the in-app browser
                        URLSpan[] span = ((SpannableString) text).getSpans(0, text.length(), URLSpan.class);
                        // Each URLSpan is swapped for a ClickableSpan over the same start, end and
                        // flags, so the link looks the same but a tap starts BrowserActivity with
                        // the URL in the "url" extra.
                        for (final URLSpan url : span) {
                            int start = ((SpannableString) text).getSpanStart(url);
                            int end = ((SpannableString) text).getSpanEnd(url);
                            int flag = ((SpannableString) text).getSpanFlags(url);
                            ((SpannableString) text).removeSpan(url);
                            ((SpannableString) text).setSpan(new ClickableSpan() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(getContext(), BrowserActivity.class);
                                    intent.putExtra("url", url.getURL());
                                    getContext().startActivity(intent);
                                }
                            }, start, end, flag);
                        }
                    }
                    // The listener field is read at click time, so a listener set after setContent
                    // still receives clicks.
                    textView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (contentClickListener != null) {
                                contentClickListener.onContentClick(TAG_TEXT, view, tmp);
                            }
                        }
                    });
                    addView(textView, layoutParams);
                    break;

                case TAG_PICTURE:
                    // The picture string is used directly as the image URL, loaded through the
                    // shared Volley ImageLoader.
                    contentLists.get(TAG_PICTURE).add(tmp);
                    AspectRatioFixImageView imageView = new AspectRatioFixImageView(context);
                    // The placeholder shows until the network image arrives.
                    imageView.setDefaultImageResId(R.drawable.bg_picture_placeholder);
                    imageView.setImageUrl(tmp, imageLoader);
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (contentClickListener != null) {
                                contentClickListener.onContentClick(TAG_PICTURE, view, tmp);
                            }
                        }
                    });
                    addView(imageView, layoutParams);
                    break;
            }
        }
    }

    private OnContentClickListener contentClickListener;
    /**
     * Returns the list held in contentLists itself, so the next setContent or clearContent empties
     * what the caller holds.
     */
    public ArrayList<String> getContentList(int tag) {
        return contentLists.get(tag);
    }

    /**
     * Removes all child views and empties both tag lists, keeping them in step.
     */
    public void clearContent() {
        removeAllViews();
        contentLists.get(TAG_TEXT).clear();
        contentLists.get(TAG_PICTURE).clear();
    }

    /**
     * Pass null to stop click reports; the clicks themselves still happen.
     */
    public void setOnContentClickListener(OnContentClickListener contentClickListener) {
        this.contentClickListener = contentClickListener;
    }
}

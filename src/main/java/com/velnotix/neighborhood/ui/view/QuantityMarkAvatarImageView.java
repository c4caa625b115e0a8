/*
 * Stacks a rounded network avatar under a small bold white count badge pinned to the bottom-end
 * corner. Both children are built in code, and one styled attribute picks the badge background and
 * text size. Callers then drive the view through two setters. setAvatarUrl loads the image through
 * the shared Volley image loader and clears the badge when the URL is empty. setQuantity shows or
 * hides the badge.
 */
package com.velnotix.neighborhood.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build.VERSION_CODES;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velnotix.neighborhood.R;

import unnamed.VolleyManager;

/**
 * 此 ImageView 拥有一个显示消息数量的角标
 */
public class QuantityMarkAvatarImageView extends FrameLayout {
    private TextView quantityText;
    private NetworkImageView avatarView;
    private String avatarUrl;

    public QuantityMarkAvatarImageView(Context context) {
        super(context);
        init(context, null);
    }

    public QuantityMarkAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public QuantityMarkAvatarImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(VERSION_CODES.LOLLIPOP)
    public QuantityMarkAvatarImageView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * The avatar is added first so the badge, added second, draws over it; the badge starts GONE
     * until setQuantity shows it.
     */
    private void init(Context context, AttributeSet attrs) {
        avatarView = new RoundedNetworkImageView(context);
        addView(avatarView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        quantityText = new TextView(context);
        quantityText.setGravity(Gravity.CENTER);
        quantityText.setTextColor(0xFFFFFFFF);
        quantityText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        quantityText.setTypeface(Typeface.DEFAULT_BOLD);
        quantityText.setVisibility(View.GONE);
        addView(quantityText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));

        int resId = R.drawable.bg_quantity_mark_normal;
        int textSize = 8;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.QuantityMarkAvatarImageView);

            // Attribute index 0 of the styleable picks the badge style: 1 gives the large
            // background with 12sp text, while 0 or any other value keeps the normal background
            // with 8sp text.
            switch (ta.getInt(0, 0)) {
                case 1:
                    resId = R.drawable.bg_quantity_mark_large;
                    textSize = 12;
                    break;
                case 0:
                default:
                    resId = R.drawable.bg_quantity_mark_normal;
                    break;
            }

            // Recycled once read, so the TypedArray goes back to the system pool.
            ta.recycle();
        }

        // Applied after the attribute branch so a view built without attributes still gets the
        // normal background and 8sp text.
        quantityText.setBackgroundResource(resId);
        quantityText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    /**
     * Shows the badge only for counts above 1, so 0 and 1 both hide it; 100 or more shows the
     * single letter N, e.g. 7 shows "7" and 250 shows "N".
     */
    public void setQuantity(int quantity) {
        if (quantity > 1) {
            quantityText.setText(quantity >= 100 ? "N" : String.valueOf(quantity));
            quantityText.setVisibility(View.VISIBLE);
        } else {
            quantityText.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the URL for getAvatarUrl and hands it to the NetworkImageView with the shared image
     * loader; a null or empty URL also hides the badge by passing 0 to setQuantity.
     */
    public void setAvatarUrl(String url) {
        avatarUrl = url;
        avatarView.setImageUrl(url, VolleyManager.getInstance(getContext()).getImageLoader());
        if (TextUtils.isEmpty(url)) {
            setQuantity(0);
        }
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}

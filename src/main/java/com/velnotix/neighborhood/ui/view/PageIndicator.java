/*
 * Shows one ImageView dot per page and marks the current page's dot as selected, so a selector
 * drawable can draw it differently. XML attributes can supply the dot drawable, the page count and
 * the current page. applyAttributes reads the drawable first because setPageCount uses it for
 * every dot it builds. setPageCount rebuilds all dots and selects the first one; setCurrentPage
 * only toggles the selected state of existing children.
 */
package com.velnotix.neighborhood.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnotix.neighborhood.R;


public class PageIndicator extends LinearLayout {

    /**
     * Default dot drawable; an XML attribute can replace it before any dots are created.
     */
    private int dotIconResId = R.drawable.selector_page_indicator_dot_icon;

    public PageIndicator(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Indices 0, 1 and 2 follow the attribute order of
            // R.styleable.PageIndicator.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator);
            // Must run before setPageCount, which reads dotIconResId for each new dot.
            this.dotIconResId = a.getResourceId(2, R.drawable.selector_page_indicator_dot_icon);
            setPageCount(a.getInt(0, 0));
            // Runs after setPageCount has already selected page 0, so the attribute value wins.
            setCurrentPage(a.getInt(1, 0));
            a.recycle();
        }
    }

    public void setPageCount(int count) {
        removeAllViews();
        // Half the interval goes on each side, so neighbouring dots are one full interval apart:
        // an 8px interval gives 4px left and right margins.
        int margin = getResources().getDimensionPixelSize(R.dimen.page_indicator_dot_horizontal_interval) / 2;
        for (int i = 0; i < count; ++i) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.rightMargin = margin;
            layoutParams.leftMargin = margin;
            ImageView dot = new ImageView(getContext());
            dot.setLayoutParams(layoutParams);
            dot.setImageResource(dotIconResId);
            addView(dot);
        }

        // With a count of zero or less, no dots are added and no page is selected.
        if (count > 0) {
            setCurrentPage(0);
        }
    }

    public void setCurrentPage(int page) {
        int childCount = getChildCount();
        // A page outside 0 to childCount-1 leaves every dot unselected.
        for (int i = 0; i < childCount; ++i) {
            getChildAt(i).setSelected(page == i);
        }
    }

}

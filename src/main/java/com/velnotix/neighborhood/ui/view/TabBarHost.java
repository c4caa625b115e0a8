/*
 * Tab bar host that builds its own layout in code: a weighted content frame on top, then a divider
 * image, then a fixed-height TabWidget, all using the framework ids FragmentTabHost expects. Each
 * tab is added with an int id that becomes its string tag. Its indicator view is kept in a sparse
 * array so a message count badge can be set later by that id. A button can be inserted in the
 * middle of the strip, and the TabWidget shifts tab indexes past it. A CoordinatorLayout behavior
 * lifts the strip when a Snackbar overlaps the host.
 */
package com.velnotix.neighborhood.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import java.util.Locale;

@CoordinatorLayout.DefaultBehavior(TabBarHost.Behavior.class)
public class TabBarHost extends FragmentTabHost {
    private TabWidget tabWidget;
    /**
     * Child index of the inserted middle button; MAX_VALUE means no button, so the index shift in
     * the TabWidget never applies.
     */
    private int middleIndex = Integer.MAX_VALUE;
    private TabChangeListener tabChangeListener;
    /**
     * Tab indicator views keyed by the id passed to addTab.
     */
    private SparseArray<View> tabViews = new SparseArray<>();

    /**
     * Tab strip height in pixels; stays 110 when the attribute is missing or the single-argument
     * constructor is used.
     */
    private int tabHeight = 110;

    public TabBarHost(Context context) {
        super(context);
        init(context);
    }

    public TabBarHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attribute index 0 of the styleable gives the tab strip height.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TabBarHost);
        tabHeight = ta.getDimensionPixelSize(0, 110);
        ta.recycle();
        init(context);
    }

    private void init(Context context) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        FrameLayout tabContents = new FrameLayout(context);
        // The framework tabcontent and tabs ids let the inherited setup find these views; the
        // setup override below passes tabcontent as the fragment container.
        tabContents.setId(android.R.id.tabcontent);
        // Height 0 with weight 1 makes the content fill whatever space the divider and tab strip
        // leave.
        container.addView(tabContents, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        ImageView divide = new ImageView(context);
        divide.setImageResource(R.drawable.divider);
        container.addView(divide, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Maps a tab index to a child index: tabs at or after middleIndex move one place right,
        // past the button. E.g. with four tabs and a button at child 2, tab 2 selects child 3.
        tabWidget = new TabWidget(context) {
            @Override
            public void setCurrentTab(int index) {
                // 跳过插入在中间的按钮
                super.setCurrentTab(index >= middleIndex ? index + 1 : index);
            }
        };
        tabWidget.setId(android.R.id.tabs);
        tabWidget.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(tabWidget, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tabHeight));
    }

    @Override
    protected void onAttachedToWindow() {
        // Reports the current tag before the superclass handles attachment, so the listener hears
        // about the initial tab.
        if (tabChangeListener != null) {
            tabChangeListener.onTabChanging(getCurrentTabTag());
        }

        super.onAttachedToWindow();
    }

    @Override
    public void onTabChanged(String tabId) {
        if (tabChangeListener != null) {
            tabChangeListener.onTabChanging(tabId);
        }

        super.onTabChanged(tabId);
    }

    /**
     * Supplies the built-in content frame id so callers pass only a context and a fragment
     * manager.
     */
    @Override
    public void setup(Context context, FragmentManager fm) {
        setup(context, fm, android.R.id.tabcontent);
    }

    public void addTabWithIconRes(int id, int res,
            CharSequence title, Class<? extends Fragment> fragmentClass) {
        addTab(id, ContextCompat.getDrawable(getContext(), res), title, fragmentClass);
    }

    /**
     * Inflates the indicator without attaching it, since the TabSpec takes it. Tags the tab with
     * the id as a string and records the view so setTabMessageQuantity can find its badge by the
     * same id.
     */
    public void addTab(int id, Drawable icon, CharSequence title, Class<? extends Fragment> fragmentClass) {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.tab_main, tabWidget, false);
        TextView titleView = (TextView) contentView.findViewById(R.id.tvTitle);
        titleView.setText(title);
        ImageView iconView = (ImageView) contentView.findViewById(R.id.ivIcon);
        iconView.setImageDrawable(icon);

        TabSpec tab = newTabSpec(String.valueOf(id)).setIndicator(contentView);
        addTab(tab, fragmentClass, null);

        tabViews.put(id, contentView);
    }

    public void addButton(int res, View.OnClickListener listener) {
        ImageButton imageButton = new AppCompatImageButton(getContext());
        imageButton.setImageResource(res);
        addButtonView(imageButton, listener);
    }

    private void addButtonView(ImageButton button, View.OnClickListener listener) {
        button.setBackgroundColor(0xFFFFFFFF);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setOnClickListener(listener);
        button.setPadding(0, 0, 0, 0);

        // Half the current child count: with four tabs the button becomes child 2, between the
        // second and third tab.
        middleIndex = tabWidget.getChildCount() / 2;
        // Width 0 with weight 1 gives the button an equal share of the strip width.
        tabWidget.addView(button, middleIndex, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
    }

    /**
     * Looks up by the id given to addTab, not by position; unknown ids are ignored, and zero or
     * negative counts hide the badge.
     */
    public void setTabMessageQuantity(int tabIndex, int quantity) {
        View view = tabViews.get(tabIndex);
        if (view != null) {
            TextView tvMessageQuantity = (TextView) view.findViewById(R.id.tvMessageQuantity);
            if (quantity <= 0) {
                tvMessageQuantity.setVisibility(View.GONE);
            } else {
                // Locale.US keeps the digits ASCII whatever the device locale.
                tvMessageQuantity.setText(String.format(Locale.US, "%d", quantity));
                tvMessageQuantity.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setOnTabChangingListener(TabChangeListener listener) {
        tabChangeListener = listener;
    }

    public interface TabChangeListener {
        void onTabChanging(String id);
    }

    /**
     * Attached through the DefaultBehavior annotation; it reacts only to Snackbar layouts.
     */
    public static class Behavior extends CoordinatorLayout.Behavior {
        public Behavior() {
        }

        public Behavior(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
            return dependsOnSnackbar(parent, (TabBarHost) child, dependency);
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
            return updateTranslation(parent, (TabBarHost) child, dependency);
        }

        public boolean updateTranslation(CoordinatorLayout parent, TabBarHost host, View snackbar) {
            // Only the tab strip moves; the content frame stays where it is.
            View tabs = host.findViewById(android.R.id.tabs);
            // While the Snackbar overlaps the host, the strip rises by the Snackbar's visible
            // height. E.g. a 120 px Snackbar at translation 0 gives -120, and at 40 while sliding
            // in gives -80. Taking min with 0 stops it moving down, and no overlap resets it to 0.
            float translationY = parent.doViewsOverlap(host, snackbar) ? Math.min(0, snackbar.getTranslationY() - snackbar.getHeight()) : 0;
            tabs.setTranslationY(translationY);

            return true;
        }

        public boolean dependsOnSnackbar(CoordinatorLayout parent, TabBarHost host, View dependency) {
            return dependency instanceof Snackbar.SnackbarLayout;
        }
    }
}

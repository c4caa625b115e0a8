/*
 * Holds back setRefreshing calls made before the first measure pass, keeping only the last
 * requested value, and applies it once that pass completes; after that every call goes straight to
 * SwipeRefreshLayout.
 */
package com.velnotix.neighborhood.ui.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * 首次测量前调用的 setRefreshing 会被推迟到首次测量后执行
 */
public class SwipeRefreshView extends SwipeRefreshLayout {
    private boolean hasMeasured;
    private boolean pendingRefreshing;

    public SwipeRefreshView(Context context) {
        super(context);
    }

    public SwipeRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        if (!hasMeasured) {
            pendingRefreshing = refreshing;
        } else {
            super.setRefreshing(refreshing);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // hasMeasured is set before the replay so the replayed call reaches the superclass instead
        // of being stored again.
        if (!hasMeasured) {
            hasMeasured = true;
            setRefreshing(pendingRefreshing);
            pendingRefreshing = false;
        }
    }
}

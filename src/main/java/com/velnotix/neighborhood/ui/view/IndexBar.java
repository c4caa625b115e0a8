/*
 * A vertical A to Z letter strip for jumping through a list: the 26 letters are equal-height
 * TextViews, and a touch listener maps the finger's y position to a letter and reports it to an
 * OnIndexSelectedListener. Down and up events are always reported, while move events are reported
 * only when the letter under the finger changes.
 */
package com.velnotix.neighborhood.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

public class IndexBar extends LinearLayout {


    public interface OnIndexSelectedListener {
        void onIndexSelected(MotionEvent motionEvent, int index, String txt);
    }

    private OnIndexSelectedListener indexListener;

    public IndexBar(Context context) {
        super(context);
        initView(context, null);
    }

    public IndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public IndexBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IndexBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    /**
     * Each letter gets height 0 and weight 1, so the rows share the bar's height equally, which
     * the touch index math relies on.
     */
    private void initView(Context context, AttributeSet attributeSet) {
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.selector_index_bar_background);
        setClickable(true);


        for (char c = 'A'; c <= 'Z'; c++) {
            TextView textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(
                    R.dimen.index_bar_text_size));
            textView.setText(String.valueOf(c));
            addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        }

        setOnTouchListener(new OnTouchListener() {

            // Last letter reported in the current gesture; reset on ACTION_DOWN so each new touch
            // reports at once.
            private String previousText;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    previousText = null;
                }

                // The row is y divided by the row height, using floating-point division. A bar 520 px
                // tall gives 20 px rows, so y = 45 maps to index 2, "C". Drags beyond the bar's
                // edges are clamped to the first or last row.
                int index = (int) (motionEvent.getY() / ((float) getHeight() / getChildCount()));
                if (index < 0) {
                    index = 0;
                } else if (index >= getChildCount()) {
                    index = getChildCount() - 1;
                }

                // While moving, only report when the touched letter changes
                if (indexListener != null &&
                        !(TextUtils.equals(previousText, ((TextView) getChildAt(index)).getText())
                                && motionEvent.getAction() == MotionEvent.ACTION_MOVE)) {
                    previousText = ((TextView) getChildAt(index)).getText().toString();
                    indexListener.onIndexSelected(motionEvent, index, previousText);
                }

                // Returning false lets the bar's own touch handling run; since the bar is
                // clickable it takes the gesture, so later move and up events still arrive and the
                // background selector shows the pressed state.
                return false;
            }
        });
    }

    /**
     * Pass null to stop reports; touches are still tracked.
     */
    public void setOnIndexSelectedListener(OnIndexSelectedListener listener) {
        this.indexListener = listener;
    }
}

/*
 * A list row that pairs a checkbox label with a reorder handle and carries an integer way id. Its
 * children are inflated in onFinishInflate, so the checkbox accessors only work after inflation
 * from XML has finished. Before that, checkBox is null and they throw NullPointerException.
 * Pressing the handle on a checked row first tells the reorder listener, then starts a platform
 * drag that uses the whole row as its shadow. Unchecked rows cannot be dragged. The check listener
 * is wrapped so callers receive this row rather than the raw checkbox.
 */
package com.velnotix.neighborhood.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.velnotix.neighborhood.R;

public class CollectionWayView extends FrameLayout {
    private int wayId;
    private CheckBox checkBox;
    private OnReorderStartListener reorderStartListener;

    public CollectionWayView(Context context) {
        super(context);
    }

    public CollectionWayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollectionWayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CollectionWayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflating with this as the root adds the item layout as children of this frame, after
        // any children declared in XML.
        inflate(getContext(), R.layout.item_collection_way, this);
        checkBox = (CheckBox)findViewById(R.id.cbCollectionWay);
        findViewById(R.id.ibReorder).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only checked rows start a drag, and only on the initial press.
                        if (isChecked()) {
                            if (reorderStartListener != null) {
                                reorderStartListener.onReorderStart(CollectionWayView.this);
                            }
                            // The listener is called before startDrag, so it can prepare for the
                            // drag first. The drag carries no clip data and no local state.
                            startDrag(null, new View.DragShadowBuilder(CollectionWayView.this) {
                                @Override
                                public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
                                    super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
                                    // Moves the shadow's touch point horizontally to the handle's
                                    // centre, using the handle's and the row's left edges. The
                                    // vertical point keeps the default builder's value, the
                                    // shadow's centre.
                                    outShadowTouchPoint.x = view.getLeft() - getLeft() + view.getWidth()/2;
                                }
                            }, null, 0);
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the handle's own touch handling
                // still runs.
                return false;
            }
        });
    }

    public int getWayId() {
        return wayId;
    }

    public void setWayId(int wayId) {
        this.wayId = wayId;
    }

    public CharSequence getContent() {
        return checkBox.getText();
    }

    public void setContent(CharSequence content) {
        checkBox.setText(content);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean wayChecked) {
        checkBox.setChecked(wayChecked);
    }

    public void setCheckEnabled(boolean enabled) {
        checkBox.setEnabled(enabled);
    }

    public void setOnReorderStartListener (OnReorderStartListener listener) {
        reorderStartListener = listener;
    }

    /**
     * Each call replaces the previous checkbox listener. The given listener is invoked without a
     * null check, and setChecked triggers it as well.
     */
    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                listener.notifyChecked(CollectionWayView.this, checked);
            }
        });
    }

    public interface OnCheckedChangeListener {
        void notifyChecked (CollectionWayView checkedView, boolean checked);
    }

    public interface OnReorderStartListener {
        void onReorderStart (View view);
    }
}

/*
 * Lays out participant avatars in one row sized to the view's measured width, ending with a "+N"
 * circle when not all of them fit. Avatars can only be built once a width is known, so
 * setParticipants always stores the array and, before the first measure, only clears layoutDone.
 * onMeasure clears layoutDone whenever the width changes, and a global layout listener then
 * rebuilds the row from the stored array. layoutDone keeps that listener from rebuilding on every
 * layout pass.
 */
package com.velnotix.neighborhood.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import java.util.Locale;

import unnamed.Participant;

public class ParticipantView extends LinearLayout {

    /**
     * Kept so the layout listener can rebuild the row after a width change.
     */
    private Participant[] participants;
    private boolean layoutDone;
    /**
     * Stays -1 until the first measure; rows are built only while it is positive.
     */
    private int lastMeasuredWidth = -1;

    public ParticipantView(Context context) {
        super(context);
        setupLayoutListener(context, null);
    }

    public ParticipantView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayoutListener(context, attrs);
    }

    public ParticipantView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupLayoutListener(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ParticipantView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupLayoutListener(context, attrs);
    }

    private void setupLayoutListener(Context context, AttributeSet attrs) {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Rebuilding goes through setParticipants, which sets layoutDone, so later passes
                // skip work until the width changes again.
                if (!layoutDone) {
                    if (lastMeasuredWidth > 0) {
                        if (participants != null) {
                            setParticipants(participants);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only a change in width invalidates the row; remeasuring at the same width keeps it.
        if (lastMeasuredWidth != getMeasuredWidth()) {
            layoutDone = false;
            lastMeasuredWidth = getMeasuredWidth();
        }
    }

    public void setParticipants(Participant[] participants) {
        this.participants = participants;

        if (lastMeasuredWidth > 0) {
            removeAllViews();

            // A null or empty array leaves the row empty and does not set layoutDone.
            if (participants == null || participants.length == 0) {
                return;
            }

            layoutDone = true;

            int participantAvatarImageSize = getResources().getDimensionPixelSize(R.dimen.topic_detail_participant_avatar_image_view_size);
            // Example: a 300px width with 40px avatars gives maxAvatarCount 7 and a gap of (300 -
            // 280) / 6 = 3px. With 10 participants, that makes six avatars and a "+4" circle.
            int maxAvatarCount = lastMeasuredWidth / participantAvatarImageSize;
            boolean overflow = participants.length > maxAvatarCount;
            // With room for one avatar or none, the gap is 0, which avoids dividing by zero.
            int avatarDividerSize = maxAvatarCount > 1 ? (lastMeasuredWidth - maxAvatarCount * participantAvatarImageSize) / (maxAvatarCount - 1) : 0;
            // On overflow the last slot is given to the "+N" circle.
            int participantAvatarCount = overflow ? maxAvatarCount - 1 : participants.length;

            for (int i = 0; i < participantAvatarCount; ++i) {
                QuantityMarkAvatarImageView quantityMarkAvatarImageView = new QuantityMarkAvatarImageView(getContext());
                LayoutParams layoutParams = new LayoutParams(participantAvatarImageSize, participantAvatarImageSize);
                // Only items after the first get a left margin, so gaps fall strictly between
                // items.
                if (i > 0) {
                    layoutParams.leftMargin = avatarDividerSize;
                }
                quantityMarkAvatarImageView.setAvatarUrl(participants[i].avatarUrl);
                quantityMarkAvatarImageView.setQuantity(participants[i].quantity);
                addView(quantityMarkAvatarImageView, layoutParams);
            }

            if (overflow) {
                TextView overflowTextView = new TextView(getContext());
                ShapeDrawable backgroundDrawable = new ShapeDrawable(new OvalShape());
                backgroundDrawable.getPaint().setColor(ContextCompat.getColor(getContext(), R.color.app_primary_color));
                // setBackground exists only from API 16; older devices use the older
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    overflowTextView.setBackground(backgroundDrawable);
                } else {
                    overflowTextView.setBackgroundDrawable(backgroundDrawable);
                }
                overflowTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.topic_detail_participant_overflow_text_view_text_size));
                overflowTextView.setGravity(Gravity.CENTER);
                overflowTextView.setTextColor(Color.WHITE);
                // N is the number of participants not shown as avatars, length - (maxAvatarCount -
                // 1). Locale.US keeps ASCII digits on every device locale.
                overflowTextView.setText(String.format(Locale.US, "+%d", participants.length - maxAvatarCount + 1));

                LayoutParams layoutParams = new LayoutParams(participantAvatarImageSize, participantAvatarImageSize);
                layoutParams.leftMargin = avatarDividerSize;

                addView(overflowTextView, layoutParams);
            }
        } else {
            layoutDone = false;
        }
    }

}

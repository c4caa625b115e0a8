/*
 * A floating hint that shows an experience gain of 1 to 99 as one or two digit images, drifting
 * upward while fading in and then out, and finally hiding itself. The digit views and one reusable
 * animation set are built in onFinishInflate, and the view starts GONE. Each showExperience call
 * fills the digits and restarts that animation. When the animation ends, the view goes GONE and
 * the disappear listener, if any, is told.
 */
package com.velnotix.neighborhood.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnotix.neighborhood.R;

public class ExperienceHint extends LinearLayout {
    private ImageView tensDigitView;
    private ImageView unitDigitView;
    private AnimationSet animationSet;

    private OnHintDisappearListener hintDisappearListener;

    public ExperienceHint(Context context) {
        super(context);
    }

    public ExperienceHint(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExperienceHint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ExperienceHint(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflate(getContext(), R.layout.view_account_experience_hint, this);
        tensDigitView = (ImageView)findViewById(R.id.ivTensDigit);
        unitDigitView = (ImageView)findViewById(R.id.ivUnitDigit);

        setVisibility(GONE);
        // Passing false lets each child animation keep its own interpolator instead of sharing
        // one.
        animationSet = new AnimationSet(false);
        // Horizontal position is unchanged. Vertically the view moves from half its own height
        // below its place to half its height above it, over 3000 ms.
        TranslateAnimation animation1 = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF,
                0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,
                0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,
                0.5f,
                TranslateAnimation.RELATIVE_TO_SELF,
                -0.5f
        );
        animation1.setDuration(3000);
        // Fades 0 to 1 over 1500 ms, then the single reversed repeat fades 1 to 0 over the next
        // 1500 ms. The total of 3000 ms matches the translation, so the view is transparent when
        // it ends.
        AlphaAnimation animation2 = new AlphaAnimation(0.0f, 1.0f);
        animation2.setDuration(1500);
        animation2.setRepeatCount(1);
        animation2.setRepeatMode(Animation.REVERSE);
        animationSet.addAnimation(animation1);
        animationSet.addAnimation(animation2);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the animation finishes, the view would show again at full opacity, so it is
                // hidden here.
                setVisibility(GONE);
                if (hintDisappearListener != null) {
                    hintDisappearListener.onHintDisappear();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Values of 100 or more are clamped to 99. Zero or negative values show nothing and never
     * reach the listener. For example, 47 shows tens 4 and units 7; 5 hides the tens digit; 150
     * shows 99.
     */
    public void showExperience(int experience) {
        if (experience >= 100) {
            experience = 99;
        } else if (experience <= 0) {
            return;
        }

        if (experience < 10) {
            tensDigitView.setVisibility(GONE);
            unitDigitView.setImageResource(getDigitResource(experience));
        } else {
            tensDigitView.setVisibility(VISIBLE);
            tensDigitView.setImageResource(getDigitResource(experience / 10));
            unitDigitView.setImageResource(getDigitResource(experience % 10));
        }

        // Cancels a hint that is still running, so a repeated call restarts the animation from the
        // beginning.
        clearAnimation();
        setVisibility(VISIBLE);
        startAnimation(animationSet);
    }

    /**
     * Maps 0 to 9 to digit drawables and returns 0 otherwise. showExperience only passes 0 to 9.
     */
    private int getDigitResource(int digit) {
        switch (digit) {
            case 0:
                return R.drawable.ic_account_experience_hint_digit_0;
            case 1:
                return R.drawable.ic_account_experience_hint_digit_1;
            case 2:
                return R.drawable.ic_account_experience_hint_digit_2;
            case 3:
                return R.drawable.ic_account_experience_hint_digit_3;
            case 4:
                return R.drawable.ic_account_experience_hint_digit_4;
            case 5:
                return R.drawable.ic_account_experience_hint_digit_5;
            case 6:
                return R.drawable.ic_account_experience_hint_digit_6;
            case 7:
                return R.drawable.ic_account_experience_hint_digit_7;
            case 8:
                return R.drawable.ic_account_experience_hint_digit_8;
            case 9:
                return R.drawable.ic_account_experience_hint_digit_9;
            default:
                return 0;
        }
    }

    public interface OnHintDisappearListener {
        void onHintDisappear();
    }

    public void setOnHintDisappearListener(OnHintDisappearListener listener) {
        this.hintDisappearListener = listener;
    }
}

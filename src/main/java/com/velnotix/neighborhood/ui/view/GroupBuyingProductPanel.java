/*
 * An overlay that slides a product sheet up from the bottom over a dimmed background, and slides
 * it back down when the panel itself is tapped or hide is called. init runs from every
 * constructor: it inflates the layout, starts invisible, reads the dim colour and creates the two
 * float animators that show and hide reuse. setProducts builds one checkbox row per product.
 * getSelectedProducts reads back the products tagged on the checked rows. Visibility changes are
 * reported through the listener, and GONE is always turned into INVISIBLE.
 */
package com.velnotix.neighborhood.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import java.util.ArrayList;

import unnamed.Goods;

public class GroupBuyingProductPanel extends FrameLayout {
    private ValueAnimator showAnimator;
    private ValueAnimator hideAnimator;

    private OnVisibilityChangedListener visibilityListener;
    private LinearLayout contentLayout;
    private LinearLayout productLayout;

    /**
     * The full dim colour. Its alpha byte is scaled during the animations while its RGB is kept.
     */
    private int backgroundColor;

    public GroupBuyingProductPanel(Context context) {
        super(context);
        init(context, null);
    }

    public GroupBuyingProductPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GroupBuyingProductPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GroupBuyingProductPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_group_buying_product_panel, this);

        // The listener is still null here, so no callback fires for this initial change.
        setVisibility(INVISIBLE);
        backgroundColor = ContextCompat.getColor(context, R.color.app_dim_background);
        // A tap on the panel's own area hides the sheet.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        contentLayout = (LinearLayout)findViewById(R.id.llContent);
        productLayout = (LinearLayout)findViewById(R.id.llProduct);

        showAnimator = ValueAnimator.ofFloat(0, 1);
        hideAnimator = ValueAnimator.ofFloat(1, 0);
    }

    @Override
    public void setVisibility(int visibility) {
        // Turning GONE into INVISIBLE keeps the panel in layout, so contentLayout still has a
        // measured height for the slide in show and hide.
        if (visibility == GONE) {
            visibility = INVISIBLE;
        }
        super.setVisibility(visibility);
        if (visibilityListener != null) {
            // Called on every setVisibility call, even when the value has not changed, including
            // at the start of show and the end of hide.
            visibilityListener.onVisibilityChanged(visibility == VISIBLE);
        }
    }

    public void setProducts(Goods[] products) {
        productLayout.removeAllViews();
        // A null array only clears the rows; an empty array ends with the same result.
        if (null == products) {
            return;
        }
        boolean isDefault = true;
        for (Goods product : products) {
            View productView = LayoutInflater.from(getContext()).inflate(R.layout.item_group_buying_product_panel, productLayout, false);
            CheckBox productCheck = (CheckBox)productView.findViewById(R.id.cbProduct);
            productCheck.setText(product.name);
            // The tag carries the product so getSelectedProducts can return it.
            productCheck.setTag(product);
            TextView priceText = (TextView)productView.findViewById(R.id.tvPrice);
            priceText.setText(getContext().getString(R.string.currency_symbol, product.price));
            // Only a stock of exactly 0 disables a row. The first enabled row is pre-checked, so
            // stocks 0, 5, 3 check the second row.
            boolean disabled = 0 == product.stock;
            productCheck.setEnabled(!disabled);
            priceText.setEnabled(!disabled);
            if (!disabled && isDefault) {
                productCheck.setChecked(true);
                isDefault = false;
            }
            productLayout.addView(productView);
        }
    }

    public ArrayList<Goods> getSelectedProducts() {
        ArrayList<Goods> products = new ArrayList<>();
        CheckBox checkBox;
        for (int i = 0, count = productLayout.getChildCount(); i != count; ++i) {
            checkBox = (CheckBox)productLayout.getChildAt(i).findViewById(R.id.cbProduct);
            if (checkBox.isChecked()) {
                products.add((Goods) checkBox.getTag());
            }
        }
        return products;
    }

    public void show() {
        // Ending the hide animation jumps to its end and runs its end listener, which sets
        // INVISIBLE, before the show animation starts.
        if (hideAnimator.isRunning()) {
            hideAnimator.end();
        }
        // The translation is contentHeight*(1 - mul): at mul 0 the sheet sits a full height below
        // its place, at mul 1 it is in place.
        final int contentHeight = contentLayout.getMeasuredHeight();
        // The unsigned shift takes the alpha byte. With alpha 153 and mul 0.5, 76 is written back
        // into the top byte with the original RGB.
        final int backColor = backgroundColor >>> 24;
        // Listeners are cleared before adding new ones, so repeated calls do not stack callbacks
        // on the shared animator.
        showAnimator.removeAllUpdateListeners();
        showAnimator.removeAllListeners();
        showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float mul = (Float)valueAnimator.getAnimatedValue();
                contentLayout.setTranslationY(contentHeight - contentHeight*mul);
                setBackgroundColor((int)(backColor*mul) << 24 | (0xffffff & backgroundColor));
            }
        });
        showAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Sets the first frame before the panel becomes visible, so the sheet never
                // appears in place before sliding.
                contentLayout.setTranslationY(contentHeight);
                setBackgroundColor(0xffffff & backgroundColor);
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                contentLayout.setTranslationY(0);
                setBackgroundColor(backgroundColor);
            }
        });
        showAnimator.start();
    }

    public void hide() {
        // Ending the show animation runs its end listener, which sets translation 0 and the full
        // colour, before the hide animation starts.
        if (showAnimator.isRunning()) {
            showAnimator.end();
        }
        final int contentHeight = contentLayout.getMeasuredHeight();
        final int backColor = backgroundColor >>> 24;
        hideAnimator.removeAllUpdateListeners();
        hideAnimator.removeAllListeners();
        hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float mul = (Float)valueAnimator.getAnimatedValue();
                // The hide animator runs from 1 to 0, so the same formula slides the sheet down
                // and fades the dim out.
                contentLayout.setTranslationY(contentHeight - contentHeight*mul);
                setBackgroundColor((int)(backColor*mul) << 24 | (0xffffff & backgroundColor));
            }
        });
        hideAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // The panel stays VISIBLE until the slide finishes, so isShowing is true for the
                // whole hide animation.
                setVisibility(INVISIBLE);
            }
        });
        hideAnimator.start();
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void setOnVisibilityChangedListener (OnVisibilityChangedListener listener) {
        this.visibilityListener = listener;
    }

    public interface OnVisibilityChangedListener {
        void onVisibilityChanged (boolean visible);
    }
}

/*
 * Counter widget, inflated from a layout, with plus and minus buttons around a number and an
 * integer quantity kept between minQuantity and maxQuantity. Button clicks and setQuantity both go
 * through notifyQuantityChanged. It enables each button against the bounds and the view's own
 * enabled state, then passes the old and new values to the listener. The bounds default to 1 and
 * Integer.MAX_VALUE, and setting either one clamps the current value to it.
 */
package com.velnotix.neighborhood.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build.VERSION_CODES;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

public class QuantityPicker extends FrameLayout {
    private Button plusButton;
    private Button minusButton;
    private TextView quantityView;

    /**
     * Upper bound, effectively unbounded by default.
     */
    private int maxQuantity = Integer.MAX_VALUE;
    private int minQuantity = 1;
    /**
     * Starts at 0 until init calls setQuantity(minQuantity), which moves it to 1 and notifies from
     * 0 to 1 before any listener can be set.
     */
    private int quantity;
    private QuantityChangeListener quantityListener;

    public QuantityPicker(Context context) {
        super(context);
        init(context);
    }

    public QuantityPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QuantityPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(VERSION_CODES.LOLLIPOP)
    public QuantityPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_quantity_picker, this);
        plusButton = (Button) findViewById(R.id.btnPlus);
        // The click does not check maxQuantity itself; it counts on the plus button being disabled
        // at the bound. It increments first, so the old value reported is quantity - 1.
        plusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                quantityView.setText(String.valueOf(++quantity));
                notifyQuantityChanged(quantity - 1, quantity);
            }
        });

        minusButton = (Button) findViewById(R.id.btnMinus);
        minusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the plus click: decrements first, so quantity + 1 is the old value
                // reported.
                quantityView.setText(String.valueOf(--quantity));
                notifyQuantityChanged(quantity + 1, quantity);
            }
        });

        // Must be found before the setQuantity call below, which writes the text into it.
        quantityView = (TextView) findViewById(R.id.tvQuantity);

        setQuantity(minQuantity);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // When enabled, each button turns on only if a step in its direction stays within bounds;
        // e.g. with min 1, max 5 and quantity 1, minus stays off and plus turns on.
        if (enabled) {
            minusButton.setEnabled(quantity > minQuantity);
            plusButton.setEnabled(quantity < maxQuantity);
        } else {
            minusButton.setEnabled(false);
            plusButton.setEnabled(false);
        }
    }

    /**
     * Raising the minimum above the current value clamps through setQuantity, which also refreshes
     * both buttons and fires the listener; if the value equals the new minimum, only minus is
     * disabled and no listener call is made.
     */
    public void setMinQuantity(int minQuantity) {
        this.minQuantity = minQuantity;
        if (quantity < minQuantity) {
            setQuantity(minQuantity);
        } else if (quantity == minQuantity) {
            minusButton.setEnabled(false);
        }
    }

    /**
     * Same pattern for the maximum: a lower max clamps and notifies, otherwise only the plus
     * button's state is recomputed.
     */
    public void setMaxQuantity(int maxQuantity) {
        this.maxQuantity = maxQuantity;
        if (quantity > maxQuantity) {
            setQuantity(maxQuantity);
        } else {
            plusButton.setEnabled(quantity < maxQuantity && isEnabled());
        }
    }

    /**
     * Clamps to the bounds first, e.g. 9 with max 5 becomes 5, then notifies even when the clamped
     * value equals the old one.
     */
    public void setQuantity(int quantity) {
        if (quantity > maxQuantity) {
            quantity = maxQuantity;
        } else if (quantity < minQuantity) {
            quantity = minQuantity;
        }

        int oldQuantity = this.quantity;
        this.quantity = quantity;
        quantityView.setText(String.valueOf(quantity));

        notifyQuantityChanged(oldQuantity, quantity);
    }

    public int getQuantity() {
        return quantity;
    }

    private void notifyQuantityChanged(int oldQuantity, int newQuantity) {
        // Each bound check is combined with isEnabled, so a disabled picker keeps both buttons
        // off.
        plusButton.setEnabled(newQuantity < maxQuantity && isEnabled());
        minusButton.setEnabled(newQuantity > minQuantity && isEnabled());

        if (quantityListener != null) {
            quantityListener.onQuantityChanged(oldQuantity, newQuantity);
        }
    }

    public void setOnQuantityChangedListener(QuantityChangeListener listener) {
        quantityListener = listener;
    }

    public interface QuantityChangeListener {
        void onQuantityChanged(int oldQuantity, int newQuantity);
    }
}

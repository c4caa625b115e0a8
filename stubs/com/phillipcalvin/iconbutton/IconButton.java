// Stand-in for com.phillipcalvin.iconbutton.IconButton (phillipcalvin/iconbutton): a Button that keeps its left icon next to
// the text and centres the pair.
package com.phillipcalvin.iconbutton;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * After layout, pads both sides equally to centre the text plus left icon: a width of 300 with
 * content of 100 gives padding of 100.
 */
public class IconButton extends Button {
    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Drawable icon = getCompoundDrawables()[0];
        int contentWidth = (int) getPaint().measureText(String.valueOf(getText()));
        if (icon != null) {
            contentWidth += icon.getIntrinsicWidth() + getCompoundDrawablePadding();
        }
        int padding = Math.max(0, (right - left - contentWidth) / 2);
        if (padding != getPaddingLeft()) {
            setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
        }
    }
}

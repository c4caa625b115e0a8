/*
 * Composite indicator that inflates a layout holding an icon, a main hint, a secondary hint and a
 * function button. Construction reads five styled attributes by index into fields, then initViews
 * finds the child views and applies those values. Later setters update the child views directly
 * and leave the fields as they were. Both hint setters hide their text view when the text is null
 * or empty. The button stays hidden unless the attribute or setFunctionButtonVisible turns it on.
 */
package com.velnotix.neighborhood.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build.VERSION_CODES;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnotix.neighborhood.R;


/**
 * 特殊指示器. 包含图标和文本
 */
public class SpecialIndicator extends FrameLayout {
    /**
     * These attribute values are kept only to hand to the child views in initViews; they stay null
     * or false when no attributes are given.
     */
    private Drawable icon;
    private String indicatorHint;
    private String viceIndicatorHint;
    private String functionButtonText;
    private boolean functionButtonVisible;

    private ImageView iconView;
    private TextView indicatorView;
    private TextView viceIndicatorView;
    private Button functionButton;

    public SpecialIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public SpecialIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SpecialIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(VERSION_CODES.LOLLIPOP)
    public SpecialIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Attributes must be read before initViews, which applies the fields. Indexes 0 to 4 map
        // to icon, hint, secondary hint, button text and button visibility, the last defaulting to
        // false.
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SpecialIndicator);

            icon = ta.getDrawable(0);
            indicatorHint = ta.getString(1);
            viceIndicatorHint = ta.getString(2);
            functionButtonText = ta.getString(3);
            functionButtonVisible = ta.getBoolean(4, false);

            ta.recycle();
        }

        initViews(context);
    }

    /**
     * Protected, so a subclass may override it, but it runs from the constructor before any
     * subclass fields are initialised.
     */
    protected void initViews(Context context) {
        View.inflate(context, R.layout.view_special_indicator, this);

        iconView = (ImageView) findViewById(R.id.ivSpecialIndicator);
        indicatorView = (TextView) findViewById(R.id.tvSpecialIndicator);
        viceIndicatorView = (TextView) findViewById(R.id.tvViceSpecialIndicator);
        functionButton = (Button) findViewById(R.id.btnFunction);

        iconView.setImageDrawable(icon);
        // Goes through the setters so a missing hint hides its text view from the start.
        setIndicatorHint(indicatorHint);
        setViceIndicatorHint(viceIndicatorHint);
        functionButton.setText(functionButtonText);
        functionButton.setVisibility(functionButtonVisible ? View.VISIBLE : View.GONE);
    }

    public void setIndicatorImage(int res) {
        iconView.setImageResource(res);
    }

    public void setIndicatorImage(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    /**
     * Resolves the string resource, then uses the String overload so visibility follows the
     * resolved text.
     */
    public void setIndicatorHint(int res) {
        setIndicatorHint(getContext().getString(res));
    }

    public void setIndicatorHint(String hint) {
        indicatorView.setText(hint);
        indicatorView.setVisibility(TextUtils.isEmpty(hint) ? View.GONE : View.VISIBLE);
    }

    public void setViceIndicatorHint(int res) {
        setViceIndicatorHint(getContext().getString(res));
    }

    public void setViceIndicatorHint(String hint) {
        viceIndicatorView.setText(hint);
        if (TextUtils.isEmpty(hint)) {
            viceIndicatorView.setVisibility(View.GONE);
        } else {
            viceIndicatorView.setVisibility(View.VISIBLE);
        }
    }

    public void setFunctionButtonText(int res) {
        functionButton.setText(res);
    }

    public void setFunctionButtonText(String text) {
        functionButton.setText(text);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden button takes no layout space.
     */
    public void setFunctionButtonVisible(boolean visible) {
        functionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setFunctionButtonClickListener(OnClickListener listener) {
        functionButton.setOnClickListener(listener);
    }
}

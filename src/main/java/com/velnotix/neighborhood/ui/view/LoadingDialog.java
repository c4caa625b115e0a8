/*
 * Shows a spinner, with an optional message, on a transparent window that does not darken the
 * screen behind it. It can be shown at once or after 500 ms through a Handler. dismiss cancels a
 * pending delayed show, so work that ends within that time never shows the dialog. showMessage
 * adds a background and text, and its resetOnDismiss flag decides whether the next dismiss clears
 * them.
 */
package com.velnotix.neighborhood.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

public class LoadingDialog extends Dialog {
    /**
     * Bound to the Looper of the thread that builds the dialog, which then runs showRunnable;
     * build it on a thread that has a Looper, such as the main thread.
     */
    private Handler handler;
    private TextView messageView;
    private boolean resetOnDismiss;
    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            show();
        }
    };
    private LinearLayout container;
    private boolean dimApplied;

    public LoadingDialog(Context context) {
        super(context);
        handler = new Handler();
        setupViews(context);
    }

    private void setupViews(Context context) {
        Window window = getWindow();
        if (window != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Window features must be requested before content is set, which is why this comes
            // before setContentView.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            setCanceledOnTouchOutside(false);
            Resources resources = context.getResources();

            container = new LinearLayout(context);
            container.setGravity(Gravity.CENTER);
            int size = resources.getDimensionPixelSize(R.dimen.loading_dialog_progress_bar_size);
            container.addView(new ProgressBar(context), new LinearLayout.LayoutParams(size, size));

            messageView = new TextView(context);
            messageView.setVisibility(View.GONE);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.loading_dialog_text_size));
            messageView.setTextColor(ContextCompat.getColor(context, R.color.app_primary_color));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = resources.getDimensionPixelSize(R.dimen.loading_dialog_text_view_margin_left);
            params.gravity = Gravity.CENTER_VERTICAL;

            container.addView(messageView, params);
            setContentView(container);
        }
    }

    public void showMessage(String message, boolean resetOnDismiss) {
        // A null or empty message clears the current one instead, and leaves resetOnDismiss
        // unchanged.
        if (TextUtils.isEmpty(message)) {
            resetMessage();
            return;
        }
        this.resetOnDismiss = resetOnDismiss;
        // The background box appears only together with a message, so the bare spinner has no box.
        container.setBackgroundResource(R.drawable.bg_loading_dialog);
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void show() {
        super.show();
        // Runs once, after the first show, and sets the dim amount to 0, so the flag added in
        // setupViews does not darken the screen.
        if (!dimApplied) {
            dimApplied = true;
            Window window = getWindow();
            assert window != null;
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0;
            window.setAttributes(params);
        }
    }

    public void showDelayed() {
        handler.postDelayed(showRunnable, 500);
    }

    @Override
    public void dismiss() {
        // Removing the pending runnable first means a dismiss within the 500 ms stops the delayed
        // show.
        handler.removeCallbacks(showRunnable);
        super.dismiss();
        if (resetOnDismiss) {
            // The flag is cleared after one use, so a later message must ask for the reset again.
            resetOnDismiss = false;
            resetMessage();
        }
    }

    private void resetMessage() {
        container.setBackgroundResource(0);
        messageView.setText("");
        messageView.setVisibility(View.GONE);
    }
}

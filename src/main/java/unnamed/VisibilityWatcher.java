/*
 * One instance is registered as both the focus listener and the text watcher of the same box. It
 * reports visibility through setVisible on every focus change and every text edit.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

/**
 * Watches an edit box's focus and text and shows something (a clear button) only while the box is
 * focused and not empty.
 */
public abstract class VisibilityWatcher implements View.OnFocusChangeListener, TextWatcher {
    /**
     * Remembered from the last focus change because afterTextChanged does not receive the view.
     */
    private boolean focused;

    protected abstract void setVisible(boolean visible);

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        focused = hasFocus;
        setVisible(hasFocus && v instanceof TextView && ((TextView) v).length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        setVisible(focused && s.length() > 0);
    }
}

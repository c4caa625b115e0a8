/*
 * Wires the password-change layout into ModifyPasswordBaseActivity: three password inputs, a
 * confirm button, the toolbar and the root layout. onCreate creates userPrefs and registers the
 * view listener under this instance's notifier before super.onCreate, restores the previous
 * notifier, then sets the layout. Setting content triggers onViewChanged, which binds the fields,
 * attaches the two submit paths and calls afterViews.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;

public final class ModifyPasswordActivity_
    extends ModifyPasswordBaseActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installing viewChangedNotifier_ first routes the static registration in setupPresenter
        // to this activity's own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        setupPresenter(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_modify_password);
    }

    private void setupPresenter(Bundle savedInstanceState) {
        userPrefs = new UserPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rootLayout = ((CoordinatorLayout) hasViews.internalFindViewById(R.id.clRoot));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbarModifyPassword));
        passwordInput = ((EditText) hasViews.internalFindViewById(R.id.etPassword));
        newPasswordInput = ((EditText) hasViews.internalFindViewById(R.id.etNewPassword));
        confirmPasswordInput = ((EditText) hasViews.internalFindViewById(R.id.etConfirmPassword));
        confirmButton = ((Button) hasViews.internalFindViewById(R.id.btnConfirm));
        // confirmButton is kept as a field and null-checked, so a layout without btnConfirm still
        // loads but has no click path to submit.
        if (confirmButton!= null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // The click path passes the clicked view to onConfirmClick, while the keyboard
                    // path below calls submitPasswordChange directly, with no view.
                    onConfirmClick(view);
                }

            });
        }
        if (confirmPasswordInput!= null) {
            confirmPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {


                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                    // Runs for any editor action on the last field, regardless of actionId.
                    // Returning true makes TextView skip its default action handling.
                    submitPasswordChange();
                    return true;
                }

            });
        }
        // afterViews runs once all fields and listeners are set.
        afterViews();
    }

}

/*
 * Wires BindTelephoneFragment's annotated fields and click handlers to its layout. onCreate
 * temporarily installs this instance's notifier so init_ can create the preferences and register
 * the fragment as its listener. onViewCreated fires the notifier, and onViewChanged looks up the
 * six views and attaches handlers for the captcha, confirm and agreement views. It then calls
 * setupViews. onDestroyView clears the six view fields and the stored root view.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;

public final class BindTelephoneFragmentViews
    extends BindTelephoneFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public BindTelephoneFragmentViews() {
    }

    public void onCreate(Bundle savedInstanceState) {
        // Keeps the notifier that was current so it can be restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so prefs is set and the listener is registered on this
        // instance's notifier.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Yields null before onCreateView and after onDestroyView.
     */
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Falls back to the fragment_bind_telephone layout when the superclass supplies no
            // view.
            contentView_ = inflater.inflate(R.layout.fragment_bind_telephone, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        scrollView = null;
        userInput = null;
        captchaInput = null;
        captchaButton = null;
        invitationCodeInput = null;
        confirmButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new UserPrefs(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notifier calls onViewChanged with this fragment after the superclass has handled the
        // new view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }


    public void onViewChanged(HasViews hasViews) {
        scrollView = ((ScrollView) hasViews.internalFindViewById(R.id.svContent));
        userInput = ((EditText) hasViews.internalFindViewById(R.id.etUser));
        captchaInput = ((EditText) hasViews.internalFindViewById(R.id.etCapture));
        captchaButton = ((Button) hasViews.internalFindViewById(R.id.btnCapture));
        invitationCodeInput = ((EditText) hasViews.internalFindViewById(R.id.etInvitationCode));
        confirmButton = ((Button) hasViews.internalFindViewById(R.id.btnConfirm));
        View view_tvAgreement = hasViews.internalFindViewById(R.id.tvAgreement);
        // Handlers are attached only for ids found in the layout; a missing view leaves its action
        // unbound.
        if (captchaButton!= null) {
            captchaButton.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    onCaptureClick();
                }

            });
        }
        if (confirmButton!= null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    onConfirmClick(view);
                }

            });
        }
        if (view_tvAgreement!= null) {
            view_tvAgreement.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    onAgreementClick();
                }

            });
        }
        // setupViews runs last because it uses scrollView, captchaInput, captchaButton,
        // invitationCodeInput and confirmButton, which are assigned only above.
        setupViews();
    }

}

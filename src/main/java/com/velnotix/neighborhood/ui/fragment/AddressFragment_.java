/*
 * Extends BaseFragment so that the address screen gets its scroll view and content layout fields
 * set before bindViews runs. During onCreate it makes its own notifier the current one just long
 * enough to register itself as the listener, then restores the previous notifier. onCreateView
 * stores the root view, and onViewCreated fires the notifier, which calls onViewChanged.
 * onViewChanged looks up both views through findViewById, which searches only the stored root.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AddressFragment_
        extends BaseFragment
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier viewChangedNotifier_ =
            new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier must be current first, so that the static registration below attaches this
        // fragment to viewChangedNotifier_.
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        registerViewChangedListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts back the earlier notifier so that registrations made elsewhere do not land on this
        // fragment's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView or after onDestroyView there is no root, so lookups return null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by BaseFragment wins, and fragment_address is inflated only when super
        // returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_address, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so that later lookups stop resolving into the destroyed view
        // hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void registerViewChangedListener(final Bundle savedInstanceState_) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the root is stored in contentView_, so the lookups in onViewChanged can find
        // it.
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both fields are set before bindViews runs, which lets it rely on them.
        scrollView = (ScrollView) hasViews.findViewById(R.id.svContainer);
        contentLayout = (LinearLayout) hasViews.findViewById(R.id.llContent);
        bindViews();
    }
}

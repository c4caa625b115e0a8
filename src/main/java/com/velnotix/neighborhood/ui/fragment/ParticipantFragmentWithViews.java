/*
 * Binds ParticipantFragment's single list view by hand. onCreate installs this instance's
 * view-change notifier while init_ registers the fragment as listener, and onViewCreated fires it
 * so onViewChanged can fill recyclerView from the fragment_participant layout and call setupViews.
 * onDestroyView clears the root and the list reference.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ParticipantFragmentWithViews
    extends ParticipantFragment
    implements HasViews, OnViewChangedListener
{

    private View rootView;

    private final OnViewChangedNotifier onViewChangedNotifier_ =
        new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes the registration in init_ go to this instance's notifier; the previous
        // one is restored after the parent's onCreate.
        OnViewChangedNotifier previousNotifier =
            OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Only the listener is registered here, as this fragment keeps no preferences.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (rootView == null) {
            // Before onCreateView or after onDestroyView there is no root, so lookups give null.
            return null;
        }
        return ((T) rootView.findViewById(id));
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // Inflates fragment_participant when the superclass returns no view.
            rootView = inflater.inflate(R.layout.fragment_participant, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Drops the list reference along with the root so the old view hierarchy is not kept.
        recyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root is set by now, so the lookup in onViewChanged finds the list.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.rvParticipant));
        // setupViews runs only after recyclerView is assigned, because it sets the adapter on it.
        setupViews();
    }

}

/*
 * Binds CollectionFragment's views and preferences by hand. onCreate installs this instance's
 * view-change notifier while init_ creates the preferences and registers this fragment as
 * listener; onViewCreated then fires that notifier, so onViewChanged looks the three views up by
 * id and runs setupViews. onDestroyView drops the root and view references, and the parent's
 * broadcast and request callbacks check swipeRefresh for null, with specialIndicator also checked
 * in the receiver and error paths.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.SpecialIndicator;
import com.velnotix.neighborhood.ui.view.SwipeRefreshView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;

public final class CollectionFragmentWithViews
    extends CollectionFragment
    implements HasViews, OnViewChangedListener
{

    private View rootView;

    private final OnViewChangedNotifier onViewChangedNotifier_ =
        new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap makes the registration in init_ land on this instance's notifier; the
        // previous one is put back afterwards so other components keep theirs.
        OnViewChangedNotifier previousNotifier =
            OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so prefs is set before any of the parent's lifecycle code.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Gives null before onCreateView and after onDestroyView.
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(id);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // When the superclass supplies no view, the fragment_collection layout is inflated here.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_collection, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Clearing these references tells the parent's callbacks that no view is present.
        swipeRefresh = null;
        recyclerView = null;
        specialIndicator = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new UserPrefs(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires only once the view exists, so each lookup in onViewChanged finds an inflated view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        swipeRefresh = ((SwipeRefreshView) hasViews.internalFindViewById(R.id.srvCollection));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.rvCollection));
        specialIndicator = ((SpecialIndicator) hasViews.internalFindViewById(R.id.specialIndicator));
        setupViews();
    }

}

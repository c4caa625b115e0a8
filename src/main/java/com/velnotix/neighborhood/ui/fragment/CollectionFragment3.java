/*
 * Subclass of CollectionFragment2 that supplies its preferences and view fields and then runs its
 * setupViews. onCreate installs this fragment's own notifier, creates the preferences, registers
 * this fragment as a listener and then puts the previous notifier back. onViewCreated fires that
 * notifier, and onViewChanged looks up the refresh layout, list and empty indicator through
 * internalFindViewById before calling setupViews. onDestroyView clears rootView and those view
 * fields, so lookups return null until a new view is created.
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

public final class CollectionFragment3 extends CollectionFragment2
        implements HasViews, OnViewChangedListener {

    private View rootView;

    private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initPrefs registers this fragment on whichever notifier is current, so the swap must
        // surround it and super.onCreate; restoring the old notifier afterwards leaves any outer
        // registration unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        initPrefs(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // The parent may return no view; the collection layout is inflated then, so rootView
            // is set before onViewCreated triggers the lookups.
            rootView = inflater.inflate(R.layout.fragment_collection, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the cached root makes internalFindViewById return null after the view is gone
        // instead of searching a detached hierarchy.
        rootView = null;
        refreshLayout = null;
        recyclerView = null;
        emptyIndicator = null;
    }

    private void initPrefs(Bundle savedInstanceState) {
        preferences = new UserPrefs(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must come after super.onViewCreated; onViewChanged searches rootView, which onCreateView
        // has already set.
        viewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        refreshLayout = (SwipeRefreshView) hasViews.internalFindViewById(R.id.srvCollection);
        recyclerView = (RecyclerView) hasViews.internalFindViewById(R.id.rvCollection);
        emptyIndicator = (SpecialIndicator) hasViews.internalFindViewById(R.id.specialIndicator);
        setupViews();
    }
}

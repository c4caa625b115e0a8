/*
 * Binds NeighborListFragment's views and preferences by hand. init_ runs inside onCreate while
 * this instance's notifier is installed, creating the preferences and registering the fragment as
 * listener. After the view is created the notifier calls onViewChanged, which fills refreshView,
 * recyclerView and emptyIndicator from the fragment_neighbor_list layout and then calls
 * setupViews. onDestroyView clears those references along with the root.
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

public final class NeighborListFragment_
    extends NeighborListFragment
    implements HasViews, OnViewChangedListener
{

    private View rootView;

    private final OnViewChangedNotifier onViewChangedNotifier_ =
        new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installing this notifier around init_ ties the listener registration to this instance;
        // the earlier notifier is restored once the parent's onCreate returns.
        OnViewChangedNotifier previousNotifier =
            OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // prefs exists before super.onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Without a root view no lookup is possible, so null is returned.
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
        // Falls back to inflating fragment_neighbor_list when the superclass gives no view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_neighbor_list, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // References to the destroyed hierarchy are dropped so it is not held after the view goes
        // away.
        refreshView = null;
        recyclerView = null;
        emptyIndicator = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new UserPrefs(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers the lookups in onViewChanged now that the root view is set.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        refreshView = ((SwipeRefreshView) hasViews.internalFindViewById(R.id.srvNeighbor));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.rvNeighbor));
        emptyIndicator = ((SpecialIndicator) hasViews.internalFindViewById(R.id.specialIndicator));
        // Called only after all three views are assigned, since setupViews works with them.
        setupViews();
    }

}

/*
 * Binds TopicListFragment's refresh layout and list by hand. onCreate installs this instance's
 * view-change notifier while init_ registers the fragment as listener. After the view is created,
 * onViewCreated fires the notifier, and onViewChanged fills refreshLayout and recyclerView from
 * the fragment_topic layout, then calls setupViews. onDestroyView clears the root and both view
 * references.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TopicFragment_
    extends TopicListFragment
    implements HasViews, OnViewChangedListener
{

    private View rootView;

    private final OnViewChangedNotifier onViewChangedNotifier_ =
        new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to this instance's notifier while it is installed; the
        // earlier notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier =
            OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Only the listener is registered; no preferences are set up for this fragment.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups before onCreateView or after onDestroyView give null.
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
        if (rootView == null) {
            // Falls back to inflating fragment_topic when the superclass gives no view.
            rootView = inflater.inflate(R.layout.fragment_topic, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Dropping these references keeps the destroyed hierarchy from being held.
        refreshLayout = null;
        recyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the root is set so the lookups in onViewChanged succeed.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        refreshLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.srvTopic));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.rvTopic));
        // Both views are assigned before setupViews, which relies on them.
        setupViews();
    }

}

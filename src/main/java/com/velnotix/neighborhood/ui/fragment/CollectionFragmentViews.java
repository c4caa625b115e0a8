/*
 * Binds CollectionFragment4 to its views and preferences and routes activity results to it.
 * onCreate installs this fragment's notifier, creates prefs and registers itself, then restores
 * the previous notifier. After onViewCreated, the notifier calls onViewChanged, which looks up the
 * views under rootView and runs setupViews. onDestroyView clears every view reference, which is
 * why the base class null-checks them in callbacks that outlive the view.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.ExperienceHint;
import com.velnotix.neighborhood.ui.view.SpecialIndicator;
import com.velnotix.neighborhood.ui.view.SwipeRefreshView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;

public final class CollectionFragmentViews extends CollectionFragment4 implements HasViews, OnViewChangedListener {

    private View rootView;

    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initPrefs runs while this notifier is current, so its listener registration attaches to
        // this instance. It also ensures prefs exist before super.onCreate runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        initPrefs(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups return null before onCreateView and after onDestroyView.
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates fragment_collection itself when the superclass supplies no view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_collection, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        refreshView = null;
        collectionList = null;
        emptyIndicator = null;
        experienceHint = null;
    }

    private void initPrefs(Bundle savedInstanceState) {
        prefs = new UserPrefs(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        refreshView = ((SwipeRefreshView) hasViews.internalFindViewById(R.id.srvCollection));
        collectionList = ((RecyclerView) hasViews.internalFindViewById(R.id.rvCollection));
        emptyIndicator = ((SpecialIndicator) hasViews.internalFindViewById(R.id.specialIndicator));
        experienceHint = ((ExperienceHint) hasViews.internalFindViewById(R.id.experienceHint));
        setupViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Missing data or extras yield an empty bundle, so exp reads as 0 and
                // handleActivityResult ignores it.
                Bundle extras_ = (data != null && data.getExtras() != null ? data.getExtras() : new Bundle());
                {
                    handleActivityResult(resultCode, extras_.getInt("exp"));
                }
                break;
            default:
                break;
        }
    }
}

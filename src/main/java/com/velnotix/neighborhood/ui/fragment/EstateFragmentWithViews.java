/*
 * Connects EstateFragment to its layout. onCreate runs the base setup with this fragment's view
 * notifier installed, and onCreateView inflates the layout when the base returns none. After the
 * view exists, onViewChanged looks up the four widgets and calls setupViews, and onDestroyView
 * clears them again.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.IndexBar;
import com.velnotix.neighborhood.ui.view.SpecialIndicator;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EstateFragmentWithViews extends EstateFragment implements HasViews, OnViewChangedListener {

    private View rootView;

    private final OnViewChangedNotifier viewNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier while the base onCreate runs, then restores the
        // previous one so other objects keep theirs.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(viewNotifier_);
        registerViewChangeListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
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
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_estate, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Clearing the widget fields makes setIndicatorVisibility's null check skip work once the
        // view is gone.
        estateList = null;
        specialIndicator = null;
        indexBar = null;
        indexIndicator = null;
    }

    private void registerViewChangeListener(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        estateList = (RecyclerView) hasViews.internalFindViewById(R.id.rvEstate);
        specialIndicator = (SpecialIndicator) hasViews.internalFindViewById(R.id.specialIndicator);
        indexBar = (IndexBar) hasViews.internalFindViewById(R.id.indexBar);
        indexIndicator = (TextView) hasViews.internalFindViewById(R.id.tvIndexIndicator);
        // setupViews runs only after all four fields are set, and again each time the view is
        // recreated.
        setupViews();
    }
}

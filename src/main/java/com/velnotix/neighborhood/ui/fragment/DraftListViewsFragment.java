/*
 * Supplies the view wiring for DraftListFragment's @ViewById fields. It keeps the inflated root,
 * looks up the RecyclerView and indicator by id once the view exists, and then calls setUpViews.
 * During onCreate it installs its own OnViewChangedNotifier so that it can register itself.
 * onViewCreated then fires that notifier, which calls back onViewChanged. onDestroyView drops the
 * root and both view references, so lookups return null until the next view is created.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.SpecialIndicator;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DraftListViewsFragment extends DraftListFragment implements HasViews, OnViewChangedListener {

    private View rootView;
    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier only for the length of onCreate, then restores the
        // previous one, so the registration lands on this fragment's own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        registerViewChangedListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null between onDestroyView and the next onCreateView.
        return (T) (rootView == null ? null : rootView.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating fragment_draft when the superclass returns no view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_draft, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        draftList = null;
        indicator = null;
    }

    private void registerViewChangedListener(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged through the notifier registered during onCreate, once the new
        // view exists.
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The ids match the @ViewById fields, and both must be set before setUpViews uses
        // draftList.
        draftList = (RecyclerView) hasViews.internalFindViewById(R.id.rvDraft);
        indicator = (SpecialIndicator) hasViews.internalFindViewById(R.id.specialIndicator);
        setUpViews();
    }
}

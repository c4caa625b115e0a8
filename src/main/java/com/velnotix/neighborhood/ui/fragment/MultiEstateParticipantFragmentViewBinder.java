/*
 * Subclass of MultiEstateParticipantFragment that binds the participant list and then loads it.
 * onCreate installs this fragment's notifier while registering as its listener and running
 * super.onCreate, then restores the previous one. onViewCreated fires it, and onViewChanged finds
 * rvParticipant and calls loadParticipants, so loading happens each time a view is created.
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

public final class MultiEstateParticipantFragmentViewBinder extends MultiEstateParticipantFragment implements HasViews, OnViewChangedListener {

    private View rootView;

    private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        // Registration goes to the notifier installed on the line above, which is what later
        // delivers onViewChanged for this fragment.
        registerNotifier(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (rootView == null) {
            return null;
        }
        return ((T) rootView.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The parent may return no view, so the participant layout is inflated here, giving the
        // lookups a root.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_multi_estate_participant, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // The list is bound again in onViewChanged when the next view is created.
        participantList = null;
    }

    private void registerNotifier(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        participantList = (RecyclerView) hasViews.internalFindViewById(R.id.rvParticipant);
        // Runs only after participantList is bound, since loading ends by setting its adapter.
        loadParticipants();
    }
}

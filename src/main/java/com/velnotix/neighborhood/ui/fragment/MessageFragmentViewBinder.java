/*
 * Subclass of MessageFragment that creates its two preference objects, binds the friends list and
 * runs its view setup. onCreate installs this fragment's own notifier around preference creation,
 * listener registration and super.onCreate, then restores the previous notifier. onViewCreated
 * fires it, and onViewChanged finds rvFriends and calls setUpViews. showFriends is moved onto the
 * UI thread because loadFriends calls it from a background executor.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.ChatTypes;
import unnamed.SettingsPrefs;
import unnamed.UserPrefs;

public final class MessageFragmentViewBinder extends MessageFragment implements HasViews, OnViewChangedListener {

    private View rootView;

    private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initPrefs registers this fragment on the current notifier, so it must run while this
        // fragment's notifier is installed.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        // Must precede super.onCreate, whose page-item callback and reloads read messagePrefs.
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
        // The parent returns its cached view if still reachable; otherwise the message layout is
        // inflated here.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_message, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Drops the list reference with the view; setUpViews gets it again through onViewChanged.
        friendsList = null;
    }

    private void initPrefs(Bundle savedInstanceState) {
        userPrefs = new UserPrefs(getActivity());
        messagePrefs = new SettingsPrefs(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        friendsList = (RecyclerView) hasViews.internalFindViewById(R.id.rvFriends);
        setUpViews();
    }

    @Override
    protected void showFriends(final ChatTypes[] types) {
        // Runs the parent's list replacement on the UI thread without delay; the list and adapter
        // are only changed there.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MessageFragmentViewBinder.super.showFriends(types);
            }
        }, 0L);
    }
}

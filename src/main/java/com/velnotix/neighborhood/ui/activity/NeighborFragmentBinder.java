/*
 * Supplies the wiring that NeighborFragment's annotations ask for. It creates UserPrefs in
 * onCreate, inflates fragment_neighbor when the parent has no cached view, and after onViewCreated
 * looks up the tab layout and the pager by id and then calls initViews. During onCreate its own
 * OnViewChangedNotifier is installed, so that initPrefs registers this fragment with that
 * notifier; the previous notifier is restored afterwards.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;

public final class NeighborFragmentBinder extends NeighborFragment implements HasViews, OnViewChangedListener {
  private View rootView;
  private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Must wrap initPrefs: registration goes to whichever notifier is current, and restoring the
    // previous one keeps other registrations apart from this one.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
    initPrefs(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return (rootView == null ? null : rootView.findViewById(id));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    // A null from NeighborFragment means no cached view is available, so the layout is inflated
    // without attaching it to the container.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_neighbor, container, false);
    }
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Dropping these references lets the views be collected. NeighborFragment's weak cache is not
    // cleared, so a view that survives can still be reused.
    rootView = null;
    tabLayout = null;
    viewPager = null;
  }

  private void initPrefs(Bundle savedInstanceState) {
    prefs = new UserPrefs(getActivity());
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    viewChangedNotifier.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    tabLayout = ((TabLayout) hasViews.internalFindViewById(R.id.tlNeighbor));
    viewPager = ((ViewPager) hasViews.internalFindViewById(R.id.vpNeighbor));
    initViews();
  }
}

/*
 * Hosts a five-tab pager of neighbor lists, each tab a NeighborListFragment_ set up by a listener
 * that supplies its request path, extra parameters and empty-state texts. The view is built once:
 * onCreateView hands back the earlier view while it is still reachable, and initViews builds the
 * pager and wires the TabLayout only when no such view exists, so the tab fragments outlive a view
 * re-creation. onPause marks the follow tab stale and the next onResume refreshes it.
 * NeighborFragmentBinder fills the view fields and prefs, and it calls initViews after looking the
 * views up.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.fragment.NeighborListFragment;
import com.velnotix.neighborhood.ui.fragment.NeighborListFragment_;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import android.support.v4.app.Fragment;
import unnamed.NeighborItem;
import android.support.v4.app.FragmentPagerAdapter;
import unnamed.UserPrefs;

@EFragment(R.layout.fragment_neighbor)
public class NeighborFragment extends Fragment {
    /**
     * Read when the building tab builds its request; NeighborFragmentBinder.initPrefs fills it
     * during onCreate, before any view exists.
     */
    @Pref
    protected UserPrefs prefs;

    @ViewById(R.id.tlNeighbor)
    protected TabLayout tabLayout;
    @ViewById(R.id.vpNeighbor)
    protected ViewPager viewPager;

    /**
     * Five pages indexed by tab position, in the order of the titles in getPageTitle: 0 estate, 1
     * expert, 2 building, 3 follow, 4 follower. It stays null until setupViewPager constructs the
     * adapter.
     */
    private NeighborListFragment[] tabFragments;
    /**
     * Set by every onPause and cleared once the follow tab has been refreshed, so the first resume
     * after creation does no refresh.
     */
    private boolean reloadPending;
    /**
     * Weak, so the fragment does not by itself keep the view tree alive; once the view is
     * collected, the next initViews builds a fresh pager.
     */
    private WeakReference<View> cachedView;

    // Reuses the view built earlier so the tabs and their pages are kept.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On the first call there is no cache and the superclass result is passed on.
        // NeighborFragmentBinder inflates the layout whenever this returns null, which also covers
        // a reference whose view has been collected.
        return (cachedView != null) ? cachedView.get() : super.onCreateView(inflater, container, savedInstanceState);
    }

    @AfterViews
    protected void initViews() {
        // Setup runs only for a new view. On a reused view the adapter and tab wiring are already
        // in place, and running setupViewPager again would replace all five tab fragments.
        if (cachedView == null || cachedView.get() == null) {
            setupViewPager();
            tabLayout.setupWithViewPager(viewPager);
        }
        // Set on every call, so the cache always points at the view now attached.
        cachedView = new WeakReference<>(getView());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The follow list may have changed while this fragment was paused.
        if (reloadPending && tabFragments != null && tabFragments[3] != null) {
            tabFragments[3].refresh();
            reloadPending = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        reloadPending = true;
    }

    private void setupViewPager() {
        // The instance initializer below fills tabFragments while the adapter is being
        // constructed, so the array exists before getItem or getCount can run. The pages are child
        // fragments of this fragment.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            {
                tabFragments = new NeighborListFragment[5];
                tabFragments[3] = new NeighborListFragment_();
                // The follow and follower tabs (3 and 4) call the same path and differ only in the
                // type parameter: focus here, fans for tab 4.
                tabFragments[3].setListener(new NeighborListFragment.SimpleNeighborListListener() {
                    @Override
                    public String getSectionKey(NeighborItem item) {
                        return item.sectionKey;
                    }

                    @Override
                    public String getUrl() {
                        return "community/user/getUsersList";
                    }

                    @Override
                    public int getEmptyImage() {
                        return R.drawable.img_neighbor_follow_list_blank_indicator;
                    }

                    @Override
                    public String getEmptyHint() {
                        // getString runs when the list asks for the hint, so this fragment must be
                        // attached at that time.
                        return getString(R.string.neighbor_list_follow_blank_hint);
                    }

                    @Override
                    public String getEmptyViceHint() {
                        return getString(R.string.neighbor_list_follow_vice_blank_hint);
                    }

                    @Override
                    public void fillParams(Map<String, String> map) {
                        map.put("type", "focus");
                    }
                });
                tabFragments[4] = new NeighborListFragment_();
                tabFragments[4].setListener(new NeighborListFragment.SimpleNeighborListListener() {
                    @Override
                    public String getSectionKey(NeighborItem item) {
                        return item.sectionKey;
                    }

                    @Override
                    public String getUrl() {
                        return "community/user/getUsersList";
                    }

                    @Override
                    public int getEmptyImage() {
                        return R.drawable.img_neighbor_follower_list_blank_indicator;
                    }

                    @Override
                    public String getEmptyHint() {
                        return getString(R.string.neighbor_list_follower_blank_hint);
                    }

                    @Override
                    public String getEmptyViceHint() {
                        return getString(R.string.neighbor_list_follower_vice_blank_hint);
                    }

                    @Override
                    public void fillParams(Map<String, String> map) {
                        map.put("type", "fans");
                    }
                });
                tabFragments[1] = new NeighborListFragment_();
                // The expert tab overrides only the section key and the path, so its empty image,
                // hints and parameters come from SimpleNeighborListListener.
                tabFragments[1].setListener(new NeighborListFragment.SimpleNeighborListListener() {
                    @Override
                    public String getSectionKey(NeighborItem item) {
                        return item.sectionKey;
                    }

                    @Override
                    public String getUrl() {
                        return "user/listTatsujin";
                    }
                });
                tabFragments[2] = new NeighborListFragment_();
                tabFragments[2].setListener(new NeighborListFragment.SimpleNeighborListListener() {
                    @Override
                    public String getSectionKey(NeighborItem item) {
                        return item.sectionKey;
                    }

                    @Override
                    public String getUrl() {
                        return "user/listNeighbors";
                    }

                    @Override
                    public int getEmptyImage() {
                        return R.drawable.img_neighbor_building_list_blank_indicator;
                    }

                    @Override
                    public String getEmptyHint() {
                        return getString(R.string.neighbor_list_building_blank_hint);
                    }

                    @Override
                    public String getEmptyViceHint() {
                        return getString(R.string.neighbor_list_building_vice_blank_hint);
                    }

                    @Override
                    public void fillParams(Map<String, String> map) {
                        // Read each time fillParams is called rather than once here, so a changed
                        // address in the prefs is used on the next load.
                        map.put("address_id", prefs.addressId().get());
                    }
                });
                tabFragments[0] = new NeighborListFragment_();
                // The estate tab sets no sub-hint and adds no extra parameters.
                tabFragments[0].setListener(new NeighborListFragment.SimpleNeighborListListener() {
                    @Override
                    public String getSectionKey(NeighborItem item) {
                        return item.sectionKey;
                    }

                    @Override
                    public String getUrl() {
                        return "community/user/getNeighborsByCommunity";
                    }

                    @Override
                    public int getEmptyImage() {
                        return R.drawable.img_neighbor_estate_list_blank_indicator;
                    }

                    @Override
                    public String getEmptyHint() {
                        return getString(R.string.neighbor_list_estate_blank_hint);
                    }
                });
            }

            @Override
            public Fragment getItem(int position) {
                // There is no bounds check here; getCount limits positions to 0..4.
                return tabFragments[position];
            }

            @Override
            public int getCount() {
                return tabFragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 0:
                        return getString(R.string.neighbor_estate);
                    case 1:
                        return getString(R.string.neighbor_expert);
                    case 2:
                        return getString(R.string.neighbor_building);
                    case 3:
                        return getString(R.string.neighbor_follow);
                    case 4:
                        return getString(R.string.neighbor_follower);
                    default:
                        // Never reached while getCount returns 5; any other position falls back to
                        // the default title of PagerAdapter.
                        return super.getPageTitle(position);
                }
            }
        };
        viewPager.setAdapter(adapter);
    }
}

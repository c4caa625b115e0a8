/*
 * Shows two history collection lists as tabs in a ViewPager under a toolbar. Both tabs are
 * CollectionFragment3 instances created up front by the adapter, one with "history_type" 1 and one
 * with 2. setupWithViewPager then builds the tabs from the adapter's page titles.
 */
package com.velnotix.neighborhood.ui.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.fragment.CollectionFragment2;
import com.velnotix.neighborhood.ui.fragment.CollectionFragment3;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;


@EActivity(R.layout.activity_history_collection)
public class HistoryCollectionBase extends BaseActivity2 {

    @ViewById(R.id.toolbarHistoryCollection)
    protected Toolbar toolbar;
    @ViewById(R.id.tlHistoryCollection)
    protected TabLayout tabLayout;
    @ViewById(R.id.vpHistoryCollection)
    protected ViewPager viewPager;

    @AfterViews
    protected void setupTabs() {
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        tabLayout.setTabTextColors(
                android.support.v4.content.ContextCompat.getColor(this, R.color.app_text_light),
                android.support.v4.content.ContextCompat.getColor(this, R.color.app_primary_color));
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            // Both fragments are built once when the adapter is created, and getItem returns the
            // same instance for each position; the count is fixed at two.
            private CollectionFragment2[] fragments = new CollectionFragment2[2];
            {
                Bundle bundle = new Bundle(1);
                fragments[0] = new CollectionFragment3();
                bundle.putInt("history_type", 1);
                fragments[0].setArguments(bundle);
                // A fresh bundle is used because setArguments keeps the bundle it is given.
                // Putting 2 into the first bundle would change the first fragment's arguments as
                // well.
                bundle = new Bundle(1);
                fragments[1] = new CollectionFragment3();
                bundle.putInt("history_type", 2);
                fragments[1].setArguments(bundle);
            }

            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 0:
                        return getString(R.string.neighbor_collection_fragment);
                    case 1:
                        return getString(R.string.own_collection_fragment);
                }
                // Only positions 0 and 1 exist, so this fallback is reached only for out-of-range
                // positions.
                return super.getPageTitle(position);
            }
        });
        // Runs after setAdapter so the tabs take their titles from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }
}

package com.velnotix.neighborhood.ui.activity;

import android.app.Fragment;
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

import unnamed.TabFragmentAdapter;

/**
 * Two tabs, each a CollectionFragment3 that differs only by history_type, 1 or 2.
 */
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
        a(toolbar);
        android.support.v7.app.a actionBar = f();
        if (actionBar != null) {
            actionBar.a(true);
        }

        tabLayout.setTabTextColors(
                android.support.v4.content.a.c(this, R.color.app_text_light),
                android.support.v4.content.a.c(this, R.color.app_primary_color));
        viewPager.setAdapter(new TabFragmentAdapter(getFragmentManager()) {
            private CollectionFragment2[] fragments = new CollectionFragment2[2];
            {
                // Each fragment gets its own Bundle. Reusing one would leave both fragments
                // sharing the last history_type.
                Bundle bundle = new Bundle(1);
                fragments[0] = new CollectionFragment3();
                bundle.putInt("history_type", 1);
                fragments[0].setArguments(bundle);
                bundle = new Bundle(1);
                fragments[1] = new CollectionFragment3();
                bundle.putInt("history_type", 2);
                fragments[1].setArguments(bundle);
            }

            @Override
            public Fragment a(int position) {
                return fragments[position];
            }

            @Override
            public int b() {
                return fragments.length;
            }

            @Override
            public CharSequence c(int position) {
                // Positions other than 0 and 1 fall back to the superclass title.
                switch (position) {
                    case 0:
                        return getString(R.string.neighbor_collection_fragment);
                    case 1:
                        return getString(R.string.own_collection_fragment);
                }
                return super.c(position);
            }
        });
        // Runs after the adapter is set, so the tabs are built from its count and titles.
        tabLayout.setupWithViewPager(viewPager);
    }
}

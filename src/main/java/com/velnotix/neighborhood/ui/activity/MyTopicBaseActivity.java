/*
 * Shows the user's topics as two TopicFragment_ pages in a ViewPager with tabs. Each page is set
 * by one entry of dataSources (request method, endpoint key, extra params) and the same index of
 * blankIndicators. getItem gives a new fragment its blank layout, and instantiateItem attaches the
 * data source to new and restored fragments alike. The user id is read once from UserPrefs when
 * the views are ready and is captured by the second data source.
 */
package com.velnotix.neighborhood.ui.activity;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.fragment.TopicFragment_;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import unnamed.UserPrefs;

/**
 * The user's own topics in two tabs: the topics presented and the activities taken part in.
 */
@EActivity(R.layout.activity_my_topic)
public class MyTopicBaseActivity extends BaseActivity2 {

    @ViewById(R.id.toolbarTopic)
    protected Toolbar toolbar;
    @ViewById(R.id.tlTopic)
    protected TabLayout tabLayout;
    @ViewById(R.id.vpTopic)
    protected ViewPager viewPager;

    @AfterViews
    protected void afterViews() {
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Read only once, so if the stored user id changes later, these data sources do not see
        // it.
        final int userId = new UserPrefs(this).userId().get();
        // Entry i is the page at tab position i, and getCount follows this array's length.
        final TopicFragment_.DefaultDataSource[] dataSources = {
                new TopicFragment_.DefaultDataSource() {
                    @Override
                    public int getMethod() {
                        return Request.Method.POST;
                    }

                    @Override
                    public String getKey() {
                        // Without user_id the list is the signed-in user's own.
                        return "community/user/getUserTopicListByCardStyle";
                    }
                },
                new TopicFragment_.DefaultDataSource() {
                    @Override
                    public int getMethod() {
                        return Request.Method.POST;
                    }

                    @Override
                    public String getKey() {
                        return "community/user/getUserActivityListByCardStyle";
                    }

                    @Override
                    public void prepareParams(Map<String, String> params) {
                        params.put("user_id", String.valueOf(userId));
                    }
                }
        };
        // Parallel to dataSources: every position from 0 to dataSources.length - 1 needs an entry
        // here, or getItem fails.
        final int[] blankIndicators = {
                R.layout.view_neighbor_presented_topic_list_blank_indicator,
                R.layout.view_neighbor_participated_topic_list_blank_indicator
        };

        // The first color is for unselected tabs, the second for the selected tab.
        tabLayout.setTabTextColors(
                android.support.v4.content.ContextCompat.getColor(this, R.color.app_text_light),
                android.support.v4.content.ContextCompat.getColor(this, R.color.app_primary_color));
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The pager calls this only when it has no fragment for the position yet, and the
                // blank indicator is set only here.
                TopicFragment_ fragment = new TopicFragment_();
                fragment.setBlankIndicator(blankIndicators[position]);
                return fragment;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A fragment restored after re-creation is reused, so it gets this instance's
                // data source as well as a new one does.
                TopicFragment_ fragment = (TopicFragment_) super.instantiateItem(container, position);
                // Runs on every instantiation, so a new fragment and a reused one both get the
                // same data source.
                fragment.setDataSource(dataSources[position]);
                return fragment;
            }

            @Override
            public int getCount() {
                return dataSources.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Every position except 0 gets the participated title, which is correct while
                // there are exactly two pages.
                return getString(position == 0 ? R.string.my_topic_presented : R.string.my_topic_participated);
            }
        });
        // Called after setAdapter so the tabs are built from the adapter's count and page titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes the screen the same way back does.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

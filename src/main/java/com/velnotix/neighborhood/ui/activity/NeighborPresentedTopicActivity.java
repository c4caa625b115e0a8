/*
 * Lists the topics a user started. It adds a TopicFragment_ to flContainer, tagged with its class
 * name, and gives it a data source that POSTs to the topic-list path. When the activity is
 * re-created, the fragment already in the manager is found by that tag and only gets the new data
 * source.
 */
package com.velnotix.neighborhood.ui.activity;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.android.volley.Request;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.fragment.TopicFragment_;

import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import android.support.v4.app.FragmentManager;

@EActivity(R.layout.activity_neighbor_presented_topic)
public class NeighborPresentedTopicActivity extends BaseActivity2 {
    @ViewById(R.id.toolbarTopic)
    protected Toolbar toolbar;

    private int userId;

    @AfterInject
    protected void readIntent() {
        // A missing extra leaves 0, which prepareParams treats as no user.
        userId = getIntent().getIntExtra("user_id", 0);
    }

    @AfterViews
    protected void initViews() {
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TopicFragment_.DefaultDataSource dataSource = new TopicFragment_.DefaultDataSource() {
            @Override
            public int getMethod() {
                return Request.Method.POST;
            }

            @Override
            public String getKey() {
                return "community/user/getUserTopicListByCardStyle";
            }

            @Override
            public void prepareParams(Map<String, String> data) {
                // With userId 0 the request carries no user_id at all, unlike the
                // participated-topics screen, which always sends it.
                if (userId != 0) {
                    data.put("user_id", String.valueOf(userId));
                }
            }
        };
        // Reuse the fragment that survived a re-creation instead of adding another one.
        FragmentManager stack = getSupportFragmentManager();
        TopicFragment_ fragment = (TopicFragment_)
                stack.findFragmentByTag(TopicFragment_.class.getName());
        if (fragment == null) {
            fragment = new TopicFragment_();
            fragment.setBlankIndicator(R.layout.view_neighbor_presented_topic_list_blank_indicator);
            fragment.setDataSource(dataSource);

            stack.beginTransaction()
                    .add(R.id.flContainer, fragment, TopicFragment_.class.getName())
                    .commit();
        } else {
            // The old data source was created by the earlier activity instance, so a new one is
            // attached; the blank indicator set on first creation is not set again here.
            fragment.setDataSource(dataSource);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

/*
 * Lists the topics a given neighbor took part in. It uses the TopicFragment_ declared in the
 * layout and gives it a data source that POSTs the neighbor's id to the activity-list path.
 */
package com.velnotix.neighborhood.ui.activity;

import android.support.v7.widget.Toolbar;

import com.android.volley.Request;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.fragment.TopicFragment_;

import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_neighbor_participated_topic)
public class NeighborParticipatedTopicActivity extends BaseActivity2 {
    @ViewById(R.id.toolbarNeighborParticipatedTopic)
    protected Toolbar toolbar;

    private int userId;

    @AfterInject
    protected void readIntent() {
        // Runs before initViews, so prepareParams sees the id; a missing extra gives 0, and 0 is
        // still sent as user_id.
        userId = getIntent().getIntExtra("neighbor_id", 0);
    }

    @AfterViews
    protected void initViews() {
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The fragment comes from the layout, so the cast requires that the R.id.fragmentTopic
        // element is a TopicFragment_.
        TopicFragment_ fragment = (TopicFragment_)
                getSupportFragmentManager().findFragmentById(R.id.fragmentTopic);
        fragment.setDataSource(new TopicFragment_.DefaultDataSource() {
            @Override
            public int getMethod() {
                return Request.Method.POST;
            }

            @Override
            public String getKey() {
                return "community/user/getUserActivityListByCardStyle";
            }

            @Override
            public void prepareParams(Map<String, String> data) {
                data.put("user_id", String.valueOf(userId));
            }
        });
        fragment.setBlankIndicator(R.layout.view_neighbor_participated_topic_list_blank_indicator);
        // Called after setDataSource, so the first load already uses this path and user_id.
        fragment.refresh();
    }
}

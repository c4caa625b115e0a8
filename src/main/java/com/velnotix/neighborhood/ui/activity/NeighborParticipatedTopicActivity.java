package com.velnotix.neighborhood.ui.activity;

import android.support.v7.widget.Toolbar;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.fragment.TopicFragment;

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
        // A missing extra gives 0, and addParams still sends that 0 as user_id.
        userId = getIntent().getIntExtra("neighbor_id", 0);
    }

    @AfterViews
    protected void initViews() {
        a(toolbar);
        android.support.v7.app.a actionBar = f();
        if (actionBar != null) {
            actionBar.a(true);
        }

        TopicFragment fragment = (TopicFragment)
                e().a(R.id.fragmentTopic);
        fragment.setDataSource(new TopicFragment.DefaultDataSource() {
            @Override
            public int getListType() {
                return 1;
            }

            @Override
            public String getApiPath() {
                return "community/user/getUserActivityListByCardStyle";
            }

            @Override
            public void addParams(Map<String, String> data) {
                data.put("user_id", String.valueOf(userId));
            }
        });
        fragment.setBlankIndicator(R.layout.view_neighbor_participated_topic_list_blank_indicator);
        // Data source and blank indicator are set before refresh so the first load already uses
        // them.
        fragment.refresh();
    }
}

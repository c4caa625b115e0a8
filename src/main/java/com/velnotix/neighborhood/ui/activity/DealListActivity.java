/*
 * Lists the user's sign-ups for one topic and opens each one in DealActivity. The topic comes in
 * as the "topic" parcelable, and its id is posted to "community/user/getParticipatedInfo". The
 * returned array is shown in a RecyclerView through DealListAdapter. A tapped row opens
 * DealActivity_ in history mode with request code 1. Any result other than cancelled, such as the
 * RESULT_OK set after a quit, is passed up and closes this list too.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;

import java.util.HashMap;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import unnamed.DealListAdapter;
import unnamed.ParticipateDetail;
import unnamed.Topic;

@EActivity(R.layout.activity_deal_list)
public class DealListActivity extends BaseActivity2 {
    @ViewById(R.id.toolbarDealList)
    protected Toolbar toolbar;

    @ViewById(R.id.rvDeal)
    protected RecyclerView dealList;

    /**
     * Must be present in the intent, because initViews reads subdivisionType and topicId without a
     * null check.
     */
    private Topic topic;

    @AfterInject
    protected void readIntent() {
        topic = getIntent().getParcelableExtra("topic");
    }

    @AfterViews
    protected void initViews() {
        // The title is chosen by type; types 6 and up keep whatever title the toolbar already has.
        switch (topic.subdivisionType) {
            case 1:
            case 2:
                toolbar.setTitle(R.string.deal_list_activity);
                break;
            case 3:
                toolbar.setTitle(R.string.deal_list_lightning_deal_activity);
                break;
            case 4:
            case 5:
                toolbar.setTitle(R.string.deal_list_group_buying_activity);
                break;
        }

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadDeals();
    }

    /**
     * No loading dialog here, so onStart has nothing to close.
     */
    private void loadDeals() {
        HashMap<String, String> params = new HashMap<>();
        params.put("topic_id", String.valueOf(topic.topicId));

        new ApiRequest(this)
                .setParams(params)

                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(JsonObject response) {
                        Gson mapper = new Gson();

                        // Maps the "data.results" array straight into ParticipateDetail objects
                        // for the adapter.
                        ParticipateDetail[] details = mapper.fromJson(response.getAsJsonObject("data").getAsJsonArray("results"), ParticipateDetail[].class);

                        showDeals(details);
                    }
                })

                .request(Request.Method.POST, "community/user/getParticipatedInfo");
    }

    private void showDeals(ParticipateDetail[] details) {
        DealListAdapter adapter = new DealListAdapter(details);
        adapter.setOnDealClickListener(new DealListAdapter.OnDealClickListener() {
            @Override
            public void onDealClick(ParticipateDetail detail) {
                // A null detail is ignored; otherwise the detail's id and type become the extras
                // DealActivity reads, with the history flag set.
                if (detail != null) {
                    Intent intent = new Intent(DealListActivity.this, DealActivity_.class);
                    intent.putExtra("history_deal_mark", true);
                    intent.putExtra("participation_id", detail.participateId);
                    intent.putExtra("activity_type", detail.subdivisionType);

                    startActivityForResult(intent, 1);
                }
            }
        });
        dealList.setAdapter(adapter);
    }

    /**
     * AndroidAnnotations passes the result code of request 1 as the int parameter.
     */
    @OnActivityResult(1)
    protected void onDealResult(int result) {
        // Passes the child's result on to this screen's caller. Backing out of DealActivity
        // without quitting gives RESULT_CANCELED, so the list stays open.
        setResult(result);

        if (result != RESULT_CANCELED) {
            finish();
        }
    }
}

/*
 * Pages through the user's activity orders into a RecyclerView, 20 per request. initViews calls
 * loadNextPage once, and the adapter's load-more callback calls it again. page, reachedEnd and the
 * items list shared with ParticipatedTopicAdapter carry the paging state between calls. Tapping an
 * item opens the deal screen for a result, and a RESULT_OK reply removes that item from the list.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.SpecialIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import unnamed.ParticipateActivity;
import unnamed.ParticipatedTopicAdapter;

@EActivity(R.layout.activity_participated_topic)
public class ParticipationListActivity extends BaseActivity2 {
    @ViewById(R.id.toolbarTopic)
    protected Toolbar toolbar;
    @ViewById(R.id.rvTopic)
    protected RecyclerView recyclerView;
    @ViewById(R.id.specialIndicator)
    protected SpecialIndicator indicator;

    /**
     * Blocks a second request while one is in flight; onStart clears it.
     */
    private boolean loading;
    /**
     * Set once a page returns fewer than 20 items; from then on loadNextPage returns at once for
     * the life of the activity.
     */
    private boolean reachedEnd;
    /**
     * 1-based number of the next page to request, advanced only after a successful response.
     */
    private int page = 1;
    /**
     * The same list object backs the adapter, so items are changed in place and the adapter is
     * notified instead of being given a new list.
     */
    private ArrayList<ParticipateActivity> items = new ArrayList<>();
    private ParticipatedTopicAdapter adapter;

    /**
     * The item whose deal screen is open; onDealResult clears it whatever the result.
     */
    private ParticipateActivity selectedItem;

    @AfterViews
    protected void initViews() {
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        adapter = new ParticipatedTopicAdapter(items);
        adapter.setTopicClickListener(new ParticipatedTopicAdapter.OnTopicClickListener() {
            @Override
            public void onTopicClick(ParticipateActivity item) {
                selectedItem = item;

                Intent intent = new Intent(ParticipationListActivity.this, DealActivity_.class);
                intent.putExtra("history_deal_mark", true);
                intent.putExtra("participation_id", item.participateId);
                intent.putExtra("activity_type", item.subdivisionType);

                // Request code 1 must match the @OnActivityResult(1) handler below.
                startActivityForResult(intent, 1);
            }
        });
        adapter.setLoadMoreListener(new ParticipatedTopicAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadNextPage();
            }
        });
        recyclerView.setAdapter(adapter);

        loadNextPage();
    }

    private void loadNextPage() {
        if (loading || reachedEnd) {
            return;
        }

        loading = true;
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        // Must match the 20 used in onSuccess to detect the last page.
        params.put("limit", String.valueOf(20));
        new ApiRequest(this)
                .setParams(params)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                    @Override
                    public void onStart() {
                        loading = false;
                    }

                    @Override
                    public void onSuccess(JsonObject response) {
                        Gson mapper = new Gson();
                        ParticipateActivity[] pageItems = mapper.fromJson(
                                response.getAsJsonObject("data").getAsJsonArray("results"),
                                ParticipateActivity[].class);
                        Collections.addAll(items, pageItems);
                        adapter.notifyDataSetChanged();
                        // With 45 items on the server, pages 1 and 2 return 20 each and page 3
                        // returns 5, which sets reachedEnd. With exactly 40, page 3 returns 0 and
                        // ends the paging.
                        ++page;
                        // A short page means there is nothing more to load.
                        if (pageItems.length < 20) {
                            reachedEnd = true;
                        }

                        // The empty indicator is made visible only here, so it shows when a
                        // successful load leaves the list empty; nothing in this class hides it
                        // again.
                        if (items.isEmpty()) {
                            indicator.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .request(Request.Method.POST, "community/user/getUserActivityOrderList");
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

    @OnActivityResult(1)
    protected void onDealResult(int result) {
        if (result == RESULT_OK && selectedItem != null) {
            // List.remove(Object) removes the first element that equals selectedItem.
            items.remove(selectedItem);
            adapter.notifyDataSetChanged();
        }
        selectedItem = null;
    }

    @Override
    public String getPageId() {
        return "10008";
    }
}

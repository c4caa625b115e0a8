/*
 * Shows a paged list of likes for one user, fetched from the community/user/getLikeList endpoint
 * twenty items at a time. The first load and every pull-to-refresh go through loadFirstPage, which
 * resets paging, while scrolling near the end calls loadPage for the next page. The listeners and
 * the response handler share currentPage, loading and noMoreData, and these decide whether another
 * request may start. Each response is parsed with Gson, passed through likeFilter and appended to
 * likes, the list the adapter was built on.
 */
package com.velnotix.neighborhood.ui.activity;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Request;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.SpecialIndicator;
import com.velnotix.neighborhood.ui.view.SwipeRefreshView;

import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import unnamed.DistinctFilter;
import unnamed.LikeItem;
import unnamed.LikeListAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

@EActivity(R.layout.activity_like_list)
public class LikeListActivity extends BaseActivity2 {

    @ViewById(R.id.toolbarLikeList)
    protected Toolbar toolbar;
    @ViewById(R.id.srvLike)
    protected SwipeRefreshView swipeRefresh;
    @ViewById(R.id.rvLike)
    protected RecyclerView likeRecyclerView;
    @ViewById(R.id.specialIndicator)
    protected SpecialIndicator specialIndicator;

    /**
     * Handed to the adapter once in initViews and only ever cleared or appended in place, so the
     * adapter keeps seeing the same instance.
     */
    private ArrayList<LikeItem> likes = new ArrayList<>();
    /**
     * Keys each item by getId(), and is cleared together with likes whenever a first-page response
     * arrives.
     */
    private DistinctFilter<String, LikeItem> likeFilter = new DistinctFilter<String, LikeItem>() {
        @Override
        protected String keyOf(LikeItem likeItem) {
            return likeItem.getId();
        }
    };
    private LikeListAdapter adapter;

    /**
     * One-based number of the next page to request; loadFirstPage sets it to 1 and each successful
     * response advances it.
     */
    private int currentPage;
    private boolean loading;
    /**
     * Set once a response returns fewer than 20 items, and cleared only by loadFirstPage.
     */
    private boolean noMoreData;

    @AfterViews
    protected void initViews() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        adapter = new LikeListAdapter(likes);
        likeRecyclerView.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While a load is marked in progress, a pull only stops the spinner, so two
                // requests do not overlap.
                if (loading) {
                    swipeRefresh.setRefreshing(false);
                } else {
                    loadFirstPage();
                }
            }
        });

        // 滑动到列表末尾附近时自动加载更多
        likeRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The cast needs the list to use a LinearLayoutManager or a subclass, and any
                // other manager throws ClassCastException here.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // If the adapter reports 20 items, positions 16 to 19 satisfy the check below.
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                // 最后可见项进入末尾4项以内，且未在刷新、加载中且还有更多数据时，加载下一页
                if (lastVisibleItem >= adapter.getItemCount() - 4 && !swipeRefresh.isRefreshing() && !loading && !noMoreData) {
                    // The flag is set before the request, so further scroll events in the meantime
                    // do not start a second load.
                    loading = true;
                    loadPage();
                }
            }
        });
        // The first page is requested as soon as the views are bound.
        loadFirstPage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void loadFirstPage() {
        currentPage = 1;
        noMoreData = false;
        loadPage();
    }

    private void loadPage() {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(currentPage));
        params.put("limit", String.valueOf(20));
        // A missing extra yields 0, which is sent as "0".
        params.put("user_id", String.valueOf(getIntent().getIntExtra("use_id", 0)));
        new ApiRequest(this).setParams(params).setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
            @Override
            public void onStart() {
                // Clearing both the spinner and the flag here lets a later scroll or pull start
                // another load.
                swipeRefresh.setRefreshing(false);
                loading = false;
            }


            @Override
            public void onSuccess(JsonObject response) {
                // A first-page response replaces the list, so a refresh drops every page loaded
                // before it.
                if (currentPage == 1) {
                    likes.clear();
                    likeFilter.clear();
                    adapter.notifyDataSetChanged();
                }
                // The response must hold data.results as a JSON array, because a missing data
                // object gives null and the chained call then throws NullPointerException.
                LikeItem[] newLikes = new Gson().fromJson(response.getAsJsonObject("data").getAsJsonArray("results"), LikeItem[].class);
                likes.addAll(likeFilter.filter(newLikes));
                adapter.notifyDataSetChanged();
                // The empty-state indicator shows only when nothing is left after filtering.
                specialIndicator.setVisibility(likes.isEmpty() ? View.VISIBLE : View.GONE);

                // The page advances only on success. A short page, e.g. 7 items, stops
                // auto-loading until the first page is loaded again.
                currentPage++;
                // 20 matches the limit sent in the request parameters.
                if (newLikes.length < 20) {
                    noMoreData = true;
                }
            }

        }).request(Request.Method.POST, "community/user/getLikeList");
    }
}

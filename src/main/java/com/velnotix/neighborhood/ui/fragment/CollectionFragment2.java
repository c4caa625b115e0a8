/*
 * Shows a paged list of collection history items, fetched by POST from one of two endpoints chosen
 * by the "history_type" argument, with pull-to-refresh and load-on-scroll. setupViews wires the
 * refresh and scroll listeners and starts the first load. reload resets paging and calls loadPage,
 * which asks for 20 items per page. The success callback replaces the list on page 1, appends on
 * later pages, toggles the empty indicator and advances currentPage. The flags loading and hasMore
 * are shared between the callbacks and the scroll listener and decide whether another page may be
 * requested.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.Request;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.SpecialIndicator;
import com.velnotix.neighborhood.ui.view.SwipeRefreshView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import com.android.volley.VolleyError;
import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import unnamed.CollectionItem;
import unnamed.HistoryCollectionAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import unnamed.UserPrefs;

@EFragment(R.layout.fragment_collection)
public class CollectionFragment2 extends Fragment {
    @ViewById(R.id.srvCollection) protected SwipeRefreshView refreshLayout;
    @ViewById(R.id.rvCollection) protected RecyclerView recyclerView;
    @ViewById(R.id.specialIndicator) protected SpecialIndicator emptyIndicator;

    @Pref protected UserPrefs preferences;

    private String emptyHint;
    private String requestPath;

    /**
     * The next 1-based page to request. onSuccess advances it only after a successful response, so
     * a failed page is requested again on the next scroll.
     */
    private int currentPage;
    private HistoryCollectionAdapter adapter;
    private ArrayList<CollectionItem> items = new ArrayList<>();
    /**
     * Despite its name, this becomes true once the pages fetched so far cover the server's total,
     * and the scroll listener loads only while it is false.
     */
    private boolean hasMore;
    private boolean loading;

    @AfterViews
    protected void setupViews() {
        // Value 1 selects the neighbours' history endpoint and value 2 the user's own; each also
        // picks its blank-state image and hint text.
        switch (getArguments().getInt("history_type")) {
            case 1:
                requestPath = "user/historicalFetching";
                emptyIndicator.setIndicatorImage(R.drawable.img_neighbor_collection_blank_indicator);
                emptyHint = getString(R.string.collection_neighbor_history_empty_data_hint);
                break;
            case 2:
                requestPath = "user/myHistoricalFetching";
                emptyIndicator.setIndicatorImage(R.drawable.img_own_collection_blank_indicator);
                emptyHint = getString(R.string.collection_own_history_empty_data_hint);
                break;
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                reload();
            }

        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Skips while a pull-to-refresh is showing, while a request is marked as in
                // flight, or once every item has been fetched.
                if (!refreshLayout.isRefreshing() && !loading && !hasMore) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                    // Load the next page once the list is scrolled to within four items of its end
                    if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 4) {
                        loadPage();
                    }
                }
            }

        });

        // The adapter wraps the same items list that onSuccess mutates, so notifyDataSetChanged is
        // enough to show each new page.
        adapter = new HistoryCollectionAdapter(items);
        recyclerView.setAdapter(adapter);

        reload();
    }

    /**
     * Resetting currentPage to 1 makes onSuccess clear the old items before adding the first page
     * again.
     */
    private void reload() {
        currentPage = 1;
        hasMore = false;

        // The spinner is turned on in code because reload also runs on first display, not only
        // after a swipe.
        refreshLayout.setRefreshing(true);

        loadPage();
    }

    private void loadPage() {
        HashMap<String, String> params = new HashMap<>();
        params.put("limit", "20");
        params.put("page", "" + currentPage);

        loading = true;
        new ApiRequest(getActivity())
                .setParams(params)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {

                    @Override
                    public void onStart() {
                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }

                        loading = false;
                    }

                    @Override
                    public void onSuccess(JsonObject data) {
                        // A null emptyIndicator means no views are bound, so the response is
                        // dropped without touching the list.
                        if (emptyIndicator == null) {
                            return;
                        }

                        if (currentPage == 1) {
                            items.clear();
                        }

                        JsonObject wrapper = data.getAsJsonObject("data");

                        // Gson maps the "results" array inside the "data" object onto
                        // CollectionItem instances, which are appended after any earlier pages.
                        Collections.addAll(items, new Gson().fromJson(wrapper.getAsJsonArray("results"), CollectionItem[].class));
                        adapter.notifyDataSetChanged();

                        // The blank-state hint appears only when nothing at all has been loaded,
                        // not when a later page comes back empty.
                        if (items.isEmpty()) {
                            emptyIndicator.setIndicatorHint(null);
                            emptyIndicator.setViceIndicatorHint(emptyHint);
                            emptyIndicator.setVisibility(View.VISIBLE);
                        } else {
                            emptyIndicator.setVisibility(View.GONE);
                        }

                        // The post-increment compares using the page just loaded. With a total of
                        // 35, page 1 gives 20 >= 35, which is false, so more pages follow and
                        // currentPage becomes 2. Page 2 gives 40 >= 35, which is true, and further
                        // loads stop.
                        hasMore = (currentPage++) * 20 >= wrapper.get("total").getAsInt();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // The network error is shown only over an empty list; if items are already
                        // on screen, a failed page leaves them as they are.
                        if (emptyIndicator != null && items.isEmpty()) {
                            emptyIndicator.setIndicatorHint(R.string.network_error_special_indicator_hint);
                            emptyIndicator.setViceIndicatorHint(R.string.network_error_special_indicator_vice_hint);
                            emptyIndicator.setVisibility(View.VISIBLE);
                        }
                    }

                })
                .request(Request.Method.POST, requestPath);
    }

}

/*
 * Shows a generic paged neighbor list whose data source and empty-state visuals come from a
 * NeighborListListener. loadPage POSTs page and limit 20, plus any listener-supplied params, to
 * listener.getUrl(). Page 1 clears items and idMapper, and each page passes through idMapper,
 * keyed by neighbor id, before being appended. A refresh requested before the fragment is added is
 * deferred through the loading flag and run from setupViews. The root view is kept in a
 * WeakReference and handed back on later onCreateView calls, and listeners are installed only when
 * no such view survives.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.SpecialIndicator;
import com.velnotix.neighborhood.ui.view.SwipeRefreshView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import com.android.volley.VolleyError;
import unnamed.ApiRequest;
import android.support.v4.app.Fragment;
import unnamed.BaseRequestBuilder;
import unnamed.DistinctFilter;
import unnamed.NeighborItem;
import unnamed.NeighborListAdapter;
import unnamed.UserPrefs;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

@EFragment(R.layout.fragment_neighbor_list)
public class NeighborListFragment extends Fragment {
    @ViewById(R.id.srvNeighbor)
    protected SwipeRefreshView refreshView;
    @ViewById(R.id.rvNeighbor)
    protected RecyclerView recyclerView;
    @ViewById(R.id.specialIndicator)
    protected SpecialIndicator emptyIndicator;

    @Pref
    protected UserPrefs prefs;

    /**
     * Next page to fetch, starting at 1.
     */
    private int page;
    /**
     * Marks a refresh requested while the fragment was not added. setupViews runs that refresh and
     * refresh clears the flag.
     */
    private boolean loading;
    /**
     * Set by refresh and cleared in onStart or when no listener is set. It blocks repeat refreshes
     * and scroll loads, and restores the spinner on a re-created view.
     */
    private boolean refreshing;
    private boolean endReached;
    private boolean refreshEnabled = true;

    /**
     * Held weakly, so this reference alone does not keep the view in memory.
     */
    private WeakReference<View> cachedRoot;

    private NeighborListListener listener;

    private ArrayList<NeighborItem> items = new ArrayList<>();
    private NeighborListAdapter adapter = new NeighborListAdapter(items);
    /**
     * Keyed by NeighborItem.id. It is cleared together with items on page 1, so ids from an
     * earlier load are not carried over.
     */
    private DistinctFilter<Integer, NeighborItem> idMapper = new DistinctFilter<Integer, NeighborItem>() {
        @Override
        protected Integer keyOf(NeighborItem neighborItem) {
            return neighborItem.id;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse the view kept from an earlier creation while it is still alive
        if (cachedRoot != null) {
            return cachedRoot.get();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @AfterViews
    protected void setupViews() {
        if (!refreshEnabled) {
            refreshView.setEnabled(false);
        }
        // Shows the spinner again if a refresh was still starting when the view was re-created.
        if (refreshing) {
            refreshView.setRefreshing(true);
        }

        // Listeners and the adapter are attached only to a new view; a reused cached view already
        // carries them.
        if (cachedRoot == null || cachedRoot.get() == null) {
            refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
            adapter.setDescriptionFormatter(new NeighborListAdapter.DescriptionFormatter() {
                @Override
                public String formatDescription(NeighborItem neighborItem) {
                    // Each row's description is the listener's section key, or null when there is
                    // no listener.
                    return listener != null ? listener.getSectionKey(neighborItem) : null;
                }
            });
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    // The footer is visible while a later page loads, so it serves as the busy
                    // check here. The next page loads when the last visible row is within 4 of the
                    // item count.
                    if (!refreshing && !adapter.isFooterVisible() && !endReached) {
                        if (((LinearLayoutManager) rv.getLayoutManager())
                                .findLastVisibleItemPosition() >= adapter.getItemCount() - 4) {
                            loadPage();
                        }
                    }
                }
            });
        }
        cachedRoot = new WeakReference<>(getView());

        // Loads when nothing is shown yet or when a refresh was deferred while the fragment was
        // not added.
        if (items.isEmpty() || loading) {
            refresh();
        }
    }

    public void refresh() {
        // Not attached yet: the refresh runs once the views are set up
        if (!isAdded()) {
            loading = true;
            return;
        }
        loading = false;
        // A refresh already in progress is not restarted.
        if (refreshing) return;

        refreshing = true;
        page = 1;
        if (refreshView != null) {
            refreshView.setRefreshing(true);
        }
        loadPage();
    }

    private void loadPage() {
        // Without a listener there is no URL, so every loading indicator is reset and nothing is
        // requested.
        if (listener == null) {
            refreshing = false;
            if (refreshView != null) {
                refreshView.setRefreshing(false);
            }
            adapter.setFooterVisible(false);
            return;
        }
        if (page > 1) {
            adapter.setFooterVisible(true);
        }
        // Snapshot of the requested page, used by the stale check in onSuccess.
        final int requestPage = page;
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        params.put("limit", String.valueOf(20));

        // Called after page and limit are set, so the listener can add keys or overwrite these
        // two. endReached still assumes a page size of 20.
        listener.fillParams(params);

        new ApiRequest(getContext()).setParams(params).setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
            @Override
            public void onStart() {
                refreshing = false;
                if (refreshView != null) {
                    refreshView.setRefreshing(false);
                }
                adapter.setFooterVisible(false);
            }

            @Override
            public void onSuccess(JsonObject response) {
                // A response for a page other than the current one is stale after a refresh
                if (requestPage != page) return;
                if (page == 1) {
                    items.clear();
                    idMapper.clear();
                    adapter.notifyDataSetChanged();
                }

                JsonObject data = response.getAsJsonObject("data");
                JsonArray results = data.getAsJsonArray("results");
                items.addAll(idMapper.filter(new Gson().fromJson(results, NeighborItem[].class)));
                adapter.notifyDataSetChanged();
                if (listener != null) {
                    listener.onResponse(response);
                }

                // Paging ends on an empty page, a missing total, or when page times 20 reaches the
                // total. With a total of 45, page 2 gives 40 >= 45, which is false; page 3 gives
                // 60 >= 45, which is true. It is computed before page++, so it uses the page just
                // loaded.
                endReached = results.size() == 0 || (!data.has("total") || page
                        * 20 >= data.get("total").getAsInt());
                page++;

                if (emptyIndicator != null) {
                    // The indicator is shown only if bindEmptyState managed to fill it; without a
                    // listener it stays hidden.
                    if (items.isEmpty() && bindEmptyState()) {
                        emptyIndicator.setVisibility(View.VISIBLE);
                    } else {
                        emptyIndicator.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Unlike the empty state, the error state is shown even while items are listed.
                if (emptyIndicator == null) return;
                emptyIndicator.setIndicatorImage(R.drawable.img_network_error_indicator);
                emptyIndicator.setIndicatorHint(R.string.network_error_special_indicator_hint);
                emptyIndicator.setViceIndicatorHint(R.string.network_error_special_indicator_vice_hint);
                emptyIndicator.setVisibility(View.VISIBLE);
            }
        }).request(Request.Method.POST, listener.getUrl());
    }

    private boolean bindEmptyState() {
        boolean bound = false;
        if (listener != null) {
            bound = true;
            emptyIndicator.setIndicatorImage(listener.getEmptyImage());
            emptyIndicator.setIndicatorHint(listener.getEmptyHint());
            emptyIndicator.setViceIndicatorHint(listener.getEmptyViceHint());
        }
        return bound;
    }

    public void setListener(NeighborListListener listener) {
        this.listener = listener;
    }

    /**
     * Defaults are no extra params, no response handling, image 0 and null hints. Subclasses still
     * have to supply getUrl and getSectionKey.
     */
    public static abstract class SimpleNeighborListListener implements NeighborListListener {
        @Override
        public void fillParams(Map<String, String> params) {
        }

        @Override
        public void onResponse(JsonObject response) {
        }

        @Override
        public int getEmptyImage() {
            return 0;
        }

        @Override
        public String getEmptyHint() {
            return null;
        }

        @Override
        public String getEmptyViceHint() {
            return null;
        }
    }

    /**
     * fillParams and getUrl shape every page request, and getSectionKey sets each row's
     * description. onResponse receives the full response of each page that is not stale. The three
     * getEmpty methods fill the indicator when a load leaves the list empty.
     */
    public interface NeighborListListener {
        void fillParams(Map<String, String> params);

        String getUrl();

        String getSectionKey(NeighborItem item);

        void onResponse(JsonObject response);

        int getEmptyImage();
        String getEmptyHint();
        String getEmptyViceHint();
    }
}

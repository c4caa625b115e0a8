/*
 * Reusable paged topic list with pull-to-refresh and load-more; the request target and extra
 * behavior come from a pluggable DataSource. refresh resets to page 1 and either lets the data
 * source refresh on its own or calls loadTopics. loadTopics posts page/limit parameters, drops
 * duplicate topic ids through DistinctFilter, starts countdown timers for qualifying topics and
 * decides whether the last page has been reached. The loading flag is shared by refresh, the
 * scroll listener and refreshCallback, so that only one load runs at a time; refreshCallback
 * clears it. The view is kept in a weak reference and returned from onCreateView, and a header set
 * before the views exist waits as pending until setupViews applies it.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.activity.TopicDetailActivity_;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import unnamed.DistinctFilter;
import unnamed.TopicCacheDbHelper;
import unnamed.Topic;
import unnamed.TopicListAdapter;

@EFragment(R.layout.fragment_topic)
public class TopicListFragment extends Fragment {
    @ViewById(R.id.rvTopic)
    protected RecyclerView recyclerView;
    @ViewById(R.id.srvTopic)
    protected SwipeRefreshLayout refreshLayout;

    private DataSource dataSource;
    /**
     * When true and the list is empty, setupViews shows cached topics and triggers a refresh.
     */
    private boolean autoLoad = true;
    /**
     * loading blocks overlapping requests. lastPage starts true, so scrolling cannot load more
     * before the first response sets it. pendingReload records a load that was asked for while no
     * context was available.
     */
    private boolean loading, refreshEnabled = true, scrollEnabled = true,
            lastPage = true, pendingReload;
    /**
     * page is the next page to request, starting at 1. A pendingLayoutId of 0 means no header is
     * waiting.
     */
    private int page = 1, pendingLayoutId, blankIndicatorId;
    private HeaderInflateCallback pendingHeaderCallback;
    /**
     * Weak reference to the last view; onCreateView returns it so the hierarchy and its wiring can
     * be reused.
     */
    private WeakReference<View> cachedView;
    /**
     * Keys topics by topicId, so a topic already in the list is dropped from a later page's
     * results; it is cleared whenever page 1 loads.
     */
    private DistinctFilter<Integer, Topic> topicIdMap = new DistinctFilter<Integer, Topic>() {
        @Override
        protected Integer keyOf(Topic value) {
            return value.topicId;
        }
    };
    private ArrayList<Topic> topics = new ArrayList<>();
    private TopicListAdapter topicAdapter = new TopicListAdapter(topics);
    /**
     * Shared completion step for both the built-in load and a DataSource's own refresh. It only
     * clears the loading state and indicators; page and list are left as they are.
     */
    private RefreshCallback refreshCallback = new RefreshCallback() {
        @Override
        public void onRefreshDone() {
            loading = false;
            topicAdapter.setLoadingVisible(false);
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When a previous view is still referenced, it is returned instead of inflating a new one,
        // so the adapter and listeners wired in setupViews stay attached.
        return cachedView != null ? cachedView.get()
                : super.onCreateView(inflater, container, savedInstanceState);
    }

    @AfterViews
    protected void setupViews() {
        refreshLayout.setEnabled(refreshEnabled);
        // Restores the spinner of a load that was still running when the view was recreated.
        refreshLayout.setRefreshing(loading);

        // The one-time wiring runs only for a fresh view; a reused cached view already has its
        // adapter and listeners.
        if (cachedView == null || cachedView.get() == null) {
            topicAdapter.setEndVisible(true);
            topicAdapter.setOnItemClickListener(new TopicListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Topic topic, int position) {
                    if (topic != null) {
                        Context context = getContext();
                        context.startActivity(new Intent(context, TopicDetailActivity_.class)
                                .putExtra("topic", topic));
                    }
                    if (dataSource != null) {
                        dataSource.onTopicClick(topic, position);
                    }
                }
            });
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()) {
                @Override
                public boolean canScrollVertically() {
                    // setScrollEnabled takes effect here on every scroll check, without rebuilding
                    // the layout manager.
                    return scrollEnabled && super.canScrollVertically();
                }
            });
            recyclerView.setAdapter(topicAdapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Load-more starts when the last visible position is within 4 of the adapter's
                    // item count. For example, with 24 items, reaching position 20 or later
                    // requests the next page.
                    if (!loading && !topicAdapter.isLoadingVisible() && !lastPage) {
                        LinearLayoutManager manager =
                                (LinearLayoutManager) recyclerView.getLayoutManager();
                        if (manager.findLastVisibleItemPosition() >= topicAdapter.getItemCount() - 4) {
                            topicAdapter.setLoadingVisible(true);
                            loading = true;
                            loadTopics();
                        }
                    }
                }
            });
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
        }

        // The header is inflated into the list, so only once the list has its layout manager.
        if (pendingLayoutId != 0) {
            setHeaderLayout(pendingLayoutId, pendingHeaderCallback);
        }
        // Reset on every setup so the reference always points at the current view.
        cachedView = new WeakReference<>(getView());
        refreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                // Pull-to-refresh is held back while the list or the header can still scroll up,
                // or while the data source reports that the header's content can.
                boolean downViewScroll = topicAdapter.getHeaderView() != null &&
                        (topicAdapter.getHeaderView().canScrollVertically(-1) ||
                                dataSource != null &&
                                        dataSource.canChildScrollUp(getHeaderView()));
                return ViewCompat.canScrollVertically(child, -1) || downViewScroll;
            }
        });

        // Cached topics are read on the cache executor and posted back to the UI thread. They are
        // added only if the list is still empty, so a network result that arrived first is not
        // mixed with them. refresh runs alongside the cache read.
        if (autoLoad && topics.isEmpty()) {
            if (dataSource != null) {
                final DataSource source = dataSource;
                TopicCacheDbHelper.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final List<Topic> list = source.loadTopics(new TopicCacheDbHelper(getContext()));
                            refreshLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (topics.isEmpty() && list != null && !list.isEmpty()) {
                                        topics.addAll(list);
                                        topicAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        } catch (RuntimeException e) {
                            // A failed cache read is only logged; the network refresh below still
                            // runs.
                            e.printStackTrace();
                        }
                    }
                });
            }
            refresh();
        } else if (pendingReload) {
            // Runs the load that loadTopics deferred because no context was available.
            refresh();
        }
        pendingReload = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as parcelables; onViewStateRestored appends them back into the list and reapplies
        // the blank indicator layout.
        outState.putParcelableArrayList("topics", topics);
        outState.putInt("blank_indicator_id", blankIndicatorId);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            ArrayList<Topic> list = savedInstanceState.getParcelableArrayList("topics");
            if (list != null) {
                for (Topic topic :
                        list) {
                    topics.add(topic);
                }
            }
            blankIndicatorId = savedInstanceState.getInt("blank_indicator_id");
            topicAdapter.setFooterLayoutRes(blankIndicatorId);
        }
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Does nothing without a data source or while a load is running. The jump to the top and the
     * spinner apply only when the views exist.
     */
    public void refresh() {
        if (dataSource != null && !loading) {
            page = 1;
            if (refreshLayout != null) {
                if (recyclerView != null) {
                    recyclerView.scrollToPosition(0);
                }
                refreshLayout.setRefreshing(true);
            }
            loading = true;
            // A data source that returns true here must call onRefreshDone on the callback itself;
            // otherwise loading stays true and blocks every later load.
            if (!dataSource.onRefresh(this, refreshCallback)) {
                loadTopics();
            }
        }
    }

    private void loadTopics() {
        if (dataSource != null) {
            Context context = getContext();
            if (context == null) {
                // Without a context the load is deferred: loading is cleared and setupViews calls
                // refresh the next time the view is set up.
                pendingReload = true;
                loading = false;
            } else {
                // close the last page flag
                lastPage = false;
                // lastPage is cleared while a request is out, and onSuccess sets it again from the
                // total.
                topicAdapter.setEmptyVisible(false);

                // set params
                Map<String, String> params = new HashMap<>();
                params.put("page", String.valueOf(page));
                // The page size of 20 must match the 20 in the last-page check below; change both
                // together.
                params.put("limit", String.valueOf(20));
                dataSource.prepareParams(params);

                new ApiRequest(getContext())
                        .setParams(params)
                        .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                            @Override
                            public void onStart() {
                                // Clears the loading flag, the load-more row and the spinner
                                // through the same path a custom refresh uses.
                                refreshCallback.onRefreshDone();
                            }

                            @Override
                            public void onSuccess(JsonObject response) {
                                // Page 1 means a refresh: the list, the duplicate filter and any
                                // running countdowns are discarded before the new results are
                                // added.
                                if (page == 1) {
                                    topics.clear();
                                    topicIdMap.clear();
                                    topicAdapter.cancelAllCountdowns();
                                }
                                JsonObject results = response.getAsJsonObject("data");
                                // When the data source handles the response itself, none of the
                                // parsing, countdown or list updates happen here, but the paging
                                // below still reads "total" from data.
                                if (dataSource == null || !dataSource.handleResponse(response)) {
                                    Topic[] t = new Gson().fromJson(results.getAsJsonArray("results"), Topic[].class);
                                    List<Topic> topicList = topicIdMap.filter(t);
                                    for (Topic topic :
                                            topicList) {
                                        if (isCountdownTopic(topic)) {
                                            // Counts down offsetFromTime seconds, ticking every
                                            // second; an offset of 90 gives 90000 ms. start
                                            // returns the timer, which is cast back before being
                                            // bound.
                                            topicAdapter.bindCountdown(topic.topicId, (TopicListAdapter.TopicCountdownTimer) new
                                                    TopicListAdapter.TopicCountdownTimer(topic,
                                                    topic.offsetFromTime * 1000L,
                                                    1000L).start());
                                        }
                                    }
                                    topics.addAll(topicList);
                                    topicAdapter.notifyDataSetChanged();
                                    // The data source gets the raw parsed array, including entries
                                    // the filter dropped, plus a copy of the whole list.
                                    dataSource.onTopicsLoaded(response, t, new ArrayList<>(topics));
                                }

                                // judge is it the last page or not
                                topicAdapter.setEndVisible(false);
                                // Checks whether rows up to this page cover the total, then moves
                                // to the next page. For example, page 2 with total 35 gives 40 >=
                                // 35, so this is the last page and page becomes 3; with total 45,
                                // 40 < 45 and more can load.
                                lastPage = page++ * 20
                                        >= results.get("total").getAsInt();

                                // show blank indicator if it's the last page
                                topicAdapter.setEmptyVisible(lastPage);
                            }

                            private boolean isCountdownTopic(Topic topic) {
                                // A topic gets a countdown only when all three fields match these
                                // exact values.
                                return topic.typeId == 1
                                        && topic.subdivisionType == 3
                                        && topic.signUpPeriod == 1;
                            }
                        }).request(dataSource.getMethod(), dataSource.getKey());
            }
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public void setRefreshEnabled(boolean enabled) {
        this.refreshEnabled = enabled;
        if (refreshLayout != null) {
            refreshLayout.setEnabled(enabled);
        }
    }

    public void setScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }

    /**
     * A layoutId of 0 removes the header. Before recyclerView is bound, the id and callback are
     * stored and setupViews applies them. Otherwise the header is inflated with recyclerView as
     * parent for layout params, without attaching it, and the pending values are cleared.
     */
    public void setHeaderLayout(int layoutId, HeaderInflateCallback callback) {
        if (layoutId == 0) {
            topicAdapter.setHeaderView((View) null);
        } else if (recyclerView != null) {
            View header = LayoutInflater.from(getContext())
                    .inflate(layoutId, recyclerView, false);
            topicAdapter.setHeaderView(header);
            if (callback != null) {
                callback.onHeaderInflated(header);
            }
            pendingLayoutId = 0;
            pendingHeaderCallback = null;
        } else {
            pendingLayoutId = layoutId;
            pendingHeaderCallback = callback;
        }
    }

    public void addHeaderView(View headerView) {
        topicAdapter.setHeaderView(headerView);
    }

    public View getHeaderView() {
        return topicAdapter.getHeaderView();
    }

    public void setBlankIndicator(int layoutId) {
        // Kept in a field so onSaveInstanceState can save it and it can be reapplied after a
        // restore.
        blankIndicatorId = layoutId;
        topicAdapter.setFooterLayoutRes(layoutId);
    }

    public interface RefreshCallback {
        void onRefreshDone();
    }

    public interface DataSource {
        /**
         * getMethod and getKey give the HTTP method and path for the request. prepareParams runs
         * after page and limit are set, so it can add parameters or override them.
         */
        int getMethod();

        String getKey();

        void prepareParams(Map<String, String> params);

        // call it after adapter add new topics
        void onTopicsLoaded(JsonObject response, Topic[] newTopics, List<Topic> allTopics);

        // return true if you want to handle the response yourself
        boolean handleResponse(JsonObject response);

        /**
         * Called on the cache executor thread, not on the UI thread.
         */
        List<Topic> loadTopics(TopicCacheDbHelper helper);

        void onTopicClick(Topic topic, int position);

        boolean canChildScrollUp(View downView);

        // return true if you want to do your own refreshing logic
        boolean onRefresh(TopicListFragment fragment, RefreshCallback callback);
    }

    public interface HeaderInflateCallback {
        void onHeaderInflated(View header);
    }

    /**
     * No-op defaults: GET requests, no cache, no custom response handling or refresh. Subclasses
     * still have to supply getKey.
     */
    public static abstract class DefaultDataSource implements DataSource {
        @Override
        public void onTopicsLoaded(JsonObject response, Topic[] newTopics, List<Topic> allTopics) {
        }

        @Override
        public boolean handleResponse(JsonObject response) {
            return false;
        }

        @Override
        public List<Topic> loadTopics(TopicCacheDbHelper helper) {
            return null;
        }

        @Override
        public void onTopicClick(Topic topic, int position) {
        }

        @Override
        public boolean canChildScrollUp(View downView) {
            return false;
        }

        @Override
        public boolean onRefresh(TopicListFragment fragment, RefreshCallback callback) {
            return false;
        }

        @Override
        public int getMethod() {
            return Request.Method.GET;
        }

        @Override
        public void prepareParams(Map<String, String> params) {
        }
    }
}

/*
 * Shows the user's parcel collections as a paged list with pull-to-refresh and load-more on
 * scroll, or, for account type 1, a prompt to apply as an agent. refresh resets to page 1 and
 * calls loadCollections, which posts page and limit to "user/myFetching"; onSuccess replaces or
 * extends the shared items list, updates the empty indicator and advances the page. requestSerial
 * lets only the newest request's response touch the list. A local broadcast receiver, registered
 * from onCreate to onDestroy, reloads the list or resets the indicator when parcels change, and a
 * successful agent application switches the screen over to the list.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Request;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.broadcast.EmptyBaseReceiver;
import com.velnotix.neighborhood.ui.view.SpecialIndicator;
import com.velnotix.neighborhood.ui.view.SwipeRefreshView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.AgentStatusManager;
import com.android.volley.VolleyError;
import unnamed.ApiRequest;
import android.support.v4.app.Fragment;
import unnamed.BaseRequestBuilder;
import unnamed.CollectionItem;
import unnamed.OwnCollectionAdapter;
import unnamed.UserPrefs;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * 收藏（包裹列表）
 */
@EFragment(R.layout.fragment_collection)
public class CollectionFragment extends Fragment {

    @ViewById(R.id.srvCollection)
    protected SwipeRefreshView swipeRefresh;

    @ViewById(R.id.rvCollection)
    protected RecyclerView recyclerView;

    @ViewById(R.id.specialIndicator)
    protected SpecialIndicator specialIndicator;

    @Pref
    protected UserPrefs prefs;

    /**
     * Created in onCreate over the same items list, so it outlives view recreation; every change
     * to items must be followed by notifyDataSetChanged.
     */
    private OwnCollectionAdapter adapter;
    private ArrayList<CollectionItem> items = new ArrayList<>();
    private AgentStatusManager agentApplyDialog;

    /**
     * Next page to request, counted from 1; reset by refresh and advanced after each accepted
     * response.
     */
    private int page;
    /**
     * Keeps the scroll listener from starting a second load; set before each request and cleared
     * in onStart.
     */
    private boolean loading;
    /**
     * Set once the loaded pages cover the server's total; load-more stays off until the next
     * refresh.
     */
    private boolean reachedEnd;
    /**
     * Incremented for each request; a response carrying an older serial is ignored.
     */
    private int requestSerial;

    private EmptyBaseReceiver agentStatusReceiver = new EmptyBaseReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With "prepare_agent" the indicator is reset to the own-collection state and a
            // refresh follows. Otherwise, or while no view exists, only the list reloads.
            if (intent.getBooleanExtra("prepare_agent", false) && specialIndicator != null) {
                showOwnCollectionEmpty();
            }
            else {
                refresh();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate rather than with the view, so broadcasts can arrive while no view
        // exists; the receiver and refresh check the views for null for that case.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(agentStatusReceiver,
                new IntentFilter("com.velnotix.neighborhood.ACTION_PARCEL_UPDATE"));

        adapter = new OwnCollectionAdapter(items);
    }

    @AfterViews
    protected void setupViews() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // 接近列表末尾时加载下一页
                if (!swipeRefresh.isRefreshing() && !loading && !reachedEnd) {
                    // Loads when the last visible position is within four of the end; with an
                    // adapter count of 20, reaching position 16 requests the next page.
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (manager.findLastVisibleItemPosition() >= adapter.getItemCount() - 4) {
                        loadCollections();
                    }
                }
            }
        });

        recyclerView.setAdapter(adapter);

        // Account type 1 gets the agent prompt and no request; every other value shows the list
        // and loads it.
        if (prefs.accountType().get() == 1) {
            // 客户用户（尚未成为揽件员）
            showApplyForAgent();
        } else {
            // 普通用户或者揽件员
            showOwnCollectionEmpty();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(agentStatusReceiver);
    }

    private void refresh() {
        // Page 1 makes onSuccess clear the old items before adding the new ones.
        page = 1;
        reachedEnd = false;
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        loadCollections();
    }

    private void loadCollections() {
        if (swipeRefresh != null) {
            swipeRefresh.setVisibility(View.VISIBLE);
        }

        Map<String, String> params = new HashMap<>();
        // Page size is 20, the same figure used below to work out reachedEnd.
        params.put("page", page + "");
        params.put("limit", "20");

        loading = true;
        // Captured per request so a late response from an older request can be recognised and
        // dropped.
        final int serial = ++requestSerial;
        new ApiRequest(getContext())
            .setParams(params)
            .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                @Override
                public void onStart() {
                    // The loading flag and the spinner are cleared when the request starts, not
                    // when its response arrives.
                    loading = false;
                    if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(false);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // The network error hint only replaces an empty list; with items already
                    // shown, a failed load leaves them in place.
                    if (specialIndicator != null && items.isEmpty()) {
                        specialIndicator.setIndicatorHint(R.string.network_error_special_indicator_hint);
                        specialIndicator.setViceIndicatorHint(R.string.network_error_special_indicator_vice_hint);
                        specialIndicator.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onSuccess(JsonObject response) {
                    if (serial != requestSerial) {
                        return;
                    }
                    // Page 1 means a refresh, so the list is replaced rather than extended.
                    if (page == 1) {
                        items.clear();
                    }
                    // Expects a "data" object holding a "results" array and a numeric "total".
                    JsonObject data = response.getAsJsonObject("data");
                    Collections.addAll(items, new Gson().fromJson(data.getAsJsonArray("results"), CollectionItem[].class));
                    adapter.notifyDataSetChanged();
                    if (swipeRefresh != null) {
                        specialIndicator.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                        // page++ tests the page just loaded and then advances it; page 3 with
                        // total 55 gives 60 >= 55, so the end is reached and page becomes 4.
                        reachedEnd = page++ * 20 >= data.getAsJsonPrimitive("total").getAsInt();
                    }
                }
            })
            .request(Request.Method.POST, "user/myFetching");
    }

    /**
     * Sets the indicator up as the empty-collection message and hides it until onSuccess finds the
     * list empty; ends with a refresh, so every call also reloads the list.
     */
    private void showOwnCollectionEmpty() {
        specialIndicator.setIndicatorHint(null);
        specialIndicator.setViceIndicatorHint(R.string.collection_own_empty_data_hint);
        specialIndicator.setIndicatorImage(R.drawable.img_own_collection_blank_indicator);
        specialIndicator.setFunctionButtonVisible(false);

        specialIndicator.setVisibility(View.GONE);
        refresh();
    }

    /**
     * Shows the apply prompt and hides the list; nothing is requested in this state.
     */
    private void showApplyForAgent() {
        specialIndicator.setIndicatorHint(null);
        specialIndicator.setViceIndicatorHint(R.string.collection_client_user_special_indicator_hint);
        specialIndicator.setIndicatorImage(R.drawable.img_apply_for_agent);
        specialIndicator.setFunctionButtonText(R.string.collection_client_user_special_indicator_button_text);
        specialIndicator.setFunctionButtonVisible(true);
        specialIndicator.setFunctionButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 成为揽件员
                if (agentApplyDialog == null) {
                    // Built once and reused, so its callback is registered only a single time
                    // however often the button is pressed.
                    agentApplyDialog = new AgentStatusManager(getContext());
                    agentApplyDialog.setBecomeFetcherCallback(new AgentStatusManager.BecomeFetcherCallback() {
                        @Override
                        public void onResult(boolean success, String error) {
                            if (success) {
                                // Storing type 2 makes later setupViews calls show the list
                                // instead of the prompt.
                                prefs.accountType().put(2);
                                // 成功成为揽件员，切换页面显示
                                showOwnCollectionEmpty();
                            } else {
                                // A failure without a message is silent.
                                if (!TextUtils.isEmpty(error)) {
                                    Snackbar.make(specialIndicator, error, Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
                agentApplyDialog.showAgentInfoDialog();
            }
        });

        specialIndicator.setVisibility(View.VISIBLE);
        swipeRefresh.setVisibility(View.GONE);
    }

}

/*
 * Shows the user's queue of collection items in a paged, pull-to-refresh list and lets the user
 * take an item through an undoable two-step flow. loadPage POSTs pages of 20 to
 * user/fetchingInQueue. Page 1 replaces items; later pages append, skipping anything in
 * pendingRemoval. Taking an item removes it locally, shows an appreciation dialog and then an undo
 * snackbar. Only when that snackbar goes away without its action does fetchPackage POST to
 * user/fetchPackage, and a failure puts the item back and alerts the user by toast or
 * notification. Local broadcasts either update home marks in place or trigger a full refresh.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.broadcast.EmptyBaseReceiver;
import com.velnotix.neighborhood.broadcast.NeighborHomeMarkReceiver;
import com.velnotix.neighborhood.ui.activity.BaseActivity2;
import com.velnotix.neighborhood.ui.activity.MainActivity_;
import com.velnotix.neighborhood.ui.view.ExperienceHint;
import com.velnotix.neighborhood.ui.view.SpecialIndicator;
import com.velnotix.neighborhood.ui.view.SwipeRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import com.android.volley.VolleyError;
import unnamed.ApiRequest;
import android.support.v4.app.Fragment;
import unnamed.BaseRequestBuilder;
import unnamed.CollectionItem;
import unnamed.NeighborCollectionAdapter;
import unnamed.UserPrefs;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

@EFragment(R.layout.fragment_collection)
public class CollectionFragment4 extends Fragment {
    /**
     * The view-binding subclass fills these fields and then runs setupViews. They are null again
     * after the view is destroyed, so callbacks that can outlive the view check them first.
     */
    @ViewById(R.id.srvCollection)
    protected SwipeRefreshView refreshView;
    @ViewById(R.id.rvCollection)
    protected RecyclerView collectionList;
    @ViewById(R.id.specialIndicator)
    protected SpecialIndicator emptyIndicator;
    @ViewById(R.id.experienceHint)
    protected ExperienceHint experienceHint;

    @Pref
    protected UserPrefs prefs;

    private NeighborCollectionAdapter adapter;
    /**
     * Backing list for adapter. Each structural change to it is followed by the matching adapter
     * notification.
     */
    private ArrayList<CollectionItem> items = new ArrayList<>();
    /**
     * Items taken locally whose server call has not finished. Refresh results skip them, so a
     * reload cannot bring back a taken item before the server answers. Lookups rely on
     * CollectionItem's equals and hashCode.
     */
    private Set<CollectionItem> pendingRemoval = new HashSet<>();

    /**
     * Next page to request, starting at 1. refresh resets it and onSuccess advances it.
     */
    private int page;
    /**
     * Set when a page request starts and checked by the scroll listener, so scrolling does not
     * start a second load.
     */
    private boolean loading;
    /**
     * True once the server total shows no further pages. It stops scroll-triggered loading until
     * refresh resets it.
     */
    private boolean endReached;
    /**
     * The undo snackbar currently on screen, kept so that a touch on the list can dismiss it.
     * Dismissing it that way commits the take.
     */
    private Snackbar snackbar;

    /**
     * Sets homeMarked to 1 or 0 on every item for the changed neighbor, updating the list without
     * a reload.
     */
    private NeighborHomeMarkReceiver homeChangedReceiver = new NeighborHomeMarkReceiver() {
        @Override
        protected void onHomeMarkChanged(String neighborId, boolean marked) {
            for (CollectionItem item : items) {
                if (item.neighborId != null && item.neighborId.equals(neighborId)) {
                    item.homeMarked = marked ? 1 : 0;
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Any parcel update broadcast reloads the list from page 1.
     */
    private EmptyBaseReceiver parcelReceiver = new EmptyBaseReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    public CollectionFragment4() {
        setUserVisibleHint(false);
    }

    /**
     * Wires refresh, paging and snackbar dismissal onto freshly bound views.
     */
    @AfterViews
    protected void setupViews() {
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        collectionList.setAdapter(adapter);
        collectionList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!refreshView.isRefreshing() && !loading && !endReached) {
                    // Loads the next page when the last visible row is within 4 of the end: with
                    // 20 rows, reaching position 16 triggers it. This cast requires a
                    // LinearLayoutManager.
                    if (((LinearLayoutManager) recyclerView.getLayoutManager())
                            .findLastVisibleItemPosition() >= adapter.getItemCount() - 4) {
                        loadPage();
                    }
                }
            }
        });
        collectionList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch dismisses the undo snackbar, which counts as a non-action dismissal
                // and so sends the take request. Returning false lets the list still handle the
                // touch.
                if (snackbar != null) {
                    snackbar.dismiss();
                    snackbar = null;
                }
                return false;
            }
        });
        emptyIndicator.setIndicatorImage(R.drawable.img_neighbor_collection_blank_indicator);

        // Loads only when nothing is held, so a re-created view keeps the data already loaded.
        if (items.isEmpty()) {
            refresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built once per fragment in onCreate, so it survives view re-creation
        // along with items.
        adapter = new NeighborCollectionAdapter(items);
        adapter.setListener(new NeighborCollectionAdapter.OnTakeListener() {
            @Override
            public void onTake(View view, final CollectionItem item) {
                // The position is captured before removal so that undo can reinsert the item at
                // the same index.
                final int position = items.indexOf(item);
                // The item goes into pendingRemoval before anything else, so a refresh arriving
                // during the dialog or snackbar will not list it again.
                pendingRemoval.add(item);
                items.remove(position);
                adapter.notifyItemRemoved(position);
                if (items.isEmpty()) {
                    emptyIndicator.setIndicatorHint(null);
                    emptyIndicator.setViceIndicatorHint(R.string.collection_neighbor_empty_data_hint);
                    emptyIndicator.setVisibility(View.VISIBLE);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_appreciate_neighbor, null, false);
                builder.setView(dialogView);
                // Cancel comes from the close button or the back key. The flow still moves on to
                // the undo snackbar, just without a heart.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showUndoSnackbar(position, item, false);
                    }
                });

                final AlertDialog dialog = builder.create();
                assert dialog.getWindow() != null;
                dialog.getWindow().setWindowAnimations(R.style.AppreciateNeighborDialogAnimation);

                dialogView.findViewById(R.id.ibHeart).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The isShowing check stops a second tap after dismissal from showing a
                        // second snackbar.
                        if (dialog.isShowing()) {
                            v.setSelected(true);
                            dialog.dismiss();
                            showUndoSnackbar(position, item, true);
                        }
                    }
                });
                dialogView.findViewById(R.id.ibClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                // Outside touches are ignored, so only the two buttons or the back key close the
                // dialog, and each of them leads to the snackbar.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });

        // These receivers live from onCreate to onDestroy, which outlasts the view. Their handlers
        // must cope with unbound views, and refresh does so through its null checks.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        localBroadcastManager.registerReceiver(homeChangedReceiver,
                new IntentFilter("com.velnotix.neighborhood.ACTION_NEIGHBOR_HOME_CHANGED"));
        localBroadcastManager.registerReceiver(parcelReceiver,
                new IntentFilter("com.velnotix.neighborhood.ACTION_PARCEL_UPDATE"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(homeChangedReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(parcelReceiver);
    }

    /**
     * Resets paging so that the next success replaces items instead of appending to them.
     */
    private void refresh() {
        page = 1;
        endReached = false;
        if (refreshView != null) {
            refreshView.setRefreshing(true);
        }
        loadPage();
    }

    private void loadPage() {
        if (refreshView != null) {
            refreshView.setRefreshing(true);
        }

        HashMap<String, String> params = new HashMap<>();
        // This page size of 20 must match the 20 used when computing endReached.
        params.put("limit", "20");
        params.put("page", "" + page);

        loading = true;
        new ApiRequest(getContext()).setParams(params).setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
            @Override
            public void onStart() {
                loading = false;
                if (refreshView != null) {
                    refreshView.setRefreshing(false);
                }
            }

            @Override
            public void onSuccess(JsonObject response) {
                // Page 1 replaces the list; later pages append to it.
                if (page == 1) {
                    items.clear();
                }
                JsonObject data = response.getAsJsonObject("data");
                for (CollectionItem item : new Gson().fromJson(data.getAsJsonArray("results"), CollectionItem[].class)) {
                    if (!pendingRemoval.contains(item)) {
                        items.add(item);
                    }
                }
                adapter.notifyDataSetChanged();
                // The refreshView null check stands for "view bound". When the view is unbound,
                // the empty state and endReached are left unchanged and page is not advanced.
                if (refreshView != null) {
                    if (items.isEmpty()) {
                        emptyIndicator.setIndicatorHint(null);
                        emptyIndicator.setViceIndicatorHint(R.string.collection_neighbor_empty_data_hint);
                        emptyIndicator.setVisibility(View.VISIBLE);
                    } else {
                        emptyIndicator.setVisibility(View.GONE);
                    }
                    // The post-increment compares the page just loaded, then moves page on. With a
                    // total of 35, page 1 gives 20 >= 35, which is false; page 2 gives 40 >= 35,
                    // which is true and stops further loads.
                    endReached = page++ * 20 >= data.getAsJsonPrimitive("total").getAsInt();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // The network-error state replaces the list only when nothing is shown. With items
                // present, a failure leaves the list as it is.
                if (emptyIndicator != null && items.isEmpty()) {
                    emptyIndicator.setIndicatorHint(R.string.network_error_special_indicator_hint);
                    emptyIndicator.setViceIndicatorHint(R.string.network_error_special_indicator_vice_hint);
                    emptyIndicator.setVisibility(View.VISIBLE);
                }
            }
        }).request(Request.Method.POST, "user/fetchingInQueue");
    }

    /**
     * Handles request code 1. exp is 0 when the result carried no extra, and only a positive value
     * shows the hint.
     */
    @OnActivityResult(1)
    protected void handleActivityResult(int resultCode, @OnActivityResult.Extra("exp") int exp) {
        if (resultCode == Activity.RESULT_OK && exp > 0)
            experienceHint.showExperience(exp);
    }

    /**
     * heart records whether the heart button closed the dialog and is passed through to the server
     * call.
     */
    private void showUndoSnackbar(final int position, final CollectionItem item, final boolean heart) {
        Snackbar.make(refreshView, R.string.collection_take_parcel_hint, Snackbar.LENGTH_LONG).
                setAction(R.string.collection_undo_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Undo reinserts the item at its original index and drops it from
                        // pendingRemoval, so it behaves as if it was never taken. No server call
                        // has been made at this point.
                        items.add(position, item);
                        adapter.notifyItemInserted(position);
                        pendingRemoval.remove(item);

                        if (emptyIndicator.getVisibility() == View.VISIBLE) {
                            emptyIndicator.setVisibility(View.GONE);
                        }
                    }
                }).addCallback(new Snackbar.Callback() {
            // Set in onShown so that only a snackbar that actually appeared can trigger the take.
            // It is reset before fetchPackage, so onDismissed cannot send the take twice.
            private boolean shown;

            @Override
            public void onShown(Snackbar sb) {
                shown = true;
                snackbar = sb;
            }

            @Override
            public void onDismissed(Snackbar sb, int event) {
                snackbar = null;
                // DISMISS_EVENT_ACTION means undo was pressed. Every other dismissal sends the
                // take, including timeout, swipe, a touch on the list or a newer snackbar.
                if (shown && event != DISMISS_EVENT_ACTION) {
                    shown = false;
                    fetchPackage(item, heart);
                }
            }
        }).show();
    }

    private void fetchPackage(final CollectionItem item, final boolean heart) {
        HashMap<String, String> params = new HashMap<>();
        // fetchingId identifies the item to the server. heart=1 is added only when the heart
        // button was used.
        params.put("fetching_id", item.fetchingId);
        if (heart) {
            params.put("heart", "1");
        }

        // Any failure other than status 4 puts the item back into the list.
        new ApiRequest(getContext()) {
            @Override
            protected void handleStatusError(int status, JsonObject response, String message) {
                // Status 4 is handled like success and only clears the pending mark.
                super.handleStatusError(status, response, message);
                if (4 != status) {
                    notifyTakeFailed(item, heart);
                } else {
                    forgetTaken(item);
                }
            }
        }.setShowErrorToast(false).setParams(params).setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JsonObject response) {
                forgetTaken(item);
            }

            @Override
            public void onError(VolleyError error) {
                notifyTakeFailed(item, heart);
            }
        }).request(Request.Method.POST, "user/fetchPackage");
    }

    /**
     * The item is already off the list, so only its pending mark is removed.
     */
    private void forgetTaken(CollectionItem item) {
        pendingRemoval.remove(item);
    }

    private void notifyTakeFailed(CollectionItem item, boolean heart) {
        // Only items still pending are restored, so an item already undone or confirmed is
        // skipped. It is reinserted at the top rather than at its old index, and not at all if a
        // refresh has already listed it.
        if (pendingRemoval.contains(item)) {
            if (!items.contains(item)) {
                items.add(0, item);
                adapter.notifyItemInserted(0);
            }
            pendingRemoval.remove(item);
        }
        // The list is no longer empty, so the empty indicator is hidden. The null check covers a
        // destroyed view.
        if (emptyIndicator != null && emptyIndicator.getVisibility() == View.VISIBLE) {
            emptyIndicator.setVisibility(View.GONE);
        }

        // Assumes the host is a BaseActivity2. A started activity shows a toast; otherwise a
        // high-priority notification is posted that reopens the app.
        if (((BaseActivity2) getContext()).isStarted()) {
            Toast.makeText(getContext(), R.string.collection_take_parcel_failed, Toast.LENGTH_SHORT).show();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext());
            builder.setContentTitle(getString(R.string.collection_take_parcel_failed_notification_title));
            builder.setContentText(getString(R.string.collection_take_parcel_failed_notification_content));
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);

            Intent intent = new Intent(getContext(), MainActivity_.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Uses a launcher-style intent with request code 1 and notification id 1, so a
            // repeated failure replaces the same notification instead of adding another.
            builder.setContentIntent(PendingIntent.getActivity(getContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(1, builder.build());
        }
    }
}

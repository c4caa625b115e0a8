/*
 * Shows an estate picker made of a header row, a block of nearby estates found from the device
 * location, and an alphabetical list of all estates loaded from the server. The picker has a
 * letter bar for jumping through the list and a search box for filtering it. onCreate builds the
 * adapter over allItems, starts the index request and begins the permission check. From there,
 * location flows from the permission result through a one-shot location lookup to a POST that
 * fills the nearby block. Picking an estate, either from a list row or from the nearby block,
 * writes its id and name into the shared parameter map and passes that map to the callback set
 * through setSelectionListener.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.IndexBar;
import com.velnotix.neighborhood.ui.view.SpecialIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import unnamed.AddressItem;
import unnamed.AdapterContext;
import unnamed.AdapterItem;
import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.ApiResultCallback;
import unnamed.BaseRequestBuilder;
import unnamed.CommunityLabel;
import unnamed.FilterableItem;
import unnamed.RecommendedEstateAdapter;

@EFragment(R.layout.fragment_estate)
public class EstateFragment extends Fragment
        implements AdapterContext.ItemClickListener, AdapterContext.IndicatorListener, ApiResponse {
    @ViewById(R.id.rvEstate)
    protected RecyclerView estateList;
    @ViewById(R.id.specialIndicator)
    protected SpecialIndicator specialIndicator;
    @ViewById(R.id.indexBar)
    protected IndexBar indexBar;
    @ViewById(R.id.tvIndexIndicator)
    protected TextView indexIndicator;

    /**
     * Stays null until setSelectionListener is called; while it is null, a selection only updates
     * requestParams.
     */
    private ApiResultCallback listener;
    /**
     * Created with the fragment, so the hide task it posts runs on that same (UI) thread.
     */
    private Handler handler = new Handler();
    /**
     * Hides the letter bubble; it is posted 200 ms after the finger lifts off the index bar.
     */
    private Runnable hideIndicatorTask = new Runnable() {
        @Override
        public void run() {
            indexIndicator.setVisibility(View.GONE);
        }
    };

    /**
     * Shared parameter map: the location coordinates and the chosen estate id and name collect
     * here, and it is both the body of the nearby-estates POST and the payload handed to the
     * listener. When a caller supplies a map, that same map is written into.
     */
    private Map<String, String> requestParams;
    /**
     * Not read here except to be passed back unchanged to the listener.
     */
    private int selectionMode;
    private AdapterContext<AdapterItem<? extends RecyclerView.ViewHolder>> adapter;

    /**
     * Maps each letter to the section label built for it, so the index bar can look up the row to
     * scroll to.
     */
    private Map<String, CommunityLabel> sectionsByLetter = new HashMap<>();
    /**
     * Holds the header row, then the nearby block, then every estate row as the index loads; on
     * each search change the adapter is reset to a copy of this list.
     */
    private ArrayList<AdapterItem<? extends RecyclerView.ViewHolder>> headerItems = new ArrayList<>();
    /**
     * The adapter is constructed over this list, so positions from clicks and from indexOf refer
     * to it.
     */
    private ArrayList<AdapterItem<? extends RecyclerView.ViewHolder>> allItems = new ArrayList<>();

    private RecommendedEstateAdapter estateLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // setSelectionListener may have run before onCreate; a map it supplied is kept rather than
        // replaced.
        if (requestParams == null) {
            requestParams = new HashMap<>();
        }

        // The header text comes from the "header_content" argument and is null when the fragment
        // has no arguments.
        headerItems.add(new HeaderItem(getArguments() == null ? null : getArguments().getString("header_content")));
        // The nearby-estates block is itself a list item, labelled with the recommended-estate
        // section title.
        estateLoader = new RecommendedEstateAdapter(getContext(),
                new CommunityLabel(getString(R.string.estate_recommended_estate_index)));
        estateLoader.setLocateStateListener(new RecommendedEstateAdapter.LocateStateListener() {
            @Override
            public void onLocateStateChanged(RecommendedEstateAdapter.LocateState locateState) {
                // A failed lookup or an empty result starts another location lookup, and a denied
                // state asks for the permission again.
                switch (locateState) {
                    case FAILED:
                    case ESTATE_BLANK:
                        startLocationLookup();
                        break;
                    case PERMISSION_DENIED:
                        requestLocationPermission();
                        break;
                    default:
                        break;
                }
            }
        });
        estateLoader.setAddressListener(new RecommendedEstateAdapter.AddressSelectListener() {
            @Override
            public void onAddressSelected(AddressItem item) {
                onEstateSelected(item);
            }
        });
        // Order matters: the header and nearby block occupy the first two rows, and index rows are
        // appended after them.
        headerItems.add(estateLoader);
        allItems.addAll(headerItems);
        adapter = new AdapterContext<>(allItems, this);
        adapter.setAutoRefresh(true).applyChanges();
        // Runs before any view exists; rows arriving later are inserted into the adapter even if
        // it is not yet attached to the RecyclerView.
        loadEstateIndex();

        // Either prompts for fine location or, if the permission is already held, starts the
        // lookup at once.
        requestLocationPermission();
    }

    @AfterViews
    protected void setupViews() {
        ActionBar actionBar = ((AppCompatActivity) getActivity())
                .getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.estate_fragment);
        }

        // The adapter was already built and possibly filled in onCreate, so attaching it here
        // shows whatever has loaded so far.
        estateList.setAdapter(adapter);
        indexBar.setOnIndexSelectedListener(new IndexBar.OnIndexSelectedListener() {
            @Override
            public void onIndexSelected(MotionEvent event, int pos, String indexText) {
                // Here we get the header position.
                int position = allItems.indexOf(sectionsByLetter.get(indexText));
                // A letter with no label, or a label that no item in allItems equals, gives -1;
                // then there is no scroll and only the bubble text updates.
                if (position >= 0) {
                    LinearLayoutManager layoutManger = (LinearLayoutManager) estateList.getLayoutManager();
                    // An offset of 0 puts the section's row flush with the top of the list.
                    layoutManger.scrollToPositionWithOffset(position, 0);
                }
                indexIndicator.setText(indexText);
                // Pressing shows the bubble and cancels any pending hide, drags only change its
                // text, and lifting or cancelling hides it 200 ms later. A new press within those
                // 200 ms keeps the bubble visible.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    handler.removeCallbacks(hideIndicatorTask);
                    indexIndicator.setVisibility(View.VISIBLE);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    handler.postDelayed(hideIndicatorTask, 200);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_estate, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.actionSearch);
        // Expanding the search swaps the action bar to the search-mode colour, and collapsing
        // restores the primary colour. Both return true so the expand or collapse goes ahead.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (item.getItemId() == R.id.actionSearch) {
                    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(),
                                R.color.address_search_mode_toolbar_background)));
                    }
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (item.getItemId() == R.id.actionSearch) {
                    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.app_primary_color)));
                    }
                }

                return true;
            }
        });
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every change resets the adapter to a fresh copy of all rows with the new filter,
                // rather than filtering the previous result.
                adapter.setFilter(s);
                adapter.setItems(new ArrayList<>(headerItems));

                // A non-empty query marks each FilterableItem in allItems invisible before
                // refreshing, and hides the letter bar. Clearing the query brings the bar back.
                if (!TextUtils.isEmpty(s)) {
                    for (AdapterItem item : allItems) {
                        if (item instanceof FilterableItem) {
                            item.setVisible(false);
                        }
                    }
                    adapter.refresh();
                    indexBar.setVisibility(View.GONE);
                } else {
                    indexBar.setVisibility(View.VISIBLE);
                }

                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });
    }

    private void requestLocationPermission() {
        // Request code 16 is what onRequestPermissionsResult checks to recognise its own reply.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 16);
        } else {
            startLocationLookup();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Reacts only to code 16 with fine location as the first permission; an empty permissions
        // array, as from a cancelled dialog, is ignored. A missing or negative grant marks the
        // nearby block as permission-denied.
        if (requestCode == 16 && permissions.length > 0
                && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationLookup();
            } else {
                estateLoader.setLocateState(RecommendedEstateAdapter.LocateState.PERMISSION_DENIED);
            }
        }
    }

    /**
     * Each call creates a new client configured for a single fix without address lookup.
     */
    private void startLocationLookup() {
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        locationOption.setNeedAddress(false);
        locationOption.setOnceLocation(true);

        AMapLocationClient locationClient = new AMapLocationClient(getActivity());
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // A null result or any non-zero error code counts as a failure.
                if (aMapLocation == null || aMapLocation.getErrorCode() != 0) {
                    estateLoader.setLocateState(RecommendedEstateAdapter.LocateState.FAILED);
                } else {
                    requestEstatesByLocation(aMapLocation.getLatitude(), aMapLocation.getLongitude());

                }
            }
        });
        locationClient.startLocation();
    }

    private void requestEstatesByLocation(double latitude, double longitude) {
        // The block shows the locating state while the server is queried with the coordinates.
        estateLoader.setLocateState(RecommendedEstateAdapter.LocateState.LOCATING);
        // The coordinates go into the shared map, so an earlier selection or caller-supplied keys
        // are sent in the same request.
        requestParams.put("lat", String.valueOf(latitude));
        requestParams.put("lng", String.valueOf(longitude));

        new ApiRequest(getActivity()) {
            @Override
            protected void handleStatusError(int status, JsonObject response, String error) {
                // A non-success status still goes through the base handling before the block is
                // marked failed.
                super.handleStatusError(status, response, error);
                estateLoader.setLocateState(RecommendedEstateAdapter.LocateState.FAILED);
            }
        }.setParams(requestParams)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(JsonObject response) {
                        // Expects data.results to be an array of objects with address_id and name;
                        // the nearby items get no section label.
                        JsonArray estates = response.getAsJsonObject("data").getAsJsonArray("results");
                        AddressItem[] nearestEstates = new AddressItem[estates.size()];
                        for (int i = 0; i < nearestEstates.length; i++) {
                            JsonObject estate = estates.get(i).getAsJsonObject();
                            nearestEstates[i] = new AddressItem(null, estate.get("address_id").getAsInt(),
                                    estate.get("name").getAsString());
                        }
                        // The nearby block receives the whole array at once.
                        estateLoader.setAddresses(nearestEstates);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        estateLoader.setLocateState(RecommendedEstateAdapter.LocateState.FAILED);
                    }
                }).request(Request.Method.POST, "user/getCommunityByGps");
    }

    /**
     * Fetches the full estate index. The response's data.results is a list of {letter,
     * list:[{address_id, name}]} groups.
     */
    private void loadEstateIndex() {
        new ApiRequest(getContext()).setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(JsonObject response) {
                JsonArray estates = response.getAsJsonObject("data").getAsJsonArray("results");
                int size = estates.size();

                // Each result is a letter section holding the estates under that letter.
                for (int i = 0; i < size; ++i) {
                    JsonObject estate = estates.get(i).getAsJsonObject();

                    String group = estate.get("letter").getAsString();
                    // A letter that appears twice replaces its map entry, so the index bar jumps
                    // to the later label.
                    CommunityLabel section = new CommunityLabel(group);
                    sectionsByLetter.put(group, section);
                    JsonArray list = estate.getAsJsonArray("list");
                    int infoSize = list.size();

                    for (int j = 0; j < infoSize; ++j) {
                        JsonObject info = list.get(j).getAsJsonObject();
                        headerItems.add(new AddressItem(section, info.get("address_id").getAsInt(),
                                info.get("name").getAsString()));

                        // The new row is appended to headerItems and inserted at the end of the
                        // adapter list. For example, with only the header and nearby block
                        // present, allItems.size() is 2, so the first estate goes to position 2.
                        adapter.insertItem(allItems.size(), headerItems.get(headerItems.size() - 1));
                    }
                }
            }
        }).request(Request.Method.POST, "address/item");
    }

    /**
     * Only AddressItem rows select an estate, but any row click collapses the search view. Returns
     * false.
     */
    @Override
    public boolean onItemClick(int position) {
        AdapterItem item = allItems.get(position);

        if (item instanceof AddressItem) {
            AddressItem address = (AddressItem) item;
            onEstateSelected(address);
        }

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.collapseActionView();
        }
        return false;
    }

    @Override
    public void setIndicatorVisibility(int visibility) {
        // Null once the view is destroyed. Any value other than VISIBLE, including INVISIBLE, maps
        // to GONE.
        if (specialIndicator != null) {
            specialIndicator.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
    }

    private void onEstateSelected(AddressItem item) {
        // Overwrites any earlier selection in the shared map; the callback receives this fragment,
        // the stored mode and the map itself.
        requestParams.put("estate_id", String.valueOf(item.getId()));
        requestParams.put("community", item.getName());
        if (listener != null) {
            listener.onResponse(this, selectionMode, requestParams);
        }
    }

    /**
     * May be called before or after onCreate. A null map keeps the current one.
     */
    public void setSelectionListener(ApiResultCallback callback,
                                     int selectionMode,
                                     Map<String, String> params) {
        this.listener = callback;
        this.selectionMode = selectionMode;
        if (params != null) {
            this.requestParams = params;
        }
    }

    public String getFragmentName() {
        // Returns the runtime class, so an instance of the generated subclass reports that
        // subclass's name.
        return getClass().getName();
    }

    /**
     * The first list row, showing the header text. It reads the text through the inner holder
     * class.
     */
    private class HeaderItem extends AdapterItem {
        private String headerText;

        public HeaderItem(String headerText) {
            this.headerText = headerText;
        }

        @Override
        public int getLayoutId() {
            return R.layout.view_estate_list_header;
        }

        public HeaderViewHolder createHolder(AdapterContext adapter, LayoutInflater inflater, ViewGroup parent) {
            return new HeaderViewHolder(inflater.inflate(getLayoutId(), parent, false));
        }

        /**
         * Left empty because the holder sets its text once, in its constructor.
         */
        public void onBindHolder(AdapterContext adapter, HeaderViewHolder holder, int position, List payloads) {

        }

        /**
         * Identity equality ensures that indexOf on the list matches only this exact header
         * instance.
         */
        @Override
        public boolean equals(Object o) {
            return o == this;
        }

        @Override
        public void bindViewHolder(AdapterContext adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
            onBindHolder(adapter, (HeaderViewHolder) holder, position, payloads);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(AdapterContext adapter, LayoutInflater inflater, ViewGroup parent) {
            return createHolder(adapter, inflater, parent);
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            public HeaderViewHolder(View itemView) {
                super(itemView);
                ((TextView) itemView.findViewById(R.id.tvEstateHeader)).setText(headerText);
            }
        }
    }
}

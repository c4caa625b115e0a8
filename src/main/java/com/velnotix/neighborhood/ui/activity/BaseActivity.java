/*
 * Shows the communities where a topic's activity takes place. Once the views are bound, it sets up
 * the toolbar with an up button and requests "community/topic/activityCommunities" without a
 * token, passing the "topic_id" extra (0 if it is absent). Each result group carries a letter and
 * a list of addresses; every address becomes an AddressItem tagged with its group's
 * CommunityLabel. The whole flattened list is then handed to a new adapter on the RecyclerView.
 */
package com.velnotix.neighborhood.ui.activity;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import unnamed.AddressItem;
import unnamed.AdapterContext;
import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import unnamed.CommunityLabel;

@EActivity(R.layout.activity_topic_activity_location)
public class BaseActivity extends BaseActivity2 {
    @ViewById(R.id.toolbarTopicActivityLocation)
    protected Toolbar toolbar;
    @ViewById(R.id.rvActivityLocation)
    protected RecyclerView locationList;

    /**
     * Only ever appended to, in response order; it is loaded once from setupViews, so it is never
     * cleared.
     */
    private ArrayList<AddressItem> locations = new ArrayList<>();

    @AfterViews
    protected final void setupViews() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        loadActivityLocations();
    }

    private void loadActivityLocations() {
        new ApiRequest(this).setWithToken(false)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(JsonObject jsonObject) {
                        // The response must hold data.results as an array; otherwise Gson throws
                        // here and no adapter is set.
                        JsonArray results = jsonObject.getAsJsonObject("data").getAsJsonArray("results");
                        for (int i = 0, count = results.size(); i < count; ++i) {
                            JsonObject labelObject = results.get(i).getAsJsonObject();
                            // One label object is shared by every address in its group, so items
                            // keep their group's letter.
                            CommunityLabel label = new CommunityLabel(labelObject.get("letter").getAsString());
                            JsonArray addresses = labelObject.getAsJsonArray("list");
                            for (int j = 0, addressCount = addresses.size(); j < addressCount; ++j) {
                                JsonObject addr = addresses.get(j).getAsJsonObject();
                                // Addresses keep the group order first, then the order within each
                                // list. For example, groups A with 2 addresses and B with 1 give
                                // items A0, A1, B0.
                                AddressItem location = new AddressItem(label
                                        , 0, addr.get("address").getAsString());
                                locations.add(location);
                            }
                        }
                        // The adapter is built only after every group has been flattened, so the
                        // list appears all at once.
                        locationList.setAdapter(new AdapterContext<>(locations)
                                .setFixedSize(true).build());
                    }
                })
                .withPath("community/topic/activityCommunities",
                        String.valueOf(getIntent().getIntExtra("topic_id", 0)));
    }
}

package com.velnotix.neighborhood.ui.activity;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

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
import unnamed.sw;
import unnamed.tc;

@EActivity(R.layout.activity_topic_activity_location)
public class BaseActivity extends BaseActivity2 {
    @ViewById(R.id.toolbarTopicActivityLocation)
    protected Toolbar toolbar;
    @ViewById(R.id.rvActivityLocation)
    protected RecyclerView locationList;

    private ArrayList<AddressItem> locations = new ArrayList<>();

    @AfterViews
    protected final void setupViews() {
        a(toolbar);
        if (f() != null) {
            f().a(true);
        }
        loadActivityLocations();
    }

    private void loadActivityLocations() {
        // This request is sent without the user token.
        new ApiRequest(this).setWithToken(false)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<tc>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(tc jsonObject) {
                        // The response groups addresses under data.results. Each group has a
                        // letter and a list of addresses, and every address is tagged with its
                        // group's label.
                        sw results = jsonObject.f("data").e("results");
                        for (int i = 0, count = results.a(); i < count; ++i) {
                            tc labelObject = results.a(i).m();
                            CommunityLabel label = new CommunityLabel(labelObject.c("letter").c());
                            sw addresses = labelObject.e("list");
                            for (int j = 0, addressCount = addresses.a(); j < addressCount; ++j) {
                                tc addr = addresses.a(j).m();
                                AddressItem location = new AddressItem(label
                                        , 0, addr.c("address").c());
                                locations.add(location);
                            }
                        }
                        // The adapter is set only once all groups have been read.
                        locationList.setAdapter(new AdapterContext<>(locations)
                                .setFixedSize(true).build());
                    }
                })
                .withPath("community/topic/activityCommunities",
                        String.valueOf(getIntent().getIntExtra("topic_id", 0)));
    }
}

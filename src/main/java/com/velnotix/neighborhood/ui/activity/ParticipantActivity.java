/*
 * Shows who signed up for a topic. The Topic parcelable from the intent picks the toolbar title by
 * subdivision type and supplies the id for one POST request, and the response decides the pages.
 * The results array always becomes the first page, and multi_results becomes a second page when it
 * is present and not JSON null. Each page gets its array as a JSON string in the content argument,
 * and tabs appear only when there are two pages.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.fragment.MultiEstateParticipantFragmentViewBinder;
import com.velnotix.neighborhood.ui.fragment.ParticipantFragmentWithViews;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import unnamed.Topic;
import unnamed.UserPrefs;

@EActivity(R.layout.activity_participant)
public class ParticipantActivity extends BaseActivity2 {
    @ViewById(R.id.toolbarParticipant)
    protected Toolbar toolbar;
    @ViewById(R.id.tlParticipant)
    protected TabLayout tabLayout;
    @ViewById(R.id.vpParticipant)
    protected ViewPager viewPager;

    @Pref
    protected UserPrefs prefs;

    /**
     * Read in readTopic, which runs before initViews, so both the title switch and
     * loadParticipants use it; an intent without the extra leaves it null.
     */
    private Topic topic;

    @AfterInject
    protected void readTopic() {
        topic = getIntent().getParcelableExtra("topic");
    }

    @AfterViews
    protected void initViews() {
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Types 1 and 2 share one title, and any other type leaves the action bar title
            // unchanged. The title is set only when an action bar exists, while loading happens in
            // either case.
            switch (topic.subdivisionType) {
                case 1:
                case 2:
                    actionBar.setTitle(R.string.participant_activity);
                    break;
                case 3:
                    actionBar.setTitle(R.string.participant_lightning_deal_activity);
                    break;
                case 4:
                    actionBar.setTitle(R.string.participant_group_buying_activity);
                    break;
            }
        }
        loadParticipants();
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

    private void loadParticipants() {
        Map<String, String> params = new HashMap<>();
        params.put("topic_id", String.valueOf(topic.topicId));
        new ApiRequest(this)
                .setParams(params)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(JsonObject response) {
                        JsonObject data = response.getAsJsonObject("data");
                        // has covers a missing key and isJsonNull a key whose value is null; for
                        // example results [] with multi_results null gives one page.
                        boolean hasMultiEstate = data.has("multi_results") &&
                                !data.get("multi_results").isJsonNull();

                        Bundle bundle;
                        // The length is 1, or 2 when there are multi-estate results. getCount
                        // returns this length, so the adapter never asks for an index outside the
                        // array.
                        Fragment[] fragments = new Fragment[1 + (hasMultiEstate ? 1 : 0)];
                        bundle = new Bundle(1);
                        fragments[0] = new ParticipantFragmentWithViews();
                        // results is required: if it is absent, getAsJsonArray returns null and
                        // the toString call throws.
                        bundle.putString("content", data.getAsJsonArray("results").toString());
                        fragments[0].setArguments(bundle);
                        if (hasMultiEstate) {
                            // Each page gets its own Bundle, so the two content strings stay
                            // apart.
                            bundle = new Bundle(1);
                            fragments[1] = new MultiEstateParticipantFragmentViewBinder();
                            bundle.putString("content", data.getAsJsonArray("multi_results").toString());
                            fragments[1].setArguments(bundle);
                        }
                        // The adapter captures the local fragments array, which is effectively
                        // final. It is created inside the request callback, so the pager is empty
                        // until the response arrives.
                        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
                            @Override
                            public Fragment getItem(int position) {
                                return fragments[position];
                            }

                            @Override
                            public int getCount() {
                                return fragments.length;
                            }

                            @Override
                            public CharSequence getPageTitle(int position) {
                                switch (position) {
                                    case 0:
                                        return getString(R.string.participant_fragment);
                                    case 1:
                                        return getString(R.string.participant_multi_estate_fragment);
                                    default:
                                        return super.getPageTitle(position);
                                }
                            }
                        };
                        viewPager.setAdapter(adapter);

                        // Tabs are only shown when there is a second page.
                        if (hasMultiEstate) {
                            // With one page the tab strip is neither linked to the pager nor made
                            // visible here.
                            tabLayout.setupWithViewPager(viewPager);
                            tabLayout.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .request(Request.Method.POST, "community/user/getSignUpUserList");
    }
}

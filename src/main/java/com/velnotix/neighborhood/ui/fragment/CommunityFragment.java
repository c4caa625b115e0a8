/*
 * Shows community topics as tabs: a ViewPager whose pages are TopicListFragment instances, one for
 * each ModuleInfo in the list NavItemStore supplies. loadModules fetches the module list from the
 * server and passes it to NavItemStore, and onItemsChanged feeds each new list to setupModules.
 * setupModules rebuilds the parallel modules and fragments arrays, reusing existing or
 * tag-restored child fragments. It sets up each page either as a WebView header page, when the
 * module has a url, or as a topic list backed by a SQLite cache and the getTopicList endpoint.
 * Receivers registered in onCreate and removed in onDestroy trigger tab refreshes or a module
 * reload, and page timing and one-shot statistics go to EventTracker and StatService.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Request;
import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.broadcast.AddressChangedReceiver;
import com.velnotix.neighborhood.broadcast.ExpertAppliedReceiver;
import com.velnotix.neighborhood.broadcast.NewTopicReceiver;
import com.velnotix.neighborhood.ui.activity.PreferredShopActivity;
import com.velnotix.neighborhood.ui.view.BannerView;
import com.velnotix.neighborhood.ui.view.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import unnamed.EventRecord;
import unnamed.EventTracker;
import unnamed.PageTimingRecord;
import unnamed.ModuleInfo;
import unnamed.NavItemStore;
import unnamed.Topic;
import unnamed.TopicCacheDbHelper;
import unnamed.UserPrefs;

@EFragment(R.layout.fragment_community)
public class CommunityFragment extends Fragment implements NavItemStore.OnItemsChangedListener {

    /**
     * These are assigned in the subclass's onViewChanged and set back to null in its
     * onDestroyView, so they are only usable while a view exists.
     */
    @ViewById(R.id.clRoot) protected CoordinatorLayout rootLayout;
    @ViewById(R.id.tlCommunity) protected TabLayout tabLayout;
    @ViewById(R.id.vpCommunity) protected ViewPager viewPager;

    /**
     * Holds the cached banner JSON under adsBanner; the subclass assigns it in init_, before this
     * class's onCreate reads it.
     */
    @Pref protected UserPrefs prefs;

    private LoadingDialog loadingDialog;
    private BannerView bannerView;

    /**
     * The adapter reads fragments and modules on every call, so notifyDataSetChanged after
     * setupModules picks up the new arrays.
     */
    private FragmentPagerAdapter pagerAdapter;
    private ModuleInfo[] modules;

    /**
     * Indexed by tab position, in step with modules.
     */
    private TopicListFragment[] fragments;
    /**
     * Child fragment tag for each position, recorded in instantiateItem and saved across
     * recreation so setupModules can find restored children instead of adding duplicates.
     */
    private String[] fragmentTags;

    /**
     * Number of onPageSelected calls since the last setupModules, reported as contentId by
     * sendPageStat.
     */
    private int pageSwitchCount;

    /**
     * Each of these three flags makes its statistic fire at most once per fragment instance.
     */
    private boolean pageStatSent;
    private boolean topicStatSent;
    private boolean itemStatSent;

    /**
     * Weak so the root view can still be collected; while it lives, onCreateView returns it and
     * initViews skips wiring the pager a second time.
     */
    private WeakReference<View> cachedViewRef;

    /**
     * refreshTabs(0) matches only modules whose type is 0, because the type == 0 branch already
     * covers that case.
     */
    private ExpertAppliedReceiver refreshReceiver = new ExpertAppliedReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (fragments != null && fragments.length > 0) {
                refreshTabs(0);
            }
        }
    };

    /**
     * Refreshes tabs whose type equals moduleId plus every type-0 tab.
     */
    private NewTopicReceiver moduleReceiver = new NewTopicReceiver() {
        @Override
        protected void onNewTopic(int moduleId) {
            refreshTabs(moduleId);
        }
    };

    private AddressChangedReceiver userReceiver = new AddressChangedReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadModules();
        }
    };
    /**
     * Distinct modules the user switched to; its size is reported by sendPageStat, so it depends
     * on how ModuleInfo defines equality.
     */
    private HashSet<ModuleInfo> visitedModules = new HashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            fragmentTags = savedInstanceState.getStringArray("fragment_tags");
        }

        pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // FragmentPagerAdapter may reattach an existing child found by its tag rather than
                // calling getItem, so the tag is captured on both paths.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                if (fragmentTags != null && position < fragmentTags.length) {
                    fragmentTags[position] = fragment.getTag();
                }
                return fragment;
            }

            @Override
            public Fragment getItem(int position) {
                return (fragments == null || position >= fragments.length) ? null : fragments[position];
            }

            @Override
            public int getCount() {
                return fragments == null ? 0 : fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Falls back to the default title when modules is missing or shorter than the page
                // count.
                if (modules == null || position >= modules.length) return super.getPageTitle(position);

                if (modules[position] == null) return null;

                return modules[position].name;
            }
        };

        // One banner for the whole fragment, later used as the header of type-0 pages; filling it
        // from the cached JSON shows content before the network answers.
        bannerView = new BannerView(getContext());
        bannerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        String cachedContent = prefs.adsBanner().get();
        if (!TextUtils.isEmpty(cachedContent)) {
            try {
                JsonParser parser = new JsonParser();
                bannerView.setContent(parser.parse(cachedContent).getAsJsonArray());
            } catch (JsonParseException e) {
                e.printStackTrace();
                // Dropping a cache entry that will not parse keeps it from failing on every start.
                prefs.adsBanner().remove();
            }
        }

        // Listening before the first setupModules means later store updates reach onItemsChanged,
        // while the items already stored are applied straight away; a null list leaves fragments
        // null.
        NavItemStore store = NavItemStore.getInstance(getContext());
        store.addListener(this);
        setupModules(store.getItems());

        refreshReceiver.registerExpertAppliedReceiver(getContext());
        moduleReceiver.registerNewTopicReceiver(getContext());
        userReceiver.registerAddressChangedReceiver(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the weak reference was cleared, get() returns null, and the subclass then inflates
        // a fresh layout.
        return cachedViewRef != null ? cachedViewRef.get() : super.onCreateView(inflater, container, savedInstanceState);
    }

    @AfterViews
    protected void initViews() {
        loadingDialog = new LoadingDialog(getContext());

        // When an existing view is reused, it keeps its adapter and listener, so adding them again
        // would stack duplicate listeners.
        if (cachedViewRef == null || cachedViewRef.get() == null) {
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Checks against modules, which setupModules may have replaced with a shorter
                    // array.
                    if (position >= 0 && position < modules.length) {
                        visitedModules.add(modules[position]);
                        pageSwitchCount++;
                    }
                }
            });
            tabLayout.setupWithViewPager(viewPager);
        }
        cachedViewRef = new WeakReference<>(getView());

        // Runs on every view creation, so the module list is refreshed each time the view comes
        // back.
        loadModules();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("fragment_tags", fragmentTags);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The time on the community home, ended and sent in onStop.
        PageTimingRecord record = new PageTimingRecord();
        record.pageCode = "10001";
        record.pageName = "社群首页";
        // The same key is passed to both trackers so onStop can close the pair.
        EventTracker.getInstance().begin("event_001", record);
        StatService.onEventStart(getContext(), "event_001", "社群首页");
    }

    @Override
    public void onStop() {
        super.onStop();

        // StatService is told the event ended only when EventTracker reports that it closed one.
        if (EventTracker.getInstance().end(getContext(), "event_001")) {
            StatService.onEventEnd(getContext(), "event_001", "社群首页");
        }

        // The page/category summary goes out on the first stop only.
        if (!pageStatSent) {
            sendPageStat(110, 109, null);
            pageStatSent = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        NavItemStore store = NavItemStore.getInstance(getContext());
        store.removeListener(this);

        refreshReceiver.unregisterExpertAppliedReceiver(getContext());
        moduleReceiver.unregisterNewTopicReceiver(getContext());
        userReceiver.unregisterAddressChangedReceiver(getContext());
    }

    /**
     * Called from prepareParams of type-0 pages, so the banner refreshes together with that tab's
     * topics.
     */
    private void loadBanner() {
        new ApiRequest(getContext())
                .setShowErrorToast(false)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(JsonObject result) {
                        JsonObject data = result.getAsJsonObject("data");
                        JsonArray results = data.getAsJsonArray("results");
                        // The cache and the view change only when the new JSON text differs, so an
                        // unchanged banner is not reset.
                        if (!TextUtils.equals(results.toString(), prefs.adsBanner().get())) {
                            prefs.adsBanner().put(results.toString());
                            bannerView.setContent(results);
                        }
                    }
                }).request(Request.Method.POST, "banner/index");
    }

    private void refreshTabs(int moduleId) {
        for (int i = 0; i < modules.length; i++) {
            // Example: moduleId 5 refreshes tabs of type 5 and all type-0 tabs; a null fragment
            // slot is skipped.
            if (modules[i].type == moduleId || modules[i].type == 0) {
                if (fragments[i] != null) fragments[i].refresh();
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupModules(List<ModuleInfo> moduleInfos) {
        // A null list keeps the previous tabs and counters unchanged.
        if (moduleInfos == null) return;

        modules = moduleInfos.toArray(new ModuleInfo[moduleInfos.size()]);
        pageSwitchCount = 0;
        visitedModules.clear();
        // The tag array is replaced only when the tab count changes, so tags restored from saved
        // state survive when the count matches.
        if (fragmentTags == null || fragmentTags.length != modules.length) {
            fragmentTags = new String[modules.length];
        }

        // Positions keep their fragment object; for positions new to this list, a restored child
        // is looked up by tag, and only when none is found is a new TopicFragment_ created.
        TopicListFragment[] old = fragments;
        this.fragments = new TopicListFragment[moduleInfos.size()];
        for (int i = 0, size = moduleInfos.size(); i < size; i++) {
            if (old != null && i < old.length && old[i] != null) {
                fragments[i] = old[i];
            } else {
                if (i < fragmentTags.length && !TextUtils.isEmpty(fragmentTags[i])) {
                    fragments[i] = (TopicListFragment) getChildFragmentManager().findFragmentByTag(fragmentTags[i]);
                }
                if (fragments[i] == null) {
                    fragments[i] = new TopicFragment_();
                }
            }

            // A module with a url becomes a single web page shown as the list header instead of a
            // topic feed.
            if (!TextUtils.isEmpty(moduleInfos.get(i).url)) {
                final String url = moduleInfos.get(i).url;
                fragments[i].setHeaderLayout(R.layout.view_preferred_shop_list, new TopicListFragment.HeaderInflateCallback() {
                    @Override
                    public void onHeaderInflated(final View view) {
                        final WebView wvPreferredShopList = (WebView) view.findViewById(R.id.wvPreferredShopList);
                        final WebSettings settings = wvPreferredShopList.getSettings();
                        settings.setJavaScriptEnabled(true);
                        settings.setBuiltInZoomControls(true);
                        settings.setDomStorageEnabled(true);
                        wvPreferredShopList.setWebChromeClient(new WebChromeClient());
                        wvPreferredShopList.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url2) {
                                Uri uri1 = Uri.parse(url2);
                                Uri uri2 = Uri.parse(url);
                                // Host plus path decides: with url "h/a?x=1", a link to "h/a?x=2"
                                // loads in place (false), while "h/b" opens PreferredShopActivity
                                // and the WebView stays put.
                                if (!TextUtils.equals(uri1.getHost() + uri1.getPath(), uri2.getHost() + uri2.getPath())) {
                                    CommunityFragment.this.startActivity(new Intent(CommunityFragment.this.getContext(), PreferredShopActivity.class)
                                            .putExtra("url", url2));
                                    return true;
                                }
                                return false;
                            }

                            @Override
                            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                                // On a load error the WebView is detached and stored as the
                                // header's tag, so onRefresh can put it back and reload.
                                ViewGroup vg = (ViewGroup) webView.getParent();
                                vg.removeView(webView);
                                // keep the detached web view on the header so a refresh can re-attach it
                                view.setTag(webView);
                            }
                        });
                        wvPreferredShopList.loadUrl(url);
                    }
                });
                // Web pages neither load topics automatically nor scroll the list; the WebView
                // handles its own scrolling.
                fragments[i].setAutoLoad(false);
                fragments[i].setScrollEnabled(false);
                fragments[i].setDataSource(new TopicListFragment.DefaultDataSource() {
                    @Override
                    public boolean canChildScrollUp(View targetView) {
                        // Pull-to-refresh may start only when the WebView is scrolled to its top,
                        // because a child that can scroll up consumes the gesture.
                        View shopView = targetView.findViewById(R.id.wvPreferredShopList);
                        return shopView != null && shopView.canScrollVertically(-1);
                    }

                    @Override
                    public boolean onRefresh(TopicListFragment fragment, TopicListFragment.RefreshCallback callback) {
                        ViewGroup vg = (ViewGroup) fragment.getHeaderView();
                        // Before the header is inflated there is nothing to reload yet.
                        WebView view = vg == null ? null : (WebView) vg.findViewById(R.id.wvPreferredShopList);
                        // After an error the WebView is no longer in the header, so it is taken
                        // from the tag and re-added when detached.
                        if (view == null && vg != null && vg.getTag() != null) {
                            view = (WebView) vg.getTag();
                            if (view.getParent() == null) vg.addView(view);
                        }
                        if (view != null) {
                            view.reload();
                        }
                        // The refresh is reported done immediately, without waiting for the page
                        // load to finish.
                        callback.onRefreshDone();
                        return true;
                    }

                    @Override
                    public String getKey() {
                        return null;
                    }
                });
            } else {
                // Only type-0 modules get the shared banner as header; the others pass null.
                fragments[i].addHeaderView(moduleInfos.get(i).type == 0 ? bannerView : null);
                fragments[i].setAutoLoad(true);
                fragments[i].setScrollEnabled(true);
                final int position = i;
                fragments[i].setDataSource(new TopicListFragment.DefaultDataSource() {
                    @Override
                    public List<Topic> loadTopics(TopicCacheDbHelper dbHelper) {
                        SQLiteDatabase db = dbHelper.getReadableDatabase();

                        // Read from modules at call time, so a rebuilt module list is used even by
                        // a data source created earlier.
                        int moduleId = modules[position].id;

                        String sql = "select c from TopicList";
                        // Module id 0 has no filter and so reads cached rows of every category.
                        if (moduleId != 0) {
                            sql += " where category_id=" + moduleId;
                        }
                        sql += " order by position";

                        Cursor cursor = db.rawQuery(sql, null);
                        ArrayList<Topic> topics = new ArrayList<>();
                        Gson mapper = new Gson();
                        while (cursor.moveToNext()) {
                            String json = cursor.getString(cursor.getColumnIndex("c"));
                            // Rows with empty content are skipped rather than parsed.
                            if (!TextUtils.isEmpty(json)) {
                                topics.add(mapper.fromJson(json, Topic.class));
                            }
                        }
                        cursor.close();
                        // The database is closed after each read; the helper instance comes from
                        // the caller.
                        db.close();
                        return topics;
                    }

                    @Override
                    public String getKey() {
                        return "community/topic/getTopicList";
                    }

                    @Override
                    public void prepareParams(Map<String, String> params) {
                        params.put("module_id", String.valueOf(modules[position].id));
                        if (modules[position].type == 0) {
                            loadBanner();
                        }
                    }

                    @Override
                    public void onTopicsLoaded(final JsonObject data, final Topic[] topics, final List<Topic> persistedList) {
                        JsonObject pageJson = data.getAsJsonObject("data");
                        // A first page clears this module's cached rows before writing, so topics
                        // no longer returned do not linger; later pages add or replace rows by id.
                        final boolean isFirstPage = pageJson.get("page").getAsInt() == 1;
                        final JsonArray results = pageJson.getAsJsonArray("results");
                        // Module id 0 is never written; its cached view is the union of the other
                        // modules' rows.
                        if (modules[position].id != 0) {
                            final int moduleId = modules[position].id;
                            // Writes run on the helper's executor, off the caller's thread; a
                            // RuntimeException is printed and dropped so a failed cache write
                            // cannot crash the app.
                            TopicCacheDbHelper.getExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        SQLiteDatabase db = new TopicCacheDbHelper(CommunityFragment.this.getContext()).getReadableDatabase();
                                        if (isFirstPage) {
                                            db.delete("TopicList", "category_id=" + moduleId, null);
                                        }
                                        ContentValues values = new ContentValues();
                                        for (int j1 = 0, results_size = results.size(); j1 < results_size; j1++) {
                                            values.clear();
                                            JsonObject newTopicJson = results.get(j1).getAsJsonObject();
                                            values.put("id", newTopicJson.get("topic_id").getAsInt());
                                            values.put("c", newTopicJson.toString());
                                            values.put("category_id", moduleId);
                                            // The stored position is the topic's index in
                                            // persistedList, -1 when it is not found there, and
                                            // loadTopics sorts by it.
                                            values.put("position", persistedList.indexOf(topics[j1]));
                                            db.replace("TopicList", null, values);
                                        }
                                        db.close();
                                    } catch (RuntimeException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onTopicClick(Topic topic, int position) {
                        if (topic != null) {
                            // Only the first topic click is reported; contentId is the 1-based
                            // position, so position 0 gives "1".
                            if (!itemStatSent) {
                                EventRecord record = new EventRecord();
                                record.currentPage = "10001";
                                record.nextPage = "10002";
                                record.eventItem = 108;
                                record.eventCode = "001";
                                record.contentId = String.valueOf(position + 1);
                                // module_id comes from NavItemStore's current items at the
                                // selected pager index, not from modules.
                                record.extra.addProperty("module_id", NavItemStore.getInstance(getContext()).getItems().get(viewPager.getCurrentItem()).id);
                                EventTracker.getInstance().reportCommon(getContext(), record);
                                itemStatSent = true;
                            }
                            // Also one-shot: the page/category summary is sent with "10002" as the
                            // next page on the first topic click.
                            if (!topicStatSent) {
                                sendPageStat(112, 111, "10002");
                                topicStatSent = true;
                            }
                        }
                    }
                });
            }
        }
    }

    private void loadModules() {
        // The loading dialog appears only when no tabs exist yet, and the listener dismisses it in
        // onStart.
        if (fragments == null || fragments.length == 0) {
            loadingDialog.show();
        }
        new ApiRequest(getContext())
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                    @Override
                    public void onStart() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(final JsonObject result) {
                        // The array is handed to NavItemStore; the tabs change only when
                        // onItemsChanged runs.
                        final JsonArray results = result.getAsJsonArray("data");
                        NavItemStore store = NavItemStore.getInstance(getContext());
                        store.update(getContext(), results);
                    }
                })
                .request(Request.Method.GET, "community/user/getModules");
    }

    /**
     * Sends two records at once: pageEvent with the number of page switches, and categoryEvent
     * with the number of distinct modules visited, both as strings.
     */
    private void sendPageStat(int pageEvent, int categoryEvent, String nextPage) {
        EventRecord pageEventRecord = new EventRecord();
        pageEventRecord.currentPage = "10001";
        pageEventRecord.nextPage = nextPage;
        pageEventRecord.eventCode = "001";
        pageEventRecord.eventItem = pageEvent;
        pageEventRecord.contentId = String.valueOf(pageSwitchCount);
        EventRecord categoryEventRecord = new EventRecord();
        categoryEventRecord.currentPage = "10001";
        categoryEventRecord.nextPage = nextPage;
        categoryEventRecord.eventCode = "001";
        categoryEventRecord.eventItem = categoryEvent;
        categoryEventRecord.contentId = String.valueOf(visitedModules.size());
        EventTracker.getInstance().reportCommon(getContext(),
                pageEventRecord,
                categoryEventRecord);
    }

    /**
     * Only moduleInfos is used; after the arrays are rebuilt, the adapter is notified and every
     * page reloads.
     */
    @Override
    public void onItemsChanged(List<ModuleInfo> navItems, List<ModuleInfo> moduleInfos) {
        setupModules(moduleInfos);
        pagerAdapter.notifyDataSetChanged();
        for (TopicListFragment fragment : fragments) {
            fragment.refresh();
        }
    }
}

/*
 * Shows a horizontally paged ad banner built from a JSON array. setContent parses the ads, skips
 * some expert-apply ads, gives each ad a click strategy, and repeats the list until the pager has
 * enough pages. With more than one page, the pager wraps through InfinitePagerAdapter and advances
 * itself every 5 seconds through autoScrollTask; touches pause and resume this. A single tap goes
 * through a gesture detector to the ad behind the current page, and that ad's strategy opens a
 * screen, reports an event record, or both. ads holds the distinct ads while the adapter may hold
 * them several times, so page positions map to ads with a modulo.
 */
package com.velnotix.neighborhood.ui.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.antonyt.infiniteviewpager.InfinitePagerAdapter;
import com.antonyt.infiniteviewpager.InfiniteViewPager;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.activity.BrowserActivity;
import com.velnotix.neighborhood.ui.activity.ExpertApplyActivity_;
import com.velnotix.neighborhood.ui.activity.HeartStoreActivity_;
import com.velnotix.neighborhood.ui.activity.MyTopicActivity_;
import com.velnotix.neighborhood.ui.activity.ParticipatedTopicActivity_;
import com.velnotix.neighborhood.ui.activity.TopicDetailActivity_;

import java.util.ArrayList;
import java.util.LinkedList;

import unnamed.EventRecord;
import unnamed.EventTracker;
import unnamed.ExpertApplyPrefs;
import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import unnamed.NeighborHomeOpener;
import unnamed.Topic;
import unnamed.UserPrefs;
import unnamed.VolleyManager;

public class BannerView extends FrameLayout {
    private InfiniteViewPager bannerPager;
    private PageIndicator pageIndicator;
    /**
     * Holds the distinct ads left after filtering, in order. Its length is the indicator page
     * count and the modulus that maps a page to an ad.
     */
    private AdItem[] ads;

    /**
     * firstPosition is the first page selected after setContent, and lastPosition is the latest
     * one. autoScrollTask derives its target page from the two.
     */
    private int firstPosition;
    private int lastPosition;

    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            // Returning here without reposting ends the auto-scroll loop until setContent or a
            // touch release posts the task again.
            if (ads == null || ads.length == 0) {
                return;
            }
            // The target page is lastPosition minus firstPosition plus one. The task then
            // reschedules itself, so it keeps running every 5000 ms until it is removed.
            bannerPager.setCurrentItem(lastPosition - firstPosition + 1, true);
            postDelayed(this, 5000);
        }
    };

    public BannerView(Context context) {
        super(context);
        initView(context, null);
    }

    private void initView(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_ads_banner, this);

        bannerPager = (InfiniteViewPager) findViewById(R.id.vpBanner);
        pageIndicator = (PageIndicator) findViewById(R.id.pageIndicator);

        bannerPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The first selection is recorded only while the field is still 0, and setContent
                // puts it back to 0 before each new adapter.
                if (firstPosition == 0) {
                    firstPosition = position;
                }
                lastPosition = position;
                if (ads == null || ads.length == 0) {
                    return;
                }
                // The indicator shows the ad index, not the page index: with 3 ads, page 7 lights
                // indicator 1.
                pageIndicator.setCurrentPage(position % ads.length);
            }
        });

        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (ads != null) {
                    int position = bannerPager.getCurrentItem() % ads.length;
                    // Pages repeat the ads in order. Ads whose type had no strategy
                    // have a null clickStrategy and ignore taps.
                    if (ads[position].clickStrategy != null) {
                        ads[position].clickStrategy.onClick();
                    }
                }
                return false;
            }
        });
        bannerPager.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press stops auto-scroll, and a release or cancel schedules it again 5 seconds
                // later, so the banner does not move under the finger.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        removeCallbacks(autoScrollTask);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        postDelayed(autoScrollTask, 5000);
                        break;
                    default:
                        break;
                }
                // Every event goes to the detector for tap detection. Returning false still lets
                // the pager handle swipes itself.
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    public void setContent(JsonArray ads) {
        // Any pending auto-scroll is removed before the content is replaced, so a task from the
        // old content does not keep running with the new one.
        removeCallbacks(autoScrollTask);
        if (ads == null || ads.size() == 0) {
            hideBanner();
            return;
        }

        this.ads = new Gson().fromJson(ads, AdItem[].class);

        // the items are repeated until the pager has at least four pages
        final ArrayList<AdItem> items = new ArrayList<>();
        boolean recount = false;
        do {
            for (final AdItem r : this.ads) {
                // Ads of type 0 are skipped once the stored display count is above 3. The count is
                // read again for each such ad on each pass.
                if (r.typeId == 0) {
                    if (new ExpertApplyPrefs(this.getContext(), new UserPrefs(this.getContext())).getDisplayTimes() > 3) {
                        continue;
                    }
                }

                // Strategies are set only on the first pass. Later passes add the same objects
                // again, and those already have their strategy.
                if (!recount) {
                    setPageClickStrategy(r);
                }
                items.add(r);
            }

            // After the first pass, ads is replaced by the filtered list, so it holds no skipped
            // ads and no repeats.
            if (!recount && this.ads.length != items.size()) {
                this.ads = new AdItem[items.size()];
                this.ads = items.toArray(this.ads);
            }
            // Two or three items cause another pass that appends the list again, so 2 ads become 4
            // items and 3 ads become 6. One item, or four or more, stops after the first pass.
            if (items.size() > 1 && items.size() < 4) {
                recount = true;
            }else{
                break;
            }
        }while(true);
        // Every ad may have been filtered out; the banner is then hidden just as for empty input.
        if (this.ads.length == 0) {
            hideBanner();
            return;
        }
        setVisibility(VISIBLE);
        pageIndicator.setPageCount(this.ads.length);

        // The reset lets onPageSelected record the first page shown by the new adapter.
        firstPosition = 0;


        PagerAdapter adapter = new PagerAdapter() {

            @Override
            public int getCount() {
                // Counts the repeated items, not the distinct ads.
                return items.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                NetworkCompatImageView view = obtainView();
                view.setImageUrl(items.get(position).imageUrl, VolleyManager.getInstance(getContext()).getImageLoader());
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
                // A released view has its URL cleared and goes to recycledViews, for obtainView to
                // reuse.
                if (object instanceof NetworkCompatImageView) {
                    ((NetworkCompatImageView) object).setImageUrl(null, null);
                    recycledViews.add(((NetworkCompatImageView) object));
                }
            }

            private LinkedList<NetworkCompatImageView> recycledViews = new LinkedList<>();

            private NetworkCompatImageView obtainView() {
                // A recycled view is reused as it is. Only a new view gets layout params, the
                // placeholder and center-crop scaling.
                NetworkCompatImageView view = recycledViews.pollFirst();
                if (view == null) {
                    view = new NetworkCompatImageView(getContext());
                    view.setLayoutParams(new ViewPager.LayoutParams());
                    view.setImageResource(R.drawable.bg_picture_placeholder);
                    view.setDefaultImageResId(R.drawable.bg_picture_placeholder);
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                return view;
            }
        };

        // A single item gets the plain adapter, with no indicator and no auto-scroll. More items
        // wrap around endlessly and start auto-scrolling after 5 seconds.
        if (items.size() == 1) {
            bannerPager.setAdapter(adapter);
            pageIndicator.setVisibility(GONE);
        } else {
            bannerPager.setAdapter(new InfinitePagerAdapter(adapter));
            pageIndicator.setVisibility(VISIBLE);
            postDelayed(autoScrollTask, 5000);
        }
    }

    private void hideBanner() {
        // An empty adapter removes the current pages from the pager. The ads array is left
        // unchanged.
        bannerPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 0;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return false;
            }
        });
        pageIndicator.setPageCount(0);
        setVisibility(GONE);
    }

    private void setPageClickStrategy(AdItem r) {
        // Maps the JSON type id to a strategy; ids outside 0 to 7 get none.
        switch (r.typeId) {
            case 0:
                r.clickStrategy = new ExpertApplyStrategy(r);
                break;
            case 1:
                r.clickStrategy = new TopicDetailStrategy(r);
                break;
            case 2:
                r.clickStrategy = new BrowserStrategy(r);
                break;
            case 3:
                r.clickStrategy = new UserProfileStrategy(r);
                break;
            case 4:
                r.clickStrategy = new ParticipatedTopicStrategy(r);
                break;
            case 5:
                r.clickStrategy = new MyTopicStrategy(r);
                break;
            case 6:
                r.clickStrategy = new HeartStoreStrategy(r);
                break;
            case 7:
                r.clickStrategy = new StatOnlyStrategy(r);
                break;

        }
    }

    /**
     * Gson fills each element through the SerializedName keys. clickStrategy is not part of the
     * JSON; setPageClickStrategy sets it.
     */
    private class AdItem {
        @SerializedName("image")
        public String imageUrl;

        @SerializedName("type_id")
        public int typeId;

        @SerializedName("url")
        public String url;

        @SerializedName("data")
        public JsonObject data;

        @SerializedName("banner_id")
        public String bannerId;

        public PageClickStrategy clickStrategy;
    }

    /**
     * Binds one ad at construction so onClick needs no arguments; each subclass decides the action
     * in performAction.
     */
    private abstract class PageClickStrategy {
        private AdItem item;

        public PageClickStrategy(AdItem item) {
            this.item = item;
        }

        public void onClick() {
            performAction(item);
        }

        protected abstract void performAction(AdItem item);
    }

    private class ExpertApplyStrategy extends PageClickStrategy {
        public ExpertApplyStrategy(AdItem item) {
            super(item);
        }

        @Override
        protected void performAction(AdItem item) {
            // Opens the apply screen and reports no event.
            getContext().startActivity(new Intent(getContext(), ExpertApplyActivity_.class));
        }
    }

    private class TopicDetailStrategy extends PageClickStrategy {
        public TopicDetailStrategy(AdItem item) {
            super(item);
        }

        @Override
        protected void performAction(AdItem item) {
            Topic topic = new Topic();
            // The ad's data object must hold topic_id and topic_type. The Topic sent to the detail
            // screen carries only these two values.
            topic.topicId = item.data.get("topic_id").getAsInt();
            topic.typeId = item.data.get("topic_type").getAsInt();
            getContext().startActivity(new Intent(getContext(), TopicDetailActivity_.class).putExtra("topic", topic));


            // Every reporting strategy fills the same current page, event item and event code,
            // with the ad's banner id as content id; only nextPage differs between them.
            EventRecord record = new EventRecord();
            record.currentPage = "10001";
            record.nextPage = "10002";
            record.eventItem = 101;
            record.eventCode = "001";
            record.contentId = item.bannerId;
            EventTracker.getInstance().reportCommon(getContext(), record);

        }
    }

    private class BrowserStrategy extends PageClickStrategy {
        public BrowserStrategy(AdItem item) {
            super(item);
        }

        @Override
        protected void performAction(AdItem item) {
            getContext().startActivity(new Intent(getContext(), BrowserActivity.class).putExtra("url", item.url));

            EventRecord record = new EventRecord();
            record.currentPage = "10001";
            record.nextPage = "99999";
            record.eventItem = 101;
            record.eventCode = "001";
            record.contentId = item.bannerId;
            EventTracker.getInstance().reportCommon(getContext(), record);
        }
    }

    private class UserProfileStrategy extends PageClickStrategy {
        public UserProfileStrategy(AdItem item) {
            super(item);
        }

        @Override
        protected void performAction(AdItem item) {
            // The user to open is read from user_id in the ad's data object.
            new NeighborHomeOpener().openNeighborHome(getContext(), item.data.get("user_id").getAsInt());

            EventRecord record = new EventRecord();
            record.currentPage = "10001";
            record.nextPage = "10006";
            record.eventItem = 101;
            record.eventCode = "001";
            record.contentId = item.bannerId;
            EventTracker.getInstance().reportCommon(getContext(), record);
        }
    }

    private class ParticipatedTopicStrategy extends PageClickStrategy {
        public ParticipatedTopicStrategy(AdItem item) {
            super(item);
        }

        @Override
        protected void performAction(AdItem item) {
            getContext().startActivity(new Intent(getContext(), ParticipatedTopicActivity_.class));

            EventRecord record = new EventRecord();

            record.currentPage = "10001";
            record.nextPage = "10008";
            record.eventItem = 101;
            record.eventCode = "001";
            record.contentId = item.bannerId;
            EventTracker.getInstance().reportCommon(getContext(), record);


        }
    }

    private class MyTopicStrategy extends PageClickStrategy {
        public MyTopicStrategy(AdItem item) {
            super(item);
        }

        @Override
        protected void performAction(AdItem item) {
            getContext().startActivity(new Intent(getContext(), MyTopicActivity_.class));
            EventRecord record = new EventRecord();

            record.currentPage = "10001";
            record.nextPage = "10007";
            record.eventItem = 101;
            record.eventCode = "001";
            record.contentId = item.bannerId;
            EventTracker.getInstance().reportCommon(getContext(), record);


        }
    }

    private class HeartStoreStrategy extends PageClickStrategy {
        public HeartStoreStrategy(AdItem item) {
            super(item);
        }

        @Override
        protected void performAction(AdItem item) {
            // Passes the ad's url to the store screen, in the same way as the browser strategy.
            getContext().startActivity(new Intent(getContext(), HeartStoreActivity_.class).putExtra("url", item.url));

            EventRecord record = new EventRecord();

            record.currentPage = "10001";
            record.nextPage = "10009";
            record.eventItem = 101;
            record.eventCode = "001";
            record.contentId = item.bannerId;
            EventTracker.getInstance().reportCommon(getContext(), record);
        }
    }

    private class StatOnlyStrategy extends PageClickStrategy {
        public StatOnlyStrategy(AdItem item) {
            super(item);
        }

        @Override
        protected void performAction(AdItem item) {

            // Opens nothing and only reports the tap, leaving nextPage unset.
            EventRecord record = new EventRecord();

            record.currentPage = "10001";
            record.eventItem = 101;
            record.eventCode = "001";
            record.contentId = item.bannerId;
            EventTracker.getInstance().reportCommon(getContext(), record);
        }
    }
}

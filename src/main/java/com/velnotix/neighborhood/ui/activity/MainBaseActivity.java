package com.velnotix.neighborhood.ui.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.broadcast.DaemonAlarmBroadcastReceiver;
import com.velnotix.neighborhood.broadcast.EmptyBaseReceiver;
import com.velnotix.neighborhood.broadcast.StatisticsReportAlarmBroadcastReceiver;
import com.velnotix.neighborhood.broadcast.UnreadQuantityReceiver;
import com.velnotix.neighborhood.ui.fragment.AccountFragment;
import com.velnotix.neighborhood.ui.fragment.CommunityFragmentWithViews;
import com.velnotix.neighborhood.ui.fragment.MessageFragmentViewBinder;
import com.velnotix.neighborhood.ui.view.TabBarHost;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.BlurCache;
import unnamed.ChatDbHelper;
import unnamed.ChatMessage;
import unnamed.SettingsPrefs;
import unnamed.UserPrefs;

/**
 * Main screen: four tabs (community, neighbours, messages, me) with the add-topic button in the
 * middle of the strip. The messages tab shows the unread count, which is recounted from the chat
 * database on every new-message or unread-quantity broadcast.
 */
@EActivity(R.layout.activity_main)
public class MainBaseActivity extends BaseActivity2 {

    private static final int TAB_COMMUNITY = 0;
    private static final int TAB_NEIGHBOR = 1;
    private static final int TAB_MESSAGE = 2;
    private static final int TAB_ACCOUNT = 3;

    @ViewById(R.id.clRoot)
    protected CoordinatorLayout rootLayout;
    @ViewById(R.id.toolbarMain)
    protected Toolbar toolbar;
    @ViewById(R.id.tabBarHostMain)
    protected TabBarHost tabBarHost;

    @Pref
    protected SettingsPrefs settingsPrefs;
    @Pref
    protected UserPrefs userPrefs;

    /**
     * Written on the chat executor before updateTabBar is called, read by updateTabBar.
     */
    private volatile int unreadQuantity;

    private EmptyBaseReceiver newMessageReceiver = new EmptyBaseReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadUnreadQuantity();
        }
    };

    private UnreadQuantityReceiver unreadQuantityReceiver = new UnreadQuantityReceiver() {
        @Override
        protected void onUnreadQuantityChanged(Context context, String currentChatId, boolean increase, int delta) {
            loadUnreadQuantity();
        }
    };

    @AfterViews
    protected void afterViews() {
        setSupportActionBar(toolbar);

        tabBarHost.setup(this, getSupportFragmentManager());
        tabBarHost.addTabWithIconRes(TAB_COMMUNITY, R.drawable.ic_tab_community,
                getString(R.string.main_tab_community), CommunityFragmentWithViews.class);
        tabBarHost.addTabWithIconRes(TAB_NEIGHBOR, R.drawable.ic_tab_neighbor,
                getString(R.string.main_tab_neighbor), NeighborFragmentBinder.class);
        tabBarHost.addTabWithIconRes(TAB_MESSAGE, R.drawable.ic_tab_message,
                getString(R.string.main_tab_message), MessageFragmentViewBinder.class);
        tabBarHost.addTabWithIconRes(TAB_ACCOUNT, R.drawable.ic_tab_account,
                getString(R.string.main_tab_account), AccountFragment.class);
        // Added after the four tabs, so it sits in the middle of the strip.
        tabBarHost.addButton(R.drawable.ic_tab_add_topic, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddTopicPanel();
            }
        });
        tabBarHost.setOnTabChangingListener(new TabBarHost.TabChangeListener() {
            @Override
            public void onTabChanging(String id) {
                getSupportActionBar().setTitle(getTabTitle(Integer.parseInt(id)));
            }
        });

        selectTab(getIntent());

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(newMessageReceiver,
                new IntentFilter("com.velnotix.neighborhood.NEW_MESSAGE"));
        broadcastManager.registerReceiver(unreadQuantityReceiver,
                new IntentFilter(UnreadQuantityReceiver.ACTION_UNREAD_MESSAGE_QUANTITY_CHANGED));
        loadUnreadQuantity();

        // Both alarms fire at once, then the daemon's (Wi-Fi ping; a heartbeat once the last is over an hour old)
        // every quarter hour and the statistics report's (skipped within 4 hours of the last) twice a day.
        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        long now = System.currentTimeMillis();
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, now, AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                PendingIntent.getBroadcast(this, 0, new Intent(this, DaemonAlarmBroadcastReceiver.class),
                        PendingIntent.FLAG_IMMUTABLE));
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, now, AlarmManager.INTERVAL_HALF_DAY,
                PendingIntent.getBroadcast(this, 0, new Intent(this, StatisticsReportAlarmBroadcastReceiver.class),
                        PendingIntent.FLAG_IMMUTABLE));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        selectTab(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(newMessageReceiver);
        broadcastManager.unregisterReceiver(unreadQuantityReceiver);
    }

    /**
     * SystemMessageNotifier opens this screen with "main_activity_fragment_index" (3 = me).
     */
    private void selectTab(Intent intent) {
        int index = intent.getIntExtra("main_activity_fragment_index", -1);
        if (index >= TAB_COMMUNITY && index <= TAB_ACCOUNT) {
            tabBarHost.setCurrentTab(index);
        }
        getSupportActionBar().setTitle(getTabTitle(tabBarHost.getCurrentTab()));
    }

    private String getTabTitle(int id) {
        switch (id) {
            case TAB_NEIGHBOR:
                return getString(R.string.main_tab_neighbor);
            case TAB_MESSAGE:
                return getString(R.string.main_tab_message);
            case TAB_ACCOUNT:
                return getString(R.string.main_tab_account);
            default:
                return getString(R.string.main_tab_community);
        }
    }

    /**
     * The panel shows a blurred copy of this screen behind its buttons, handed over through
     * BlurCache under the key in "background_blur_key".
     */
    private void openAddTopicPanel() {
        View content = rootLayout;
        // A quarter-size copy blurs faster and looks the same once stretched.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, content.getWidth() / 4),
                Math.max(1, content.getHeight() / 4), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(0.25f, 0.25f);
        content.draw(canvas);
        String key = "add_topic_panel_" + System.currentTimeMillis();
        BlurCache.getInstance().blur(this, key, bitmap);
        startActivity(new Intent(this, AddTopicPanelActivity_.class)
                .putExtra("background_blur_key", key));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Counts unread chat messages on the chat executor, leaving out the collection entrance when
     * it is hidden (as the message list does), then updates the badge.
     */
    private void loadUnreadQuantity() {
        final Context context = getApplicationContext();
        final boolean collectionVisible = settingsPrefs.collectionEntranceVisible().get();
        ChatDbHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase database = new ChatDbHelper(context).getReadableDatabase();
                String query = "select count(*) from chat where ms=?";
                if (!collectionVisible) {
                    query += " and fui!='collection77777'";
                }
                Cursor cursor = database.rawQuery(query,
                        new String[]{ChatMessage.MessageStatus.UNREAD.name()});
                int quantity = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                cursor.close();
                database.close();
                unreadQuantity = quantity;
                updateTabBar(quantity > 0, TAB_MESSAGE);
            }
        });
    }

    /**
     * Shows or hides the unread badge of tab id. MainActivity_ runs this on the UI thread.
     */
    @UiThread
    protected void updateTabBar(boolean show, int id) {
        tabBarHost.setTabMessageQuantity(id, show ? unreadQuantity : 0);
    }
}

/*
 * Shows a two-tab collection screen that swaps two fragments in one container, marks collection
 * chat messages read, dismisses their notification and asks for location permission. A tab's
 * selected state records which fragment is visible: a click on an unselected tab hides the other
 * tab's fragment, adds or shows its own, then flips both flags. The starting tab comes from the
 * collection_fragment_index extra and is applied in onResume by a simulated click. The options
 * menu opens the history, settings or delivery screens.
 */
package com.velnotix.neighborhood.ui.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.broadcast.UnreadQuantityReceiver;
import com.velnotix.neighborhood.ui.fragment.CollectionFragment;
import com.velnotix.neighborhood.ui.fragment.CollectionFragment2;
import com.velnotix.neighborhood.ui.fragment.CollectionFragmentViews;
import com.velnotix.neighborhood.ui.fragment.CollectionFragmentWithViews;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import unnamed.ChatDbHelper;
import unnamed.ChatMessage;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class CollectionActivity extends BaseActivity2 {

    /**
     * Tab to open on the next resume, 0 for neighbor and 1 for own; onResume resets it to 0 after
     * use.
     */
    private int pendingTabIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);
        // A missing extra keeps the default 0.
        pendingTabIndex = getIntent().getIntExtra("collection_fragment_index", pendingTabIndex);
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbarCollection);
        tvNeighborCollection = (TextView) findViewById(R.id.tvNeighborCollection);
        tvOwnCollection = (TextView) findViewById(R.id.tvOwnCollection);

        setSupportActionBar(toolBar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getSupportFragmentManager();
                switch (v.getId()) {
                    case R.id.tvNeighborCollection:
                        // Selected means this tab's fragment is showing, so clicking the active
                        // tab does nothing and a transaction runs only on a real switch.
                        if (!v.isSelected()) {
                            // Fragments are found by tag, not by class: the neighbor tab holds a
                            // CollectionFragmentViews tagged with CollectionFragment2's name, and
                            // the own tab a CollectionFragmentWithViews tagged with
                            // CollectionFragment's name; if add and lookup tags drift apart, every
                            // switch adds another copy.
                            Fragment currentFragment = manager.findFragmentByTag(CollectionFragment.class.getName());
                            Fragment toFragment = manager.findFragmentByTag(CollectionFragment2.class.getName());
                            FragmentTransaction transaction = manager.beginTransaction();
                            if (currentFragment != null) {
                                transaction.hide(currentFragment);
                                currentFragment.setUserVisibleHint(false);
                            }
                            // On the first switch to a tab nothing is found under its tag, so a
                            // new fragment is added to flContainer; later switches only show the
                            // hidden one again.
                            if (toFragment == null) {
                                transaction.add(R.id.flContainer,
                                        new CollectionFragmentViews(),
                                        CollectionFragment2.class.getName());
                            } else {
                                transaction.show(toFragment);
                            }
                            transaction.commit();
                            v.setSelected(true);
                            tvOwnCollection.setSelected(false);
                        }
                        break;
                    case R.id.tvOwnCollection:
                        if (!v.isSelected()) {
                            Fragment currentFragment = manager.findFragmentByTag(CollectionFragment2.class.getName());
                            Fragment toFragment = manager.findFragmentByTag(CollectionFragment.class.getName());
                            FragmentTransaction transaction = manager.beginTransaction();
                            if (currentFragment != null) {
                                transaction.hide(currentFragment);
                                currentFragment.setUserVisibleHint(false);
                            }
                            if (toFragment == null) {
                                transaction.add(R.id.flContainer,
                                        new CollectionFragmentWithViews(),
                                        CollectionFragment.class.getName());
                            } else {
                                transaction.show(toFragment);
                            }
                            transaction.commit();
                            v.setSelected(true);
                            tvNeighborCollection.setSelected(false);
                        }
                        break;
                }
            }
        };
        tvNeighborCollection.setOnClickListener(clickListener);
        tvOwnCollection.setOnClickListener(clickListener);

        // The update runs on the ChatDbHelper executor, so onCreate does not wait for it.
        markCollectionRead();
        // Dismiss the notification posted for collection messages
        NotificationManagerCompat.from(this).cancel("collection77777", "collection77777".hashCode());
        // If either location permission is denied, both are requested together with request code
        // 1; when both are granted nothing is asked.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: opened with index 1, this clicks the own tab and shows its fragment; after the
        // reset, a later resume clicks the neighbor tab, switching back if the own tab was
        // showing. An index other than 0 or 1 clicks nothing.
        switchTab(pendingTabIndex);
        pendingTabIndex = 0;
    }

    private TextView tvNeighborCollection;
    private TextView tvOwnCollection;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_collection, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.actionCollectionHistory:
                startActivity(new Intent(this, HistoryCollectionActivity_.class));
                break;
            case R.id.actionCollectionSetting:
                startActivity(new Intent(this, CollectionSettingActivity_.class));
                break;
            case R.id.actionSendExpress:
                Intent intent = new Intent(this, HeartStoreActivity_.class).putExtra("function", "delivery");
                // The delivery screen receives the menu item's title as init_title.
                intent.putExtra("init_title", item.getTitle());
                startActivity(intent);
                break;

        }
        // Every branch falls through to the parent, so items not matched here, such as home-as-up,
        // are left to it.
        return super.onOptionsItemSelected(item);
    }

    private void switchTab(int index) {
        switch (index) {
            // performClick runs the same listener as a tap, including the selected-state check.
            case 0: tvNeighborCollection.performClick(); break;
            case 1: tvOwnCollection.performClick(); break;
        }
    }

    private void markCollectionRead() {
        ChatDbHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = new ChatDbHelper(CollectionActivity.this).getReadableDatabase();
                ContentValues values = new ContentValues(1);
                // Rows whose fui is collection77777 and whose ms is the UNREAD enum name are set
                // to the READ name; the enum names are the stored values.
                values.put("ms", ChatMessage.MessageStatus.READ.name());
                int count = db.update("chat", values, "fui=?" +
                        " and ms=?",
                        new String[] {"collection77777", ChatMessage.MessageStatus.UNREAD.name()});
                // count is the number of rows changed, e.g. three unread rows give one broadcast
                // carrying 3; nothing is sent when no row changed.
                if (count > 0) {
                    UnreadQuantityReceiver.sendUnreadQuantityChanged(CollectionActivity.this, "collection77777", false, count);
                }
                // Closes the database opened for this task.
                db.close();
            }
        });
    }
}

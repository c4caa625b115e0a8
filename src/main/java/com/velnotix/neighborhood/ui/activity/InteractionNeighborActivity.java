/*
 * Shows a neighbor list whose title and request type come from the "interaction_type" extra
 * ("focus" or "fans"), with an up button that acts as back. setupViews sets up the toolbar, then
 * gives the embedded NeighborListFragment a listener that supplies the endpoint, the section key
 * of each item and the request parameters taken from the intent, and only then asks it to refresh.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.fragment.NeighborListFragment;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import unnamed.NeighborItem;

/**
 * 互动中心下的我的关注、我的粉丝页面
 */
@EActivity(R.layout.activity_interaction_neighbor)
public class InteractionNeighborActivity extends BaseActivity2 {

    @ViewById(R.id.toolbarInteractionNeighbor)
    protected Toolbar toolbar;

    @AfterViews
    protected void setupViews() {
        // Any value other than "focus" or "fans" leaves the toolbar with the title set in the
        // layout.
        switch (getIntent().getStringExtra("interaction_type")) {
            case "focus":
                toolbar.setTitle(R.string.neighbor_follow);
                break;
            case "fans":
                toolbar.setTitle(R.string.neighbor_follower);
                break;
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The fragment must already be in the layout under fragmentNeighbor; the listener is set
        // before refresh so the first request already uses this URL and these parameters.
        NeighborListFragment neighbors = (NeighborListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentNeighbor);
        neighbors.setListener(new NeighborListFragment.SimpleNeighborListListener() {
            @Override
            public String getSectionKey(NeighborItem item) {
                return item.sectionKey;
            }

            @Override
            public String getUrl() {
                return "community/user/getUsersList";
            }

            @Override
            public void fillParams(Map<String, String> params) {
                Intent data = getIntent();
                // The same extra that picked the title is sent as the list type, so title and
                // content stay in step.
                params.put("type", data.getStringExtra("interaction_type"));
                // A missing neighbor_id is sent as "0".
                params.put("user_id", String.valueOf(data.getIntExtra("neighbor_id", 0)));
            }
        });
        neighbors.refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is consumed here and handled like the back key; every other item goes to the
        // superclass, whose answer is returned.
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

}

/*
 * Loads the user's collection settings from the server and lets the user edit them. Once saved, it
 * posts them back. Free times, preferred rooms and blacklisted rooms are each kept as a String
 * array. These arrays are edited in child activities started with request codes 1–3, and OK
 * results replace the array and its summary text. Three collection ways are shown as
 * CollectionWayView rows in wayContainer. Their order and checked state are changed by dragging
 * and by toggling, with translation animations only. The views are never re-added to the
 * container, so wayViews, not the container's child order, holds the order the user sees. Saving
 * sends only the checked ways, in wayViews order, together with the three arrays.
 */
package com.velnotix.neighborhood.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.CollectionWayView;
import com.velnotix.neighborhood.ui.view.LoadingDialog;

import java.util.HashMap;
import java.util.LinkedList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import unnamed.UserPrefs;

@EActivity(R.layout.activity_collection_setting)
public class CollectionSettingActivity extends BaseActivity2 {

  @ViewById(R.id.clRoot)
  protected CoordinatorLayout rootLayout;
  @ViewById(R.id.toolbarCollectionSetting)
  protected Toolbar toolbar;
  @ViewById(R.id.tvFreeTime)
  protected TextView freeTimeText;
  @ViewById(R.id.llCollectionWay)
  protected LinearLayout wayContainer;
  @ViewById(R.id.tvFavoriteNeighbor)
  protected TextView favoriteNeighborText;
  @ViewById(R.id.tvNeighborBlacklist)
  protected TextView blacklistText;

  @Pref
  protected UserPrefs preferences;

  private LoadingDialog loadingDialog;

  /**
   * These three arrays stay null until the load succeeds; saveSetting refuses to send anything
   * while any of them is null.
   */
  private String[] freeTimeValues;
  private String[] favoriteRoomNumbers;
  private String[] blacklistRoomNumbers;

  /**
   * The row currently being dragged, set by the reorder-start listener before drag events arrive
   * and compared against in onDrag.
   */
  private CollectionWayView draggedWayView;

  /**
   * Rows in their on-screen order, updated on every swap and move; indices here, not container
   * indices, decide animation directions.
   */
  private LinkedList<CollectionWayView> wayViews = new LinkedList<>();

  @AfterViews
  protected void setupViews() {
    setSupportActionBar(toolbar);
    android.support.v7.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    loadingDialog = new LoadingDialog(this);
    loadingDialog.setCancelable(false);

    loadSetting();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_collection_setting, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.actionSave:
        saveSetting();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Click(R.id.llFreeTime)
  protected void openFreeTimeSetting() {
    // Request codes 1, 2 and 3 route each result to the matching @OnActivityResult handler; both
    // neighbour screens share one activity and differ only in the array passed.
    startActivityForResult(new Intent(this, CollectionFreeTimeSettingActivity_.class)
        .putExtra("free_time", freeTimeValues), 1);
  }

  @Click(R.id.llFavoriteNeighbor)
  protected void openFavoriteSetting() {
    startActivityForResult(new Intent(this, CollectionSettingNeighborRoomActivity_.class)
        .putExtra("room_number", favoriteRoomNumbers), 2);
  }

  @Click(R.id.llNeighborBlacklist)
  protected void openBlacklistSetting() {
    startActivityForResult(new Intent(this, CollectionSettingNeighborRoomActivity_.class)
        .putExtra("room_number", blacklistRoomNumbers), 3);
  }

  @OnActivityResult(1)
  protected void onFreeTimeResult(int resultCode, @OnActivityResult.Extra("free_time") String[] freeTimeValues) {
    // Results other than RESULT_OK, such as a cancel, leave the stored values and summary
    // untouched.
    if (resultCode == RESULT_OK) {
      freeTimeText.setText(joinRoomNumbers(freeTimeValues));
      this.freeTimeValues = freeTimeValues;
    }
  }

  @OnActivityResult(2)
  protected void onFavoriteResult(int resultCode, @OnActivityResult.Extra("room_number") String[] roomNumbers) {
    if (resultCode == RESULT_OK) {
      favoriteNeighborText.setText(joinRoomNumbers(roomNumbers));
      favoriteRoomNumbers = roomNumbers;
    }
  }

  @OnActivityResult(3)
  protected void onBlacklistResult(int resultCode, @OnActivityResult.Extra("room_number") String[] roomNumbers) {
    if (resultCode == RESULT_OK) {
      blacklistText.setText(joinRoomNumbers(roomNumbers));
      blacklistRoomNumbers = roomNumbers;
    }
  }

  /**
   * Builds a short summary: up to the first two entries, each followed by a space, plus an
   * ellipsis when there are more, e.g. {"101","102","103"} gives "101 102 …"; an empty array gives
   * "". Also used for time ranges.
   */
  private String joinRoomNumbers(String[] roomNumberArray) {
    String joinedRooms = "";

    for (int i = 0; i < roomNumberArray.length && i < 2; i++) {
      joinedRooms += roomNumberArray[i] + " ";
    }

    if (roomNumberArray.length > 2) {
      joinedRooms += "…";
    }

    return joinedRooms;
  }

  private void loadSetting() {
    loadingDialog.show();
    new ApiRequest(this) {
      @Override
      protected void handleStatusError(int status, JsonObject body, String resultHint) {
        super.handleStatusError(status, body, resultHint);
        // Any error status other than 1 closes the screen, since there are no settings to edit.
        if (status != 1) {
          CollectionSettingActivity.this.finish();
        }
      }
    }.setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
      @Override
      public void onStart() {
        loadingDialog.dismiss();
      }

      @Override
      public void onSuccess(JsonObject response) {
        JsonObject data = response.getAsJsonObject("data");

        JsonArray fetchingTimeArray = data.getAsJsonArray("fetching_time");
        // A missing array in the response is treated as empty, so the fields become non-null after
        // every successful load.
        freeTimeValues = new String[fetchingTimeArray == null ? 0 : fetchingTimeArray.size()];
        for (int i = 0; i < freeTimeValues.length; i++) {
          freeTimeValues[i] = fetchingTimeArray.get(i).getAsString();
        }
        freeTimeText.setText(joinRoomNumbers(freeTimeValues));

        setupWays(data.getAsJsonArray("ordering"));

        JsonArray favoriteRoomArray = data.getAsJsonArray("designate_neighbor");
        favoriteRoomNumbers = new String[favoriteRoomArray == null ? 0 : favoriteRoomArray.size()];
        for (int i = 0; i < favoriteRoomNumbers.length; i++) {
          favoriteRoomNumbers[i] = favoriteRoomArray.get(i).getAsString();
        }
        favoriteNeighborText.setText(joinRoomNumbers(favoriteRoomNumbers));

        JsonArray blacklistRoomArray = data.getAsJsonArray("reject_neighbor");
        blacklistRoomNumbers = new String[blacklistRoomArray == null ? 0 : blacklistRoomArray.size()];
        for (int i = 0; i < blacklistRoomNumbers.length; i++) {
          blacklistRoomNumbers[i] = blacklistRoomArray.get(i).getAsString();
        }
        blacklistText.setText(joinRoomNumbers(blacklistRoomNumbers));
      }
    }).request(Request.Method.POST, "user/getFetchingSetting");
  }

  private void setupWays(JsonArray ways) {
    // Returning isChecked() on ACTION_DRAG_STARTED makes only checked rows receive later drag
    // events, so a drag can only reorder among checked ways.
    View.OnDragListener onDragListener = new View.OnDragListener() {
      @Override
      public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
          case DragEvent.ACTION_DRAG_STARTED:
            // The dragged row is hidden while its drag shadow is moved, and shown again on drop or
            // drag end.
            if (v == draggedWayView) {
              v.setVisibility(View.INVISIBLE);
            }
            return ((CollectionWayView) v).isChecked();
          case DragEvent.ACTION_DROP:
          case DragEvent.ACTION_DRAG_ENDED:
            if (draggedWayView == v) {
              v.setVisibility(View.VISIBLE);
            }
            return true;
          case DragEvent.ACTION_DRAG_ENTERED:
            // When the drag enters another row, that row animates one row height toward the
            // dragged row's slot, and the hidden dragged row jumps one height the other way.
            if (draggedWayView != v) {
              float translationY = v.getTranslationY();
              // A larger index means the entered row is below, so it moves up and the dragged row
              // moves down.
              if (wayViews.indexOf(v) > wayViews.indexOf(draggedWayView)) {
                ObjectAnimator.ofFloat(v, "translationY", translationY, translationY - v.getMeasuredHeight()).start();
                draggedWayView.setTranslationY(draggedWayView.getTranslationY() + draggedWayView.getMeasuredHeight());
              } else {
                ObjectAnimator.ofFloat(v, "translationY", translationY, v.getMeasuredHeight() + translationY).start();
                draggedWayView.setTranslationY(draggedWayView.getTranslationY() - draggedWayView.getMeasuredHeight());
              }

              if (v instanceof CollectionWayView) {
                int from = wayViews.indexOf(v);
                int to = wayViews.indexOf(draggedWayView);
                // Moving the later entry to the earlier index swaps neighbours, e.g. [a, d, v]
                // with d dragged onto v becomes [a, v, d].
                wayViews.add(Math.min(from, to), wayViews.remove(Math.max(from, to)));
              }
            }
            return true;
        }

        return false;
      }
    };

    CollectionWayView.OnReorderStartListener onReorderStartListener = new CollectionWayView.OnReorderStartListener() {
      @Override
      public void onReorderStart(View view) {
        draggedWayView = (CollectionWayView) view;
      }
    };

    CollectionWayView.OnCheckedChangeListener onCheckedChangeListener = new CollectionWayView.OnCheckedChangeListener() {
      @Override
      public void notifyChecked(final CollectionWayView wayView, boolean checked) {
        // Checking is disabled on all rows until the moving row's animation ends, so a second
        // toggle cannot start while indices are in flux.
        for (CollectionWayView v : wayViews) {
          v.setCheckEnabled(false);
        }

        int currentIndex = wayViews.indexOf(wayView);

        AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            for (CollectionWayView v : wayViews) {
              v.setCheckEnabled(true);
            }
          }
        };

        // A newly checked row moves up to the first unchecked position, keeping checked rows in a
        // block at the top.
        if (checked) {
          // If every row is checked, targetIndex stays at size, so the early return below applies.
          int targetIndex = wayViews.size();
          for (int i = 0, size = wayViews.size(); i < size; i++) {
            if (!wayViews.get(i).isChecked()) {
              targetIndex = i;
              break;
            }
          }

          // The row already lies within the checked block, so nothing moves and checking is
          // re-enabled at once.
          if (targetIndex >= currentIndex) {
            for (CollectionWayView v : wayViews) {
              v.setCheckEnabled(true);
            }
            return;
          }

          wayViews.remove(wayView);

          // After removal, the rows from targetIndex to currentIndex-1 are unchanged and each
          // slides down one row, e.g. [A✓, B✗, C] with C checked: target 1, B moves down, C moves
          // up one row, giving [A, C, B].
          for (int i = targetIndex; i < currentIndex; i++) {
            CollectionWayView v = wayViews.get(i);
            float translationY = v.getTranslationY();
            ObjectAnimator.ofFloat(v, "translationY", translationY, translationY + v.getMeasuredHeight()).start();
          }

          float translationY = wayView.getTranslationY();
          ObjectAnimator animator = ObjectAnimator.ofFloat(wayView, "translationY", translationY, translationY - (currentIndex - targetIndex) * wayView.getMeasuredHeight());
          animator.addListener(listenerAdapter);
          animator.start();

          wayViews.add(targetIndex, wayView);
        } else {
          // An unchecked row moves down to the last checked position, just after the remaining
          // checked rows; with none checked, target is 0 and nothing moves.
          int targetIndex = 0;
          for (int i = wayViews.size() - 1; i >= 0; i--) {
            if (wayViews.get(i).isChecked()) {
              targetIndex = i;
              break;
            }
          }

          if (targetIndex <= currentIndex) {
            for (CollectionWayView v : wayViews) {
              v.setCheckEnabled(true);
            }
            return;
          }

          wayViews.remove(wayView);

          // After removal, indices currentIndex to targetIndex-1 hold the rows that were below,
          // and each slides up one row, e.g. [A✓, B✓, C✗] with A unchecked: target 1, giving [B,
          // A, C].
          for (int i = currentIndex; i < targetIndex; i++) {
            CollectionWayView v = wayViews.get(i);
            float translationY = v.getTranslationY();
            ObjectAnimator.ofFloat(v, "translationY", translationY, translationY - v.getMeasuredHeight()).start();
          }

          float translationY = wayView.getTranslationY();
          ObjectAnimator animator = ObjectAnimator.ofFloat(wayView, "translationY", translationY, translationY + (targetIndex - currentIndex) * wayView.getMeasuredHeight());
          animator.addListener(listenerAdapter);
          animator.start();

          wayViews.add(targetIndex, wayView);
        }
      }
    };

    // Way ids 1–3 not named by the server are handed out in ascending order to the unchecked rows
    // after the checked ones.
    LinkedList<String> wayIdAvailable = new LinkedList<>();
    wayIdAvailable.add("1");
    wayIdAvailable.add("2");
    wayIdAvailable.add("3");

    int checkedCount = ways.size();
    for (int i = 0; i < wayContainer.getChildCount(); i++) {
      CollectionWayView wayView = (CollectionWayView) wayContainer.getChildAt(i);

      int wayId;
      // The server's ordering array lists checked ways in order, so the first ordering.size() rows
      // get those ids and are checked, e.g. [3,1] gives rows 3✓, 1✓, 2✗.
      if (i >= checkedCount) {
        wayId = Integer.parseInt(wayIdAvailable.poll());
        wayView.setChecked(false);
      } else {
        wayId = ways.get(i).getAsInt();
        wayIdAvailable.remove("" + wayId);

        wayView.setChecked(true);
      }
      wayView.setWayId(wayId);

      switch (wayId) {
        case 1:
          wayView.setContent(getString(R.string.collection_setting_neighbor_way));
          break;
        case 2:
          wayView.setContent(getString(R.string.collection_setting_management_office_way));
          break;
        case 3:
          wayView.setContent(getString(R.string.collection_setting_express_locker_way));
          break;
      }

      wayView.setOnDragListener(onDragListener);
      wayView.setOnReorderStartListener(onReorderStartListener);
      wayView.setOnCheckedChangeListener(onCheckedChangeListener);

      wayViews.add(wayView);
    }
  }

  private void saveSetting() {
    // Nothing is sent before a successful load has filled all three arrays.
    if (freeTimeValues == null || favoriteRoomNumbers == null || blacklistRoomNumbers == null) {
      return;
    }
    JsonArray newOrdering = new JsonArray();
    // Only checked ways are sent, in the order the user arranged them (wayViews), as a JSON array
    // string.
    for (CollectionWayView wayView : wayViews) {
      if (wayView.isChecked()) {
        newOrdering.add(Integer.valueOf(wayView.getWayId()));
      }
    }

    HashMap<String, String> map = new HashMap<>();
    // Every value is sent as a JSON array string, e.g. ordering "[3,1]" and fetching_time as an
    // array of the row texts.
    map.put("ordering", newOrdering.toString());

    JsonArray fetchingTime = new JsonArray();
    for (String s : freeTimeValues) {
      fetchingTime.add(s);
    }
    map.put("fetching_time", fetchingTime.toString());

    JsonArray designateNeighbor = new JsonArray();
    for (String s : favoriteRoomNumbers) {
      designateNeighbor.add(s);
    }
    map.put("designate_neighbor", designateNeighbor.toString());

    JsonArray rejectNeighbor = new JsonArray();
    for (String s : blacklistRoomNumbers) {
      rejectNeighbor.add(s);
    }
    map.put("reject_neighbor", rejectNeighbor.toString());

    loadingDialog.show();
    new ApiRequest(this).setParams(map).setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
      @Override
      public void onStart() {
        // The loading dialog is shown just before the request and dismissed in onStart.
        loadingDialog.dismiss();
      }

      @Override
      public void onSuccess(JsonObject response) {
        Toast.makeText(CollectionSettingActivity.this, R.string.collection_setting_save_success, Toast.LENGTH_SHORT).show();
        // The screen closes only after the server accepts the save; on failure it stays open with
        // the edits.
        finish();
      }
    }).request(Request.Method.POST, "user/setFetchingSetting");
  }

}

/*
 * Lets the user edit a list of daily time ranges and hands the edited list back to the caller
 * under the "free_time" extra. Rows start from the incoming "free_time" array. If that array is
 * empty, a tappable hint row is shown instead. A range is added through two chained time pickers:
 * choosing a start time presets and opens the end picker. Only a valid end time adds a formatted
 * row. Each row's delete button removes it. Pressing back or Up packs the remaining row texts into
 * the result before the activity closes.
 */
package com.velnotix.neighborhood.ui.activity;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velnotix.neighborhood.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_collection_detail_setting)
public class CollectionFreeTimeSettingActivity extends BaseActivity2 {

  @ViewById(R.id.clRoot)
  protected CoordinatorLayout clRoot;
  @ViewById(R.id.toolbarCollectionDetailSetting)
  protected Toolbar toolbar;
  @ViewById(R.id.llContent)
  protected LinearLayout contentLayout;

  private TimePickerDialog startTimePicker;
  private TimePickerDialog endTimePicker;
  /**
   * Start time from the first dialog, kept in fields so the end dialog's callback can compare
   * against it.
   */
  private int startHour;
  private int startMinute;
  /**
   * Non-null exactly while the hint row is a child of contentLayout; saveResult relies on this to
   * tell a hint-only list from real rows.
   */
  private TextView placeholderView;

  /**
   * Shared by every row's delete button; the button's direct parent must be the row root that sits
   * inside contentLayout, so that whole row is removed.
   */
  private View.OnClickListener deleteClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      contentLayout.removeView((View) v.getParent());
    }
  };

  @AfterViews
  protected void setupViews() {
    setSupportActionBar(toolbar);
    android.support.v7.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // Each incoming string becomes a row as-is, so text the caller sends back later keeps the same
    // format.
    String[] freeTime = getIntent().getStringArrayExtra("free_time");
    if (freeTime != null && freeTime.length > 0) {
      for (String s : freeTime) {
        addTimeRow(s);
      }
    } else {
      placeholderView = new TextView(this);
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          getResources().getDimensionPixelSize(R.dimen.collection_setting_row_height));
      placeholderView.setLayoutParams(layoutParams);
      placeholderView.setBackgroundResource(R.drawable.selector_button_background_white);
      placeholderView.setHint(R.string.collection_free_time_setting_add_free_time);
      placeholderView.setGravity(Gravity.CENTER_VERTICAL);
      int padding
          = getResources().getDimensionPixelSize(R.dimen.app_horizontal_edge_distance);
      placeholderView.setPadding(padding, 0, padding, 0);
      placeholderView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showStartTimePicker();
        }
      });
      contentLayout.addView(placeholderView);
    }

    // Both pickers use 24-hour mode and start at 00:00; the end picker is built after this one,
    // but it is only used from a callback, which runs after setupViews has finished.
    startTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
      @Override
      public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Acts only when the picker is still on screen (or on API levels below 16), filtering out
        // calls that arrive after the dialog has gone away.
        if (Build.VERSION.SDK_INT < 16 || view.isShown()) {
          startHour = hourOfDay;
          startMinute = minute;

          // Presets the end picker one hour later, e.g. start 9:30 gives 10:30; at hour 23 it
          // stays 23, so 23:15 gives 23:15 rather than rolling into hour 24.
          int maxHour;
          if (hourOfDay < 23) {
            maxHour = hourOfDay + 1;
          } else {
            maxHour = hourOfDay;
          }

          endTimePicker.updateTime(maxHour, minute);

          endTimePicker.show();
        }
      }
    }, 0, 0, true);
    startTimePicker.setTitle(R.string.collection_free_time_setting_start_time_dialog_title);

    endTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
      @Override
      public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (Build.VERSION.SDK_INT < 16 || view.isShown()) {
          // An end of 00:xx is read as 24:xx, so a range may end at midnight, e.g. 22:00–00:00 is
          // kept as 22:00–24:00 and passes the check below.
          if (hourOfDay == 0) {
            hourOfDay = 24;
          }

          // Rejects an end before the start, e.g. start 9:30 with end 9:10; an end equal to the
          // start is accepted.
          if (hourOfDay < startHour || hourOfDay == startHour && minute < startMinute) {
            Snackbar.make(clRoot, R.string.collection_free_time_setting_time_error_hint, Snackbar.LENGTH_SHORT).show();
          } else {
            // The first real range replaces the hint row, and clearing the field keeps saveResult
            // from discarding the rows.
            if (placeholderView != null) {
              contentLayout.removeView(placeholderView);
              placeholderView = null;
            }
            addTimeRange(startHour, startMinute, hourOfDay, minute);
          }
        }
      }
    }, 0, 0, true);
    endTimePicker.setTitle(R.string.collection_free_time_setting_end_time_dialog_title);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    // The result must be set before super.onBackPressed finishes the activity, or the caller would
    // not receive it.
    saveResult();
    super.onBackPressed();
  }

  @Click(R.id.tvAdd)
  protected void showStartTimePicker() {
    startTimePicker.show();
  }

  private void addTimeRange(int startHour, int startMinute, int endHour, int endMinute) {
    addTimeRow(getString(R.string.collection_free_time_setting_time, startHour, startMinute, endHour, endMinute));
  }

  private void addTimeRow(String timeRow) {
    View timeRow_ = LayoutInflater.from(this).inflate(R.layout.item_collection_setting_detail_content, contentLayout, false);
    timeRow_.findViewById(R.id.ibDelete).setOnClickListener(deleteClickListener);
    ((TextView) timeRow_.findViewById(R.id.tvContent)).setText(timeRow);
    contentLayout.addView(timeRow_);
  }

  private void saveResult() {
    int count = contentLayout.getChildCount();
    // placeholderView 不为 null 时列表中只有占位行，提交空数组
    if (placeholderView != null) {
      count = 0;
    }
    String[] newFreeTime = new String[count];
    for (int i = 0; i < count; i++) {
      View row = contentLayout.getChildAt(i);
      newFreeTime[i] = ((TextView) row.findViewById(R.id.tvContent)).getText().toString();
    }
    // Returns the launching intent itself with "free_time" overwritten; an empty list yields an
    // empty array, not a missing extra.
    setResult(Activity.RESULT_OK, getIntent().putExtra("free_time", newFreeTime));
  }

}

/*
 * Edits a list of room numbers passed in and returned under the "room_number" extra. The same
 * screen serves both the preferred and the blacklisted neighbours. An input field is kept as the
 * last child of contentLayout. Rows are inserted above it from the incoming array or from the add
 * button, and each row's delete button removes it. On back or Up, the row texts, plus any
 * non-blank text still in the field, are returned with RESULT_OK.
 */
package com.velnotix.neighborhood.ui.activity;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_collection_detail_setting)
public class CollectionSettingNeighborRoomActivity extends BaseActivity2 {

  @ViewById(R.id.toolbarCollectionDetailSetting)
  protected Toolbar toolbar;
  @ViewById(R.id.llContent)
  protected LinearLayout contentLayout;

  /**
   * Added as the first child before any rows exist, so it stays the last child and saveResult can
   * count rows as childCount - 1.
   */
  private EditText roomInput;

  /**
   * Removes the row that holds the clicked delete button; the button's parent must be the row root
   * inside contentLayout.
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

    roomInput = (EditText) LayoutInflater.from(CollectionSettingNeighborRoomActivity.this)
        .inflate(R.layout.edit_text_collection_setting_detail_content, contentLayout, false);
    contentLayout.addView(roomInput);

    String[] roomNumbers = getIntent().getStringArrayExtra("room_number");
    if (roomNumbers != null && roomNumbers.length > 0) {
      for (String s : roomNumbers) {
        addRoomRow(s);
      }
    }
  }

  @Click(R.id.tvAdd)
  protected void addRoomFromInput() {
    // Blank or whitespace-only input is ignored, and the field is cleared either way.
    String s = roomInput.getText().toString().trim();
    if (! s.isEmpty()) {
      addRoomRow(s);
    }
    roomInput.setText("");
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
    saveResult();
    super.onBackPressed();
  }

  private void addRoomRow(String roomNumber) {
    View roomNumberRow = LayoutInflater.from(CollectionSettingNeighborRoomActivity.this)
        .inflate(R.layout.item_collection_setting_detail_content, contentLayout, false);
    roomNumberRow.findViewById(R.id.ibDelete).setOnClickListener(deleteClickListener);
    ((TextView) roomNumberRow.findViewById(R.id.tvContent)).setText(roomNumber);
    // 输入框始终保持在最后一行
    contentLayout.addView(roomNumberRow, contentLayout.getChildCount() - 1);
  }

  private void saveResult() {
    String content = roomInput.getText().toString().trim();
    // Excludes the input field, which is always the last child, from the rows read below.
    int count = contentLayout.getChildCount() - 1;
    if (count >= -1) {
      // Text still typed into the field is kept as an extra last entry, e.g. rows "101","102" with
      // "305" typed gives {"101","102","305"}.
      String[] newRoomNumbers = new String[content.isEmpty() ? count : count + 1];
      for (int i = 0; i < count; i++) {
        newRoomNumbers[i] = ((TextView) contentLayout.getChildAt(i).findViewById(R.id.tvContent)).getText().toString();
      }
      if (! content.isEmpty()) {
        newRoomNumbers[count] = content;
      }

      // Returns the launching intent with "room_number" overwritten; with no rows and an empty
      // field, this is an empty array.
      setResult(Activity.RESULT_OK, getIntent().putExtra("room_number", newRoomNumbers));
    }
  }

}

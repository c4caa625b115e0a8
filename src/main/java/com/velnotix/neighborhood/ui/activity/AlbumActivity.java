/*
 * Lets the user pick images from the device's MediaStore, most recently modified first, and
 * returns their file paths to the caller as the "path" string-array extra with RESULT_OK. A grid
 * fed by a CursorLoader shows a camera tile at position 0 and images after it. Tapping an image
 * opens a full-screen PictureViewer over the grid, and tapping the viewer slides the toolbar and
 * fades the selection dock in or out. The extras choose multi-choice, where the adapter holds the
 * selection and the dock ticks the shown page, or single choice, where selectedPaths holds the one
 * path to return. Loading waits for the storage permission, and a refusal ends the picker with
 * RESULT_CANCELED.
 */
package com.velnotix.neighborhood.ui.activity;

import android.Manifest;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.PictureViewer;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

import unnamed.AlbumAdapter;
import unnamed.BitmapUtils;

@EActivity(R.layout.activity_album)
public class AlbumActivity extends AppCompatActivity {
    private ActionBar actionBar;

    @ViewById(R.id.clRoot)
    protected CoordinatorLayout rootLayout;
    @ViewById(R.id.toolbarAlbum)
    protected Toolbar toolbar;
    @ViewById(R.id.rvAlbum)
    protected RecyclerView albumList;
    @ViewById(R.id.pictureViewerAlbum)
    protected PictureViewer pictureViewer;
    @ViewById(R.id.rlDock)
    protected RelativeLayout dock;
    @ViewById(R.id.cbDock)
    protected CheckBox dockCheckBox;

    private Animation toolbarSlideDown, toolbarSlideUp,
            dockFadeOut, dockFadeIn;

    private AlbumAdapter adapter;
    private MenuItem confirmMenuItem;
    private CharSequence confirmButtonText;
    private boolean multiChoice;
    private int maxSelect;
    /**
     * Holds one path: the page shown in the viewer (set by onPageSelected) or the camera's output
     * file. In multi-choice, confirmSelection replaces it with the adapter's whole selection, and
     * the dock's handler reads its first entry.
     */
    private String[] selectedPaths;

    /**
     * True while the toolbar is slid away and the dock faded; flipped on each viewer tap and reset
     * to false by onResume and onBackPressed.
     */
    private boolean barsHidden;

    @AfterViews
    protected void initViews() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // Multi-choice is the default when the caller passes no flag; a maximum of
        // Integer.MAX_VALUE is treated as no limit when the counter text is built.
        multiChoice = intent.getBooleanExtra("multi_choice", true);
        maxSelect = intent.getIntExtra("multi_choice_max_select",
                getResources().getInteger(R.integer.album_multi_choice_max_selected_image_quantity));

        adapter = new AlbumAdapter(getContentResolver(), maxSelect, multiChoice);

        albumList.setAdapter(adapter);
        // The dock's tick follows the shown page (onPageSelected); a restored tick has no page.
        dockCheckBox.setSaveEnabled(false);
        albumList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The adapter is paused for every state other than idle, so both dragging and
                // settling count as scrolling.
                adapter.setPaused(newState != RecyclerView.SCROLL_STATE_IDLE);
            }
        });

        // Request code 2 must match the check in onRequestPermissionsResult, which calls
        // loadImages on a grant.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }

        // The grid is made INVISIBLE when the viewer opens, so it is shown again here once the
        // viewer reports itself hidden. While the viewer is up, the toolbar and, on API 21 and up,
        // the status bar take the dock's colour.
        pictureViewer.setOnVisibilityChangedListener(new PictureViewer.OnVisibilityChangedListener() {
            @Override
            public void onVisibilityChanged(boolean isVisible) {
                if(isVisible) {
                    toolbar.setBackgroundColor(ContextCompat.getColor(AlbumActivity.this, R.color.album_dock_background));
                } else {
                    toolbar.setBackgroundColor(ContextCompat.getColor(AlbumActivity.this, R.color.app_primary_color));
                    albumList.setVisibility(View.VISIBLE);
                }
                if(Build.VERSION.SDK_INT >= 21) {
                    getWindow().setStatusBarColor(ContextCompat.getColor(AlbumActivity.this,
                            isVisible ? R.color.album_dock_background : R.color.app_primary_color_dark));
                }
            }
        });

        // Slides the toolbar up by its own full height. Only when that ends is the window made
        // fullscreen and the action bar hidden, so the bar stays drawn while it moves.
        toolbarSlideUp = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
        toolbarSlideUp.setDuration(400);
        toolbarSlideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(Build.VERSION.SDK_INT < 16) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    View decorView = getWindow().getDecorView();
                    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
                if(actionBar != null)
                    actionBar.hide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The reverse slide, started from showBars.
        toolbarSlideDown = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
        toolbarSlideDown.setDuration(400);

        // Fading out only changes alpha, so the dock is set GONE at the end. dockFadeIn has no
        // listener, so callers make the dock VISIBLE before starting it.
        dockFadeOut = new AlphaAnimation(1f, 0f);
        dockFadeOut.setDuration(400);
        dockFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dock.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        dockFadeIn = new AlphaAnimation(0f, 1f);
        dockFadeIn.setDuration(400);

        // Each tap on the viewer toggles the bars; the dock is touched only in multi-choice, since
        // single choice confirms through the menu item instead.
        pictureViewer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(barsHidden) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBars();
                            if(multiChoice) {
                                dock.setVisibility(View.VISIBLE);
                                dock.startAnimation(dockFadeIn);
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toolbar.startAnimation(toolbarSlideUp);
                            if(multiChoice)
                                dock.startAnimation(dockFadeOut);
                        }
                    });
                }
                // Flipped right after the animations start, so the next tap takes the other branch
                // even while the current animation is still running.
                barsHidden = !barsHidden;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera's file outlives a recreation while the camera is open.
        if (savedInstanceState != null)
            selectedPaths = savedInstanceState.getStringArray("selected_paths");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a shot taken while the activity was recreated can still be found by
        // onCaptureResult.
        outState.putStringArray("selected_paths", selectedPaths);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(Build.VERSION.SDK_INT < 16) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            // Laying content out as if fullscreen, with stable insets, keeps the page from
            // shifting when the status bar is later hidden and shown around the toolbar
            // animations.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Each resume starts with the bars shown, so barsHidden is reset to match.
        showBars();
        // if the picture viewer is shown, make the dock visible.
        dock.setVisibility(pictureViewer.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        barsHidden = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the adapter and drops listeners that reference this activity.
        adapter.shutdown();
        pictureViewer.clearOnPageChangeListeners();
        albumList.clearOnScrollListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_album, menu);
        confirmMenuItem = menu.findItem(R.id.actionConfirm);
        // A non-empty caller label wins; otherwise the menu's own title is kept. Either way it
        // becomes the prefix that the selection counter is appended to.
        confirmButtonText = getIntent().getStringExtra("confirm_button");
        if(!TextUtils.isEmpty(confirmButtonText)) {
            confirmMenuItem.setTitle(confirmButtonText);
        } else {
            confirmButtonText = confirmMenuItem.getTitle();
        }

        // In multi-choice, the confirm item stays disabled until the selection listener sees a
        // non-empty list. In single choice, it is hidden until an image is opened in the viewer.
        if(multiChoice) {
            confirmMenuItem.setEnabled(false);
        } else {
            confirmMenuItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.actionConfirm:
                confirmSelection();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open viewer, restoring the bars and hiding the single-choice
        // confirm item and the dock. It leaves the activity only when the grid is showing.
        if(pictureViewer.getVisibility() == View.VISIBLE) {
            pictureViewer.animateOut();
            if(!multiChoice)
                confirmMenuItem.setVisible(false);
            if (barsHidden)
                showBars();
            if(multiChoice)
                dock.setVisibility(View.GONE);
            barsHidden = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 2) {
            // Only the first permission and its result are checked, as exactly one was requested.
            if(permissions.length > 0 && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadImages();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.permission_external_storage_denied);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                // Both the OK button and any other dismissal end the picker with RESULT_CANCELED,
                // as nothing can be listed without the permission.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                builder.show();
            }
        }
    }

    private void loadImages() {
        // The loader id comes from the class name's hash, so after a recreation initLoader
        // reconnects to the same loader rather than creating a new one.
        getLoaderManager().initLoader(getClass().getName().hashCode(), null, new LoaderManager.LoaderCallbacks<Cursor>() {

            // The viewer's provider and page listener share the loaded cursor with the adapter, so
            // a viewer page and its grid tile refer to the same row.
            private PicturePagerProvider provider = new PicturePagerProvider();
            private ImagePageListener pageListener = new ImagePageListener();

            @Override
            public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
                // Only the row id, used for thumbnails, and the file path, used for everything
                // else, are queried.
                return new CursorLoader(AlbumActivity.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA},
                        null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
            }

            @Override
            public void onLoadFinished(Loader loader, Cursor cursor) {
                swapCursor(loader, cursor);
            }

            // Runs on each load: the same cursor goes to the provider, the page listener and the
            // adapter, and the click and selection listeners are set again.
            public void swapCursor(Loader<Cursor> loader, Cursor cursor) {
                provider.cursor = cursor;
                pageListener.cursor = cursor;
                adapter.setCursor(cursor);
                adapter.notifyDataSetChanged();
                adapter.setOnItemClickListener(new AlbumAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position, String path) {
                        // Grid position 0 is the camera tile, not a cursor row.
                        if (position == 0) {
                            // camera
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Nothing happens when no app can handle the capture intent.
                            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                // A file that can't be made leaves no path, not the viewer's last.
                                selectedPaths = null;
                                try {
                                    File storageDir = Environment.
                                            getExternalStoragePublicDirectory(
                                                    Environment.DIRECTORY_PICTURES);
                                    if (!storageDir.exists()) {
                                        storageDir.mkdirs();
                                    }
                                    // Creates a new JPEG in the public Pictures directory, with a
                                    // name starting from the current time in milliseconds. If
                                    // creation throws, the camera still starts, but without
                                    // EXTRA_OUTPUT and with selectedPaths left null, so
                                    // onCaptureResult returns nothing.
                                    File imgFile = File.createTempFile(
                                            System.currentTimeMillis() + "",
                                            ".jpg",
                                            storageDir);
                                    selectedPaths = new String[]{imgFile.getAbsolutePath()};
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Request code 1 is the one onCaptureResult listens for.
                                startActivityForResult(takePictureIntent, 1);
                            }
                        } else {
                            // Shifts past the camera tile to a cursor row: grid position 5 shows
                            // cursor row 4.
                            position--;
                            pictureViewer.setPictureProvider(provider);
                            // Clearing first keeps pageListener from being registered twice when
                            // several images are opened in turn.
                            pictureViewer.clearOnPageChangeListeners();
                            pictureViewer.addOnPageChangeListener(pageListener);
                            pictureViewer.setCurrentItem(position, false);
                            // INVISIBLE keeps the grid's layout while the viewer covers it; the
                            // visibility listener shows it again.
                            albumList.setVisibility(View.INVISIBLE);
                            pictureViewer.animateIn();
                            // after this, ImagePageListener#onPageSelected may not be invoked.
                            // invoke it manually to set selectedPaths.
                            if (position == pictureViewer.getCurrentItem()) {
                                if (pageListener != null) {
                                    pageListener.onPageSelected(position);
                                }
                            }
                            // Single choice confirms from the menu item; multi-choice shows the
                            // dock, whose check box toggles the shown page.
                            if(!multiChoice) {
                                confirmMenuItem.setVisible(true);
                            } else {
                                dock.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
                adapter.setOnSelectionChangedListener(new AlbumAdapter.OnSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged(List<String> selection) {
                        // Example: with maxSelect 9 and three paths selected, the title becomes
                        // the base label followed by the quantity string formatted with 3 and 9.
                        // With maxSelect Integer.MAX_VALUE, only the count 3 is formatted.
                        if (selection.isEmpty()) {
                            confirmMenuItem.setTitle(confirmButtonText);
                            confirmMenuItem.setEnabled(false);
                        } else {
                            String selectedText = maxSelect < Integer.MAX_VALUE
                                    ? getString(R.string.album_selected_image_quantity,
                                        selection.size(), maxSelect)
                                    : getString(R.string.album_selected_image_quantity_no_limit,
                                        selection.size());
                            confirmMenuItem.setTitle(String.valueOf(confirmButtonText) + selectedText);
                            confirmMenuItem.setEnabled(true);
                        }
                    }
                });
            }

            @Override
            public void onLoaderReset(Loader loader) {
                // Drops every reference to the old cursor, including the viewer's provider, once
                // the loader releases it.
                adapter.setCursor(null);
                adapter.notifyDataSetChanged();
                adapter.setOnItemClickListener(null);
                pictureViewer.setPictureProvider(null);
            }

            // Serves viewer pages from the shared cursor by moving it to the requested row.
            class PicturePagerProvider implements PictureViewer.PictureProvider {
                public Cursor cursor;
                /**
                 * The row and image id of the last getPath call, read later by loadThumbnail.
                 */
                private volatile int currentPosition, currentId;

                @Override
                public int getCount() {
                    return cursor.getCount();
                }

                // this method may be invoked from another thread, be cautious!
                @Override
                public String getPath(int position) {
                    cursor.moveToPosition(position);
                    currentPosition = position;
                    currentId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }

                @Override
                public Bitmap loadThumbnail(int position, String path) {
                    // A thumbnail is returned only when position matches the last getPath call,
                    // since currentId belongs to that row; any other position gets null.
                    if(currentPosition == position) {
                        return MediaStore.Images.Thumbnails.getThumbnail(
                                getContentResolver(), currentId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                    } else {
                        return null;
                    }
                }

                @Override
                public Bitmap loadFullImage(int position, String path) {
                    Point point = new Point();
                    ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getSize(point);
                    // The first bound given to the decoder is the screen's longer side, 1920 on a
                    // 1080 by 1920 display; a reported size of 0 becomes Integer.MAX_VALUE
                    // instead.
                    int size = Math.max(point.x, point.y);
                    return BitmapUtils.decodeFileScaled(path, size == 0 ? Integer.MAX_VALUE : size, Integer.MAX_VALUE);
                }

            }

            class ImagePageListener implements ViewPager.OnPageChangeListener {

                public Cursor cursor;

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Tracks the shown page in selectedPaths, which both confirmSelection and the
                    // dock's handler read.
                    cursor.moveToPosition(position);
                    selectedPaths = new String[]{cursor.getString(cursor.getColumnIndex(
                            MediaStore.Images.Media.DATA))};

                    // Syncs the dock with the adapter's selection for the new page. setChecked
                    // fires onDockCheckedChanged, which, for a page already selected, finds the
                    // path present and adds nothing.
                    if(multiChoice)
                        dockCheckBox.setChecked(adapter.getSelectedList().contains(selectedPaths[0]));
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

            }
        });
    }

    @CheckedChange(R.id.cbDock)
    protected void onDockCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            // Adds the shown page unless it is already selected. When addSelected refuses it, the
            // overflow hint with maxSelect is shown and the box is unticked, which re-enters this
            // method with false and removes the path.
            if(!adapter.getSelectedList().contains(selectedPaths[0])
                    && !adapter.addSelected(selectedPaths[0])) {
                Snackbar.make(rootLayout,
                        getString(R.string.album_max_selected_image_quantity_overflow_hint, maxSelect),
                        Snackbar.LENGTH_SHORT).show();
                buttonView.setChecked(false);
            }
        } else {
            // Unticking removes the shown page from the adapter's selection.
            adapter.removeSelected(selectedPaths[0]);
        }
    }

    @OnActivityResult(1)
    protected void onCaptureResult(int resultCode) {
        // Only a successful capture with a recorded file path is handled; a cancelled camera
        // leaves the picker open.
        if(resultCode == RESULT_OK && selectedPaths != null && selectedPaths.length > 0
                && !TextUtils.isEmpty(selectedPaths[0])) {
            // The scan broadcast makes the new file known to MediaStore.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(selectedPaths[0]));
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
            // Turning multi-choice off makes confirmSelection return the camera file alone instead
            // of the adapter's selection.
            multiChoice = false;

            confirmSelection();
        }
    }

    private void confirmSelection() {
        // The launching intent is reused as the result, so its extras go back to the caller along
        // with "path".
        Intent intent = getIntent();
        if(multiChoice) {
            selectedPaths = adapter.getSelectedPaths();
        }
        intent.putExtra("path", selectedPaths);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Clears fullscreen before showing the action bar and sliding the toolbar back down, undoing
     * what toolbarSlideUp's end action set.
     */
    private void showBars() {
        if(Build.VERSION.SDK_INT < 16) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    & ~View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        if(actionBar != null)
            actionBar.show();
        toolbar.startAnimation(toolbarSlideDown);
    }

}

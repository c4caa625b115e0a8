/*
 * Crops the image whose path is in the "image" extra. The file is decoded on a background thread,
 * then placed in a fixed-ratio CropImageView that is added on the UI thread. On confirm, the
 * cropped bitmap is written as JPEG to the "cropped_image" path in the background, and the
 * activity then finishes with RESULT_OK. If no crop view was ever shown, confirm just finishes.
 */
package com.velnotix.neighborhood.ui.activity;

import android.graphics.Bitmap;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnotix.neighborhood.R;

import java.io.FileOutputStream;
import java.io.IOException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import unnamed.BitmapUtils;
import com.edmodo.cropper.CropImageView;
import com.velnotix.neighborhood.ui.view.LoadingDialog;

@EActivity(R.layout.activity_image_cropper)
public class ImageCropperBase extends BaseActivity2 {

    @ViewById(R.id.llRoot)
    protected LinearLayout rootLayout;
    @ViewById(R.id.toolbarImageCropper)
    protected Toolbar toolbar;

    private LoadingDialog loadingDialog;
    private CropImageView cropView;

    @AfterViews
    protected void setupViews() {
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadingDialog = new LoadingDialog(this);

        String imagePath = getIntent().getStringExtra("image");
        // The screen height goes to the decoder along with the path, so the bitmap is scaled
        // against the display height.
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        decodeImage(imagePath, screenHeight);
    }

    /**
     * Runs off the UI thread. An empty path leaves cropView null, and confirm then just finishes
     * without setting a result.
     */
    @Background
    protected void decodeImage(String path, int screenHeight) {
        if (!TextUtils.isEmpty(path)) {
            Bitmap bitmap = BitmapUtils.decodeFileScaled(path, screenHeight, Integer.MAX_VALUE);
            showCropView(bitmap, path);
        }
    }

    @UiThread
    protected void showCropView(Bitmap bitmap, String imagePath) {
        cropView = new CropImageView(this);
        cropView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // A fixed aspect ratio keeps the crop frame's proportions locked while the user resizes
        // it.
        cropView.setFixedAspectRatio(true);
        cropView.setImageBitmap(bitmap);
        rootLayout.addView(cropView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image_cropper, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.actionConfirm:
                if (cropView != null) {
                    loadingDialog.show();
                    // The cropped bitmap is taken on the UI thread, and only the file write runs
                    // in the background while the loading dialog shows.
                    saveCroppedImage(cropView.getCroppedImage());
                } else {
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Background
    protected void saveCroppedImage(Bitmap bitmap) {
        // finishWithResult runs even when the path is empty or the write throws, so the result is
        // RESULT_OK in those cases too.
        String savePath = getIntent().getStringExtra("cropped_image");
        if (!TextUtils.isEmpty(savePath)) {
            try {
                FileOutputStream fos = new FileOutputStream(savePath);
                // JPEG at quality 100 keeps compression loss as low as the format allows.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finishWithResult();
    }

    @UiThread
    protected void finishWithResult() {
        // Runs on the UI thread, because the dialog and finish must not be touched from the
        // background write.
        loadingDialog.dismiss();
        setResult(RESULT_OK);
        finish();
    }
}

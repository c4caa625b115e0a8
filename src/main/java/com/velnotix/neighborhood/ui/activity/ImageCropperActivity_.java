/*
 * Binds the image cropper screen and moves its work onto the right threads. Binding follows the
 * same order: registration before super.onCreate, then setContentView fires onViewChanged, which
 * assigns the root layout and toolbar and calls setupViews. decodeImage and saveCroppedImage run
 * the parent's code on a background executor, while showCropView and finishWithResult are posted
 * to the main thread. Callers on any thread therefore reach each parent method on the thread it is
 * sent to here.
 */
package com.velnotix.neighborhood.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnotix.neighborhood.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ImageCropperActivity_ extends ImageCropperBase implements HasViews, OnViewChangedListener {
  private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
    registerListener(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    setContentView(R.layout.activity_image_cropper);
  }

  private void registerListener(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    notifier.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    notifier.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    notifier.notifyViewChanged(this);
  }

  @Override

  public<T extends View> T internalFindViewById(int id) {

  
  // Returns null for an id absent from the layout; a mismatched type fails at the cast in
  // onViewChanged.
  return ((T) this.findViewById(id));

  }


  @Override
  public void onViewChanged(HasViews hasViews) {
    rootLayout = (LinearLayout) hasViews.internalFindViewById(R.id.llRoot);
    toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbarImageCropper);
    // Both fields are assigned before setupViews runs.
    setupViews();
  }

  @Override
  protected void showCropView(final Bitmap bitmap, final String path) {
    // Queued on the main thread with zero delay, so the parent's view work runs there even when
    // this is called from a background task.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ImageCropperActivity_.super.showCropView(bitmap, path);
      }
    }, 0L);
  }

  @Override
  protected void finishWithResult() {
    // Like showCropView, finishing is handed to the UI thread before reaching the parent.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        ImageCropperActivity_.super.finishWithResult();
      }
    }, 0L);
  }

  @Override
  protected void decodeImage(final String path, final int orientation) {
    // The override returns at once; the parent's decodeImage runs later on an executor thread, so
    // callers cannot rely on it having finished.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          ImageCropperActivity_.super.decodeImage(path, orientation);
        } catch (Throwable e) {
          // Anything thrown, errors included, is handed to the process's default
          // uncaught-exception handler instead of ending silently inside the executor.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void saveCroppedImage(final Bitmap croppedImage) {
    // As with decoding, the call returns before the image is saved; the bitmap is captured by the
    // task and used on the worker thread.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          ImageCropperActivity_.super.saveCroppedImage(croppedImage);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }
}

/*
 * Shows pictures from a PictureProvider one per page, with pinch zoom, panning, double-tap zoom
 * and animated showing and hiding. For each page the adapter reuses an ImageView and queues two
 * loads on a three-thread pool, loadThumbnail and then loadFullImage, whose results are posted
 * back and applied only while the view still carries the same PictureTag; once the loadFullImage
 * result is shown, the tag becomes the page position so findViewWithTag can find the page. Each
 * page's touch listener edits the image matrix and, when a drag reaches the picture's fitted edge,
 * sets isDragging and isPinching so the pager's dispatch and intercept overrides take the gesture
 * over. visibleTag and initialMatrix hold the fitted state of the page last touched.
 */
package com.velnotix.neighborhood.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnotix.neighborhood.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PictureViewer extends ViewPager {
    private PictureProvider provider;
    /**
     * True while the pager owns the gesture: page listeners ignore touches and the pager may
     * intercept; cleared on up or cancel in onTouchEvent.
     */
    private boolean isDragging;
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Set together with isDragging at the hand-over; dispatchTouchEvent clears it after turning
     * the next move into a down.
     */
    private boolean isPinching;

    /**
     * Position whose fitted matrix is in initialMatrix, or -1 when none; animateOut resets it so
     * the next touch captures it again.
     */
    private int visibleTag = -1;
    /**
     * The fitted matrix of that page, used as the drag bounds, the zoom floor and the double-tap
     * reset.
     */
    private Matrix initialMatrix;
    /**
     * The nine values of initialMatrix, read by the bounds and scale checks.
     */
    private float initialValues[] = new float[9];
    /**
     * Page objects getItemPosition has already reported since the last reset.
     */
    private HashSet<Object> knownItems;

    private PagerAdapter adapter = new PagerAdapter() {
        // Views handed back by destroyItem, reused by instantiateItem.
        private LinkedList<ImageView> recycledViews = new LinkedList<ImageView>();

        @Override
        public int getCount() {
            return provider == null ? 0 : provider.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // pollFirst gives null on an empty list, so a new view is built only when none is
            // free; reused views keep their touch listener.
            ImageView imageView = recycledViews.pollFirst();
            if (imageView == null) {
                imageView = new ImageView(container.getContext());
                // MATRIX scale type lets setImageMatrix control zoom and position.
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                imageView.setLayoutParams(new ViewPager.LayoutParams());
                imageView.setBackgroundColor(Color.BLACK);
                imageView.setOnTouchListener(new OnTouchListener() {
                    private Bitmap currentBitmap;
                    private PointF startPoint;
                    private int pointerId;

                    private float pinchStartDistance;
                    private boolean pinching;
                    private PointF midpoint = new PointF();
                    // Distance in pixels a finger must move before the touch counts as a drag
                    // rather than a tap.
                    private float touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

                    // True from a down until the finger moves past touchSlop; until then moves
                    // leave the matrix alone.
                    private boolean tapPending;
                    private boolean doubleTapped;
                    // Matrix at the start of the current drag or pinch; each move starts from it,
                    // so offsets do not add up from move to move.
                    private Matrix downMatrix = new Matrix();
                    private Matrix moveMatrix = new Matrix();
                    private float values[] = new float[9];


                    // A double tap only sets a flag, acted on at the next up; confirmed single
                    // taps and long presses are reported as clicks on the viewer itself.
                    private GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            doubleTapped = true;
                            return false;
                        }

                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent e) {
                            performClick();
                            return true;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                            performLongClick();
                        }
                    });

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // While the pager owns the gesture, the page does not react.
                        if (isDragging) {
                            return false;
                        }
                        // The detector gets every event, including those the switch below also
                        // handles.
                        gestureDetector.onTouchEvent(event);

                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_POINTER_UP:
                                // The drag anchor moves to the first pointer still down so the
                                // picture does not jump when a finger lifts.
                                int upIndex = event.getActionIndex();
                                for (int i = 0; i < event.getPointerCount(); i++) {
                                    if (i != upIndex) {
                                        startPoint.set(event.getX(i), event.getY(i));
                                        pointerId = event.getPointerId(i);
                                        break;
                                    }
                                }

                                // Two pointers at this up means one remains, which ends the pinch;
                                // with three or more, the pinch reference is rebuilt from two of
                                // the remaining pointers.
                                if (event.getPointerCount() == 2) {
                                    pinching = false;
                                } else if (event.getPointerCount() > 2) {
                                    if (upIndex == 0) {
                                        setMidpoint(midpoint, event, 1, 2);
                                        pinchStartDistance = pointerDistance(event, 1, 2);
                                    } else if (upIndex == 1) {
                                        setMidpoint(midpoint, event, 0, 2);
                                        pinchStartDistance = pointerDistance(event, 0, 2);
                                    }
                                }
                                // The current matrix becomes the base for the next moves.
                                downMatrix.set(((ImageView) view).getImageMatrix());
                                break;
                            case MotionEvent.ACTION_DOWN:
                                tapPending = true;
                                startPoint = new PointF(event.getX(), event.getY());
                                pointerId = event.getPointerId(event.getActionIndex());
                                downMatrix.set(((ImageView) view).getImageMatrix());
                                // The first down on a page since the last page change or reopening
                                // records its fitted matrix; if no bitmap is shown yet, returning
                                // false leaves the rest of this gesture unhandled.
                                if (visibleTag != getCurrentItem()) {
                                    Drawable drawable = ((ImageView) view).getDrawable();
                                    if (drawable != null && drawable instanceof BitmapDrawable) {
                                        currentBitmap = ((BitmapDrawable) drawable).getBitmap();
                                        initialMatrix = new Matrix(((ImageView) view).getImageMatrix());
                                        initialMatrix.getValues(initialValues);
                                        visibleTag = getCurrentItem();
                                    } else {
                                        currentBitmap = null;
                                        initialMatrix = null;
                                        return false;
                                    }
                                }
                                break;
                            case MotionEvent.ACTION_POINTER_DOWN:
                                // A second finger starts a pinch, with the current distance and
                                // midpoint as reference.
                                if (event.getPointerCount() == 2) {
                                    setMidpoint(midpoint, event, 0, 1);
                                    pinchStartDistance = pointerDistance(event, 0, 1);
                                    pinching = true;
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Measured from the anchor to pointer index 0, only to end the
                                // tap.
                                float dragDistance = distance(startPoint.x, startPoint.y, event.getX(), event.getY());
                                if (tapPending) {
                                    if (dragDistance > touchSlop) {
                                        tapPending = false;
                                    }
                                } else {
                                    moveMatrix.set(downMatrix);
                                    if (pinching) {
                                        // Scale change is damped to 70%: fingers going from 100 to
                                        // 200 px apart give (2 - 1) * 0.7 + 1 = 1.7.
                                        float percentage = (pointerDistance(event, 0, 1) / pinchStartDistance - 1) * 0.7f + 1;
                                        moveMatrix.postScale(percentage, percentage, midpoint.x, midpoint.y);
                                    } else {
                                        // findPointerIndex maps the tracked pointer id to its
                                        // index in this event, so the drag follows the same finger
                                        // after others lift.
                                        moveMatrix.postTranslate(event.getX(event.findPointerIndex(pointerId)) - startPoint.x, event.getY(event.findPointerIndex(pointerId)) - startPoint.y);
                                        moveMatrix.getValues(values);
                                        float top = 0;
                                        float left = 0;
                                        if (currentBitmap != null) {
                                            // keep the picture from leaving its initial bounds
                                            float currentHeight = values[Matrix.MSCALE_Y] * currentBitmap.getHeight();
                                            float initialHeight = initialValues[Matrix.MSCALE_Y] * currentBitmap.getHeight();
                                            float topBorder = values[Matrix.MTRANS_Y];
                                            float bottomBorder = topBorder + currentHeight;

                                            // If the top edge is below the fitted top, or the
                                            // bottom edge above the fitted bottom, top becomes the
                                            // offset that closes the gap: fitted top 100 and
                                            // dragged top 150 give top = -50.
                                            if (topBorder > initialValues[Matrix.MTRANS_Y] || bottomBorder < initialValues[Matrix.MTRANS_Y] + initialHeight) {
                                                if (topBorder > initialValues[Matrix.MTRANS_Y]) {
                                                    top = topBorder - initialValues[Matrix.MTRANS_Y];
                                                } else if (bottomBorder < initialValues[Matrix.MTRANS_Y] + initialHeight) {
                                                    top = bottomBorder - initialHeight - initialValues[Matrix.MTRANS_Y];
                                                }
                                                top = -top;
                                            }

                                            float currentWidth = values[Matrix.MSCALE_X] * currentBitmap.getWidth();
                                            float initialWidth = initialValues[Matrix.MSCALE_X] * currentBitmap.getWidth();
                                            float leftBorder = values[Matrix.MTRANS_X];
                                            float rightBorder = leftBorder + currentWidth;
                                            // Same correction horizontally; only here, on a
                                            // horizontal overshoot past touchSlop, is the drag
                                            // handed to the pager.
                                            if (leftBorder > initialValues[Matrix.MTRANS_X] || rightBorder < initialValues[Matrix.MTRANS_X] + initialWidth) {
                                                if (leftBorder > initialValues[Matrix.MTRANS_X]) {
                                                    left = leftBorder - initialValues[Matrix.MTRANS_X];
                                                } else if (rightBorder < initialValues[Matrix.MTRANS_X] + initialWidth) {
                                                    left = rightBorder - initialWidth - initialValues[Matrix.MTRANS_X];
                                                }
                                                left = -left;
                                                // hand the horizontal drag over to the pager
                                                if (Math.abs(event.getX() - startPoint.x) >= touchSlop) {
                                                    isDragging = true;
                                                    isPinching = true;
                                                }
                                            }

                                            // The correction is applied after the drag offset, so
                                            // the edge stops at its fitted place.
                                            moveMatrix.postTranslate(left, top);
                                        }
                                    }
                                    ((ImageView) view).setImageMatrix(moveMatrix);
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                // A touch that never moved: a double tap zooms to twice the fitted
                                // X scale around the tap point, e.g. fitted 0.5 and current 0.5
                                // give a factor of 1.0 / 0.5 = 2; at or above that, it returns to
                                // the fitted matrix.
                                if (tapPending) {
                                    if (doubleTapped) {
                                        doubleTapped = false;
                                        downMatrix.getValues(values);
                                        float target = initialValues[Matrix.MSCALE_X] * 2;
                                        if (values[Matrix.MSCALE_X] < target) {
                                            downMatrix.postScale(target / values[Matrix.MSCALE_X], target / values[Matrix.MSCALE_Y], event.getX(), event.getY());
                                            ((ImageView) view).setImageMatrix(downMatrix);
                                        } else {
                                            ((ImageView) view).setImageMatrix(initialMatrix);
                                        }
                                    }
                                    break;
                                }
                                // After a drag or pinch, a picture smaller than its fitted scale
                                // snaps back to the fitted matrix.
                                moveMatrix.getValues(values);
                                if (values[Matrix.MSCALE_X] < initialValues[Matrix.MSCALE_X]) {
                                    ((ImageView) view).setImageMatrix(initialMatrix);
                                }
                                break;
                        }
                        return true;
                    }

                    private void setMidpoint(PointF midpoint, MotionEvent event, int pointerIndexA, int pointerIndexB) {
                        midpoint.set((event.getX(pointerIndexA) + event.getX(pointerIndexB)) / 2, (event.getY(pointerIndexA) + event.getY(pointerIndexB)) / 2);
                    }

                    private float pointerDistance(MotionEvent event, int pointerIndexA, int pointerIndexB) {
                        return distance(event.getX(pointerIndexA), event.getY(pointerIndexA), event.getX(pointerIndexB), event.getY(pointerIndexB));
                    }

                    private float distance(float x1, float y1, float x2, float y2) {
                        return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
                    }
                });
            }

            // A reused view loses its old tag and bitmap, so it shows nothing stale and late
            // results for its old page fail the tag check.
            imageView.setTag(null);
            imageView.setImageBitmap(null);

            if (provider != null) {
                final PictureTag tag = new PictureTag();
                tag.path = provider.getPath(position);

                imageView.setTag(tag);
                final ImageView target = imageView;

                // The tasks keep the provider present at queuing time even if setPictureProvider
                // replaces the field.
                final PictureProvider provider = PictureViewer.this.provider;
                // onDetachedFromWindow shuts the pool down, so a new one is made here when needed.
                if (executor.isShutdown()) executor = Executors.newFixedThreadPool(3);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        tag.image = provider.loadThumbnail(position, tag.path);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // The view may have been recycled for another path or removed from
                                // the pager; the loadThumbnail result is also skipped once the
                                // loadFullImage result is in.
                                if (tag.equals(target.getTag()) && target.getParent() != null) {
                                    if (tag.thumbnail == null) {
                                        fitBitmap(target, tag.image);
                                    }
                                }
                            }
                        });
                    }
                });

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The field is volatile because it is written on a pool thread and read by
                        // the other task's UI callback.
                        tag.thumbnail = provider.loadFullImage(position, tag.path);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (tag.equals(target.getTag()) && target.getParent() != null) {
                                    fitBitmap(target, tag.thumbnail);
                                    // The position tag lets findViewWithTag find this page, and
                                    // any later callback for the old PictureTag now fails the
                                    // equality check.
                                    target.setTag(position);
                                }
                            }
                        });
                    }
                });
            }
            container.addView(imageView);

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
            // The view is kept for reuse by instantiateItem.
            recycledViews.add((ImageView) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // The first time a page object is seen after a reset it reports POSITION_NONE, so
            // notifyDataSetChanged recreates that page; after that it reports unchanged.
            if (knownItems.contains(object)) {
                return POSITION_UNCHANGED;
            }
            knownItems.add(object);
            return POSITION_NONE;
        }

        private void fitBitmap(ImageView imageView, Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);
            if (bitmap != null) {
                float containerWidth = imageView.getMeasuredWidth();
                float containerHeight = imageView.getMeasuredHeight();
                Matrix matrix = new Matrix(imageView.getImageMatrix());
                // CENTER fit: a 2000x1000 bitmap in a 1000x1000 view scales by 0.5 to 1000x500 and
                // is offset 250 px down.
                matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, containerWidth, containerHeight), Matrix.ScaleToFit.CENTER);
                imageView.setImageMatrix(matrix);
            }
        }
    };
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        private int currentPage;

        @Override
        public void onPageSelected(int i) {
            if (i != currentPage) {
                // Returns the page touched last, found by its position tag, to its fitted matrix
                // when another page is selected.
                ImageView visibleImageView = (ImageView) findViewWithTag(visibleTag);
                if (visibleImageView != null && initialMatrix != null) {
                    visibleImageView.setImageMatrix(new Matrix(initialMatrix));
                }
                currentPage = i;
            }
        }
    };
    private OnVisibilityChangedListener visibilityListener;

    public PictureViewer(Context context) {
        super(context);
        init(context, null);
    }

    public PictureViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Built before setAdapter, which can call getItemPosition through the adapter.
        knownItems = new HashSet<Object>();

        setAdapter(adapter);
        setBackgroundColor(Color.BLACK);
        addOnPageChangeListener(pageListener);
        // super.setVisibility skips the animating override; the viewer starts hidden at scale 0.
        super.setVisibility(GONE);
        setScaleX(0);
        setScaleY(0);
    }

    public void setPictureProvider(PictureProvider provider) {
        if (this.provider != provider) {
            this.provider = provider;
            resetAdapter();
        }
    }

    public void resetAdapter() {
        // Emptying the set makes every page report POSITION_NONE once, so all pages reload.
        knownItems.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // restart the pager's gesture when a drag is handed over from the image
        if (isPinching && event.getAction() == MotionEvent.ACTION_MOVE) {
            isPinching = false;
            // The event is changed in place so the pager starts its own drag tracking from this
            // move.
            event.setAction(MotionEvent.ACTION_DOWN);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The pager intercepts only after the page hands over, so touches normally reach the page
        // listener.
        return isDragging && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Ends the hand-over; the next gesture starts at the page again.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            isDragging = false;
            isPinching = false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void setVisibility(int visibility) {
        // Any value other than VISIBLE, INVISIBLE included, animates out and ends as GONE.
        if (visibility == VISIBLE) {
            animateIn();
        } else {
            animateOut();
        }
    }

    public void animateIn() {
        setScaleX(0.8f);
        setScaleY(0.8f);
        setAlpha(0f);
        finishShowAnimation();
    }

    public void animateFromView(View view) {
        int clickedWidth = view.getWidth();
        int clickedHeight = view.getHeight();
        int[] clickedLocation = new int[2];
        view.getLocationOnScreen(clickedLocation);
        // Pivot at the clicked view's centre in screen coordinates, e.g. a 200x200 view at (100,
        // 400) gives (200, 500).
        setPivotX(clickedLocation[0] + clickedWidth / 2);
        setPivotY(clickedLocation[1] + clickedHeight / 2);
        // A viewer still GONE has no size of its own yet: it takes its parent's, which it fills.
        View frame = getWidth() > 0 ? this : (View) getParent();
        // Starting scale is the clicked size over the frame size, e.g. 200 / 1000 = 0.2, so the
        // viewer grows out of the clicked view.
        setScaleX(clickedWidth / (float) frame.getWidth());
        setScaleY(clickedHeight / (float) frame.getHeight());
        setAlpha(0.5f);
        finishShowAnimation();
    }

    private void finishShowAnimation() {
        // Made visible before animating, through super so the override is not entered again.
        super.setVisibility(VISIBLE);
        animate().scaleX(1).scaleY(1).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (visibilityListener != null) {
                    visibilityListener.onVisibilityChanged(true);
                }
            }
        });
    }

    public void animateOut() {
        // Forgets the fitted matrix owner so the next touch after reopening records it again.
        visibleTag = -1;
        animate().scaleX(0.8f).scaleY(0.8f).alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE is set only when the fade ends, through super to avoid animating again.
                PictureViewer.super.setVisibility(GONE);
                if (visibilityListener != null) {
                    visibilityListener.onVisibilityChanged(false);
                }
            }
        });
    }

    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        visibilityListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // shutdown lets queued loads finish; later loads create a new pool.
        executor.shutdown();
    }

    public void savePicture() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // mkdirs is false when the directory already exists, so isDirectory covers that case.
            final File directory = new File(Environment.getExternalStorageDirectory(), "Hallo Life");
            if (directory.mkdirs() || directory.isDirectory()) {
                // Only a page whose loadFullImage result was applied carries its position as tag,
                // so only such a page can be saved.
                final ImageView currentView = (ImageView) findViewWithTag(getCurrentItem());
                if (currentView != null) {
                    if (executor.isShutdown()) executor = Executors.newFixedThreadPool(3);
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                File savePath = new File(directory, System.currentTimeMillis() + ".jpg");
                                FileOutputStream fileOutputStream = new FileOutputStream(savePath);
                                ((BitmapDrawable) currentView.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                fileOutputStream.close();
                                // Registers the new file with the media scanner so other apps can
                                // find it.
                                MediaScannerConnection.scanFile(getContext(), new String[]{savePath.getAbsolutePath()}, null, null);
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Snackbar.make(PictureViewer.this, R.string.picture_viewer_save_picture_success, Snackbar.LENGTH_SHORT).show();
                                    }
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Snackbar.make(PictureViewer.this, R.string.picture_viewer_save_picture_failed, Snackbar.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                    // Returning skips the failure message; the outcome is reported later from the
                    // pool task.
                    return;
                }
            }
        }
        // Reached when storage is not mounted, the directory cannot be made or the current page is
        // not found.
        Snackbar.make(this, R.string.picture_viewer_save_picture_failed, Snackbar.LENGTH_SHORT).show();
    }

    // the viewer's own page listener must survive a clear
    @Override
    public void clearOnPageChangeListeners() {
        super.clearOnPageChangeListeners();
        // The viewer's own listener is added back after the clear.
        addOnPageChangeListener(pageListener);
    }

    /**
     * loadThumbnail and loadFullImage are called on pool threads; getCount and getPath are called
     * from the adapter.
     */
    public interface PictureProvider {
        public int getCount();

        public Bitmap loadThumbnail(int position, String path);

        public String getPath(int position);

        public Bitmap loadFullImage(int position, String path);
    }

    public interface OnVisibilityChangedListener {
        public void onVisibilityChanged(boolean visible);
    }

    /**
     * Equality and hash use only the path, so a result is applied to any view whose tag has the
     * same path.
     */
    private class PictureTag {
        public String path = "";
        public Bitmap image;
        public volatile Bitmap thumbnail;

        @Override
        public boolean equals(Object o) {
            return path != null && o instanceof PictureTag && path.equals(((PictureTag) o).path);
        }

        @Override
        public int hashCode() {
            return path == null ? 0 : path.hashCode();
        }
    }
}

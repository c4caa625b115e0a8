/*
 * Lays out up to maxCandidate picture cells in a grid of TableRows that is columnCount cells wide,
 * with an add button in the first free cell. Construction reads the two styleable integers, then
 * buildRows creates empty rows and puts the add button at cell 0. addPicture fills the next cell
 * and moves the button one cell on; removePicture deletes a cell and shifts every later cell back
 * by one, so picture n always sits at row n / columnCount, column n % columnCount. Local files are
 * decoded on a three-thread pool and handed to their view on the UI thread, while network pictures
 * load through Volley's image loader.
 */
package com.velnotix.neighborhood.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.android.volley.toolbox.NetworkImageView;
import com.velnotix.neighborhood.R;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BitmapUtils;
import unnamed.ImageItem;
import unnamed.VolleyManager;

public class PictureCandidateLayout extends TableLayout {
    /**
     * Defaults used when no attributes are given: 9 candidates in 3 columns make 3 rows.
     */
    private int maxCandidate = 9;
    private int columnCount = 3;
    /**
     * Ceiling of maxCandidate / columnCount, recomputed by each buildRows call.
     */
    private int rowCount;
    /**
     * Pictures in cell order, so a picture's list index is also its cell number.
     */
    private LinkedList<ImageItem> pictures = new LinkedList<ImageItem>();
    private OnPictureClickListener pictureClickListener;
    /**
     * A single view that placeAddButton moves from cell to cell; a view can have only one parent,
     * so it is always removed before being added again.
     */
    private ImageView addButton;
    /**
     * Decodes local pictures off the UI thread; onDetachedFromWindow shuts it down and addPicture
     * makes a new pool when it finds it shut.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    private OnAddingPictureListener addingPictureListener;

    public interface OnPictureClickListener {
        void onPictureClick(int num, ImageItem item);
    }

    public interface OnAddingPictureListener {
        void onAddingPicture(int freeBlock);
    }

    public PictureCandidateLayout(Context context) {
        super(context);

        init(context, null);
    }

    public PictureCandidateLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        init(context, attributeSet);
    }

    private void init(Context context, AttributeSet attributeSet) {
        setDividerDrawable(ContextCompat.getDrawable(context, R.drawable.divider_picture_preview_area));
        setShowDividers(SHOW_DIVIDER_MIDDLE);

        // square cell: height follows the measured width
        addButton = new ImageView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int width = getMeasuredWidth();
                setMeasuredDimension(width, width);
            }
        };
        addButton.setImageResource(R.drawable.img_add_picture);
        addButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (addingPictureListener != null) {
                    // Passes the number of free cells, e.g. a maximum of 9 with 4 pictures gives
                    // 5.
                    addingPictureListener.onAddingPicture(maxCandidate - pictures.size());
                }
            }
        });
        // Width 0 with weight 1, in a row whose weight sum is columnCount, gives each cell
        // 1/columnCount of the row; the onMeasure override then makes the cell square.
        addButton.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        if (attributeSet != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.PictureCandidateLayout);
            // Index 0 and 1 follow the order of the PictureCandidateLayout styleable, and the
            // defaults match the field initialisers.
            maxCandidate = typedArray.getInteger(0, 9);
            columnCount = typedArray.getInteger(1, 3);
            typedArray.recycle();
        }

        // Runs after the attributes are read so the row count uses them.
        buildRows(context, attributeSet);
    }

    private void buildRows(Context context, AttributeSet attributeSet) {
        // Drops the old rows together with any picture views and the add button in them.
        removeAllViews();

        // Ceiling division: 9 candidates in 3 columns give 3 + 0 = 3 rows, 10 give 3 + 1 = 4.
        rowCount = maxCandidate / columnCount + (maxCandidate % columnCount == 0 ? 0 : 1);
        for (int i = 0; i < rowCount; i++) {
            TableRow row = new TableRow(context, attributeSet);
            row.setDividerDrawable(ContextCompat.getDrawable(context, R.drawable.divider_picture_preview_area));
            row.setShowDividers(SHOW_DIVIDER_MIDDLE);
            // The weight sum stays at columnCount so a partly filled row keeps each cell one
            // column wide instead of stretching it.
            row.setWeightSum(columnCount);
            addView(row);
        }

        // With a maximum of 0 there are no rows and no add button.
        if (rowCount > 0) {
            placeAddButton(0);
        }
    }

    public void addPicture(final ImageItem item) {
        // Once the grid is full, further pictures are ignored.
        if (pictures.size() < maxCandidate) {
            pictures.add(item);
            int num = pictures.indexOf(item);

            CellPosition cellPosition = new CellPosition();
            locateCell(cellPosition, num);

            TableRow row = (TableRow) getChildAt(cellPosition.row);
            // The add button occupies the cell the picture is about to take, so it leaves first
            // and the picture view goes in at the same column.
            row.removeView(addButton);
            final View.OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pictureClickListener != null) {
                        // The index is looked up at click time, not taken from num, so it stays
                        // correct after earlier pictures are removed and the cells shift back.
                        pictureClickListener.onPictureClick(pictures.indexOf(item), item);
                    }
                }
            };
            TableRow.LayoutParams params = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            if (item.getSource() == ImageItem.ImageSource.NETWORK_IMAGE) {
                NetworkImageView imageView = new NetworkImageView(getContext()) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        int width = getMeasuredWidth();
                        setMeasuredDimension(width, width);
                    }
                };
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setOnClickListener(clickListener);
                imageView.setImageUrl(item.getPath(), VolleyManager.getInstance(getContext()).getImageLoader());
                row.addView(imageView, cellPosition.column, params);
            } else {
                final ImageView imageView = new ImageView(getContext()) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        int width = getMeasuredWidth();
                        setMeasuredDimension(width, width);
                    }
                };
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setOnClickListener(clickListener);
                row.addView(imageView, cellPosition.column, params);
                if (item.getSource() == ImageItem.ImageSource.LOCAL_IMAGE) {
                    final String path = item.getPath();
                    // Estimates the cell width from the layout's measured width, e.g. 900 px over
                    // 3 columns gives 300; before the first measure this is 0 and the decode uses
                    // 300.
                    final int size = getMeasuredWidth() / columnCount;
                    if (executor.isShutdown()) {
                        executor = Executors.newFixedThreadPool(3);
                    }
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Decodes on a pool thread; the bitmap reaches the view through post
                            // because views may only be changed on the UI thread.
                            final Bitmap bitmap = BitmapUtils.decodeFileScaled(path, size > 0 ? size : 300, Integer.MAX_VALUE);
                            imageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageBitmap(bitmap);
                                }
                            });
                        }
                    });
                }
            }

            // Moves the button to the next cell unless the grid is now full: the ninth picture of
            // 9 has num 8, and 8 + 1 < 9 fails, so no button is shown.
            if (num + 1 < maxCandidate) {
                placeAddButton(num + 1);
            }
        }
    }

    public void removePicture(int position) {
        if (position >= 0) {
            CellPosition cellPosition = new CellPosition();
            locateCell(cellPosition, position);
            ((TableRow) getChildAt(cellPosition.row)).removeViewAt(cellPosition.column);
            // shift the first view of each following row to the end of the row above
            int currentRow = cellPosition.row + 1;
            int rows = getChildCount();
            // Example with 3 columns, removing position 1: row 0 loses its cell 1, the first view
            // of row 1 moves to the end of row 0, then the first view of row 2 moves to row 1,
            // stopping at the first empty row.
            while (currentRow < rows) {
                TableRow row = (TableRow) getChildAt(currentRow);
                View view = row.getChildAt(0);
                if (view == null) {
                    break;
                } else {
                    row.removeView(view);
                    ((TableRow) getChildAt(currentRow - 1)).addView(view);
                }
                currentRow++;
            }
            // A full grid had no add button; after the shift the last cell is free, so the button
            // goes there. The list is still unchanged here, so its size counts the removed
            // picture.
            if (pictures.size() == maxCandidate) {
                placeAddButton(maxCandidate - 1);
            }
            pictures.remove(position);
        }
    }

    public LinkedList<ImageItem> getPictures() {
        // Returns the live list; changing it does not change the cells.
        return pictures;
    }

    public void setMaxCandidate(int maxCandidate) {
        if (this.maxCandidate != maxCandidate) {
            this.maxCandidate = maxCandidate;
            // The list is emptied because buildRows removes every cell view as well.
            pictures.clear();
            buildRows(getContext(), null);
        }
    }

    public int getMaxCandidate() {
        return maxCandidate;
    }

    public void setColumnCount(int columnCount) {
        if (columnCount != this.columnCount) {
            this.columnCount = columnCount;
            pictures.clear();
            buildRows(getContext(), null);
        }
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setOnPictureClickListener(OnPictureClickListener listener) {
        this.pictureClickListener = listener;
    }

    public void setOnAddingPictureListener(OnAddingPictureListener listener) {
        this.addingPictureListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Queued decodes still finish; a new pool is created when another local picture is added.
        executor.shutdown();
    }

    /**
     * Fills the given holder in place, e.g. cell 7 with 3 columns is row 2, column 1.
     */
    private void locateCell(CellPosition position, int num) {
        position.row = num / columnCount;
        position.column = num % columnCount;
    }

    private void placeAddButton(int num) {
        ViewParent parent = addButton.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(addButton);
        }

        CellPosition cellPosition = new CellPosition();
        locateCell(cellPosition, num);
        ((TableRow) getChildAt(cellPosition.row)).addView(addButton, cellPosition.column);
    }

    private class CellPosition {
        public int row;
        public int column;
    }
}

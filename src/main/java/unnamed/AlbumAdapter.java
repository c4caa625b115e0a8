/*
 * Shows a grid whose first cell is a camera entry and whose other cells are images read from a
 * MediaStore cursor, with optional ordered multi-selection up to a limit. Binding first shows a
 * placeholder. It then uses the in-memory thumbnail cache, or queues a background MediaStore
 * thumbnail load whose result is posted back to the main thread, cached, and shown only if the
 * holder still displays that image. The selection is an ordered list of file paths that is changed
 * by the checkbox handler, addSelected and removeSelected, and changes are reported to the
 * selection listener. Loading can be paused, and shutdown stops the loader pool.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velnotix.neighborhood.R;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {
    private static int cacheSize;

    static {
        // Cache capacity in bytes is one eighth of the VM's maximum heap, but never below 8 MiB.
        // For a 256 MiB heap that is 32 MiB; for a 48 MiB heap one eighth is 6 MiB, so 8 MiB is
        // used instead.
        long maxCacheSize = Runtime.getRuntime().maxMemory() / 8L;
        cacheSize = maxCacheSize > 8 * 1024 * 1024 ? (int) maxCacheSize : 8 * 1024 * 1024;
    }

    /**
     * Image rows are read at index position - 1 because adapter position 0 is the camera cell.
     */
    private Cursor cursor;
    private ContentResolver resolver;

    private OnItemClickListener itemClickListener;
    private OnSelectionChangedListener selectionListener;
    /**
     * Selected file paths in the order they were picked; a path's index plus one is the number
     * shown on its checkbox.
     */
    private LinkedList<String> selectedPaths = new LinkedList<>();
    private int maxSelection;
    private boolean showCheckbox;

    /**
     * Unbounded pool that runs thumbnail loads, one task per uncached image id not already
     * loading.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Ids with a load already queued or running, so rebinding the same image does not queue a
     * second task. It is only touched on the main thread, which is why workers post their removal
     * through mainHandler.
     */
    private HashSet<Integer> loadingIds = new HashSet<>();
    private AlphaAnimation fadeIn = new AlphaAnimation(0, 1F);
    /**
     * Keyed by MediaStore image id; sizeOf reports bytes, so entries are evicted by total bitmap
     * memory rather than by count.
     */
    private LruCache<Integer, Bitmap> thumbnailCache = new LruCache<Integer, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(Integer key, Bitmap value) {
            return bitmapSize(key, value);
        }

        protected int bitmapSize(Integer imageId, Bitmap value) {
            int size;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                size = value.getAllocationByteCount();
            } else {
                // Before KitKat there is no allocation size, so bytes per row times rows is used:
                // an ARGB_8888 bitmap 100 pixels wide and 80 high gives 400 * 80 = 32000 bytes.
                size = value.getRowBytes() * value.getHeight();
            }
            return size;
        }
    };

    /**
     * Written from the caller's thread and polled by loader threads; volatile makes the change
     * visible to them.
     */
    private volatile boolean paused;

    public AlbumAdapter(ContentResolver resolver, int maxSelection, boolean showCheckbox) {
        this.resolver = resolver;
        this.maxSelection = maxSelection;
        this.showCheckbox = showCheckbox;
        fadeIn.setDuration(400);
    }

    /**
     * Only swaps the reference: no refresh is requested here and the previous cursor is not
     * closed.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_album, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AlbumViewHolder holder, int position) {
        // The first cell is the camera entry
        if (position == 0) {
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
            holder.thumbnail.setImageResource(R.drawable.ic_camera);
            holder.selectBox.setVisibility(View.GONE);
            // -1 matches no image id, so a load still pending for this recycled holder sees a
            // mismatch and does not draw over the camera icon.
            holder.item.id = -1;
        } else {
            // Each view is reset first because a recycled holder may still show another image, a
            // checked box or an order number.
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
            holder.thumbnail.setImageResource(R.drawable.ic_default_image);
            holder.selectBox.setVisibility(showCheckbox ? View.VISIBLE : View.GONE);
            holder.selectBox.setChecked(false);
            holder.selectBox.setText(null);
            if (!cursor.moveToPosition(position - 1)) {
                return;
            }
            holder.item.id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            holder.item.path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));

            if (showCheckbox && selectedPaths.contains(holder.item.path)) {
                holder.selectBox.setChecked(true);
                // The label is the 1-based pick order, e.g. the third selected path shows "3".
                holder.selectBox.setText(String.valueOf(selectedPaths.indexOf(holder.item.path) + 1));
            }

            Bitmap bitmap = thumbnailCache.get(holder.item.id);
            if (bitmap != null) {
                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.thumbnail.setImageBitmap(bitmap);
            } else {
                // On a miss with a load already in flight nothing is queued; only the holder that
                // queued that load is updated when it finishes.
                if (!loadingIds.contains(holder.item.id)) {
                    final int imageId = holder.item.id;
                    loadingIds.add(imageId);
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Wait while loading is paused
                            while (paused) {
                                // Polls every 10 ms; an interrupt is printed and the loop keeps
                                // waiting.
                                try {
                                    //noinspection BusyWait
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Checked after the wait, so cells that were rebound while paused skip
                            // the MediaStore query. The id is still released so a later bind can
                            // queue it again.
                            if (holder.item.id != imageId) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingIds.remove(imageId);
                                    }
                                });
                                return;
                            }

                            // Blocking MediaStore call for the mini thumbnail, run on the pool
                            // thread; it may return null.
                            final Bitmap thumbnail =
                                    MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The id is released before caching, so a null result, which
                                    // is not cached, is retried on the next bind.
                                    loadingIds.remove(imageId);
                                    if (thumbnail != null) {
                                        thumbnailCache.put(imageId, thumbnail);
                                    }
                                    // Rechecked on the main thread because the holder may have
                                    // been rebound while the thumbnail was loading.
                                    if (holder.item.id == imageId) {
                                        holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        holder.thumbnail.setImageBitmap(thumbnail);
                                        holder.thumbnail.startAnimation(fadeIn);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra cell for the camera entry
        return (cursor == null ? 0 : cursor.getCount()) + 1;
    }

    /**
     * Stops the pool from accepting new tasks, while queued loads still run; a later bind that
     * needs a load would have its task rejected by the executor.
     */
    public void shutdown() {
        executor.shutdown();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionListener = listener;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public String[] getSelectedPaths() {
        String[] paths = new String[selectedPaths.size()];
        return selectedPaths.toArray(paths);
    }

    /**
     * Returns the adapter's own list, so changes made through it alter the selection without
     * notifying the listener or the view.
     */
    public LinkedList<String> getSelectedList() {
        return selectedPaths;
    }

    /**
     * Returns false and changes nothing once maxSelection paths are held; with a limit of 9 and 9
     * picked, a tenth is refused. Duplicates are not checked. On success the whole grid is
     * refreshed so the numbers update.
     */
    public boolean addSelected(String path) {
        if (selectedPaths.size() >= maxSelection) {
            return false;
        }
        selectedPaths.add(path);
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedPaths);
        }

        notifyDataSetChanged();
        return true;
    }

    public void removeSelected(String path) {
        // Removes the first matching entry; the whole grid is refreshed because later picks move
        // down one place in the numbering.
        selectedPaths.remove(path);
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedPaths);
        }
        notifyDataSetChanged();
    }

    /**
     * What a cell currently shows; loaders compare id with the one they captured to detect
     * rebinding.
     */
    private class AlbumImage {
        public int id;
        public String path = "";
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder {
        public AlbumImage item = new AlbumImage();
        public ImageView thumbnail;
        public CheckedTextView selectBox;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            Context context = itemView.getContext();

            // Built in code and forced square by setting its height to its measured width; it is
            // inserted at index 0 of the item's FrameLayout, beneath the layout's checkbox.
            thumbnail = new ImageView(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    int width = getMeasuredWidth();
                    setMeasuredDimension(width, width);
                }
            };
            ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The position counts the camera cell, so image rows start at 1.
                        int position = getAdapterPosition();
                        itemClickListener.onItemClick(position, item.path);
                    }
                }
            });
            ((FrameLayout) itemView).addView(thumbnail, 0, layoutParams);

            selectBox = (CheckedTextView) itemView.findViewById(R.id.ctvPicture);
            selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box is toggled by hand first, so isChecked below reads the new state.
                    selectBox.setChecked(!selectBox.isChecked());

                    if (selectBox.isChecked()) {
                        // At the limit a Snackbar shows the maximum and the toggle is undone,
                        // without touching the list or the listener.
                        if (selectedPaths.size() >= maxSelection) {
                            Snackbar.make(v, v.getContext().getString(R.string.album_max_selected_image_quantity_overflow_hint, maxSelection), Snackbar.LENGTH_SHORT).show();
                            selectBox.setChecked(false);
                            return;
                        }
                        // Appended at the end, so its number equals the new list size and only
                        // this cell's label is set.
                        selectedPaths.add(item.path);
                        ((CheckedTextView) v).setText(String.valueOf(selectedPaths.size()));
                    } else {
                        // Removal shifts later picks down one, so the grid is refreshed to
                        // renumber them.
                        selectedPaths.remove(item.path);
                        notifyDataSetChanged();
                    }

                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged(selectedPaths);
                    }
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, String path);
    }

    /**
     * Receives the adapter's live selection list after each change.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(List<String> selectedPaths);
    }
}

/*
 * Loads bitmaps by uri with a file cache under the app's external files directories, and collapses
 * overlapping fetchImage or loadImage calls for one uri into a single load. pendingCallbacks maps
 * each uri to the listeners still waiting. The first caller creates the entry and starts the work,
 * later callers only join it, and notifyListeners removes the entry and calls each listener with
 * the bitmap or null. fetchImage decodes the disk file on the worker pool and falls back to a
 * Volley ImageRequest that also saves the bytes; loadImage decodes a local file and caches it.
 * notifyListeners runs on the main thread.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.velnotix.neighborhood.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NetworkImageManager {
    public interface ImageListener {
        void onImageLoaded(String uri, Bitmap bitmap);
    }
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile NetworkImageManager instance;
    private HashMap<String, LinkedList<ImageListener>> pendingCallbacks = new HashMap<>();
    /**
     * Three worker threads decode and write cache files off the main thread.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Used to run notifyListeners on the main thread after background work.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private NetworkImageManager() {
    }
    public static NetworkImageManager getInstance() {
        if (instance == null) {
            synchronized (NetworkImageManager.class) {
                if (instance == null) {
                    instance = new NetworkImageManager();
                }
            }
        }
        return instance;
    }

    public void loadImage(final Context context, final String uri, ImageListener listener) {
        LinkedList<ImageListener> listeners;
        // A uri that is already loading just gains another listener; no second decode starts.
        if ((listeners = pendingCallbacks.get(uri)) != null) {
            listeners.add(listener);
        } else {
            listeners = new LinkedList<>();
            listeners.add(listener);
            pendingCallbacks.put(uri, listeners);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Here uri is read as a local file path and decoded through
                    // BitmapUtils.decodeFileScaled, with the thumb dimension as one bound and no
                    // limit on the other; the result is cached under the same uri.
                    writeBitmapFile(uri, context, BitmapUtils.decodeFileScaled(uri,
                            context.getResources().getDimensionPixelSize(
                                    R.dimen.network_image_manager_thumb_respect_size), Integer.MAX_VALUE));
                }
            });
        }
    }

    public void saveBitmap(final Context context, final String uri, final Bitmap bitmap) {
        LinkedList<ImageListener> listeners = pendingCallbacks.get(uri);
        // Writes only when no load for uri is pending; otherwise the given bitmap is dropped.
        if (listeners == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    writeBitmapFile(uri, context, bitmap);
                }
            });
        }
    }

    private void writeBitmapFile(final String uri, Context context, final Bitmap bitmap) {
        File cacheFile = getCacheFile(context, uri);
        if (cacheFile != null && bitmap != null) {
            try {
                // PNG is lossless, so the quality value 100 is ignored and the whole bitmap is
                // written.
                FileOutputStream fos = new FileOutputStream(cacheFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Listeners are notified even when bitmap is null or the write failed, so waiters are not
        // left hanging.
        mainHandler.post(new Runnable() {
            @Override public void run() {
                notifyListeners(uri, bitmap);
            }
        });
    }

    public void renameCache(final Context context, final String uri, final String newUri) {
        LinkedList<ImageListener> listeners = pendingCallbacks.get(uri);

        // The listener ignores its arguments and moves uri's cache file to newUri's name. While a
        // load is pending it waits for that load's notification, which comes after the file has
        // been written; otherwise it runs at once.
        ImageListener listener = new ImageListener() {
            @Override public void onImageLoaded(String loadedUri, Bitmap bitmap) {
                File src = getCacheFile(context, uri);
                if (src != null && src.exists()) {
                    File des = getCacheFile(context, newUri);
                    if (des != null) {
                        src.renameTo(des);
                    }
                }
            }
        };
        if (listeners != null) {
            listeners.add(listener);
        } else {
            listener.onImageLoaded(null, null);
        }
    }

    public Bitmap getCachedBitmap(Context context, String uri) {
        File cacheFile = getCacheFile(context, uri);
        // Returns null when storage is unavailable or nothing was cached for uri; otherwise it
        // decodes with no size bound.
        if (cacheFile == null || !cacheFile.exists()) {
            return null;
        }
        return BitmapUtils.decodeFileScaled(cacheFile.getAbsolutePath(), Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Blocks while it tries the disk cache, then a network request, waiting up to 3 minutes.
     * Volley delivers results on the main thread, so calling this there would stall until the
     * timeout. It does not join pendingCallbacks, so it can overlap a fetchImage for the same uri.
     * Any wait failure or OutOfMemoryError yields null.
     */
    public Bitmap getBitmap(Context context, final String uri, ImageView.ScaleType scaleType) {
        try {
            Bitmap cache = getCachedBitmap(context, uri);
            if (cache != null) {
                return cache;
            }
            RequestFuture<Bitmap> futureListener = RequestFuture.newFuture();
            // The future serves as both listener and error listener; a network error surfaces from
            // get as an ExecutionException.
            requestNetworkImage(context, uri, scaleType, futureListener, futureListener);
            try {
                return futureListener.get(3, TimeUnit.MINUTES);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                e.printStackTrace();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }

    public void fetchImage(final Context context, final String uri, final ImageView.ScaleType scaleType, final ImageListener listener) {
        LinkedList<ImageListener> listeners;
        if (( listeners = pendingCallbacks.get(uri)) != null) {
            listeners.add(listener);
        } else {
            final LinkedList<ImageListener> newListeners = new LinkedList<>();
            listeners = newListeners;
            listeners.add(listener);
            pendingCallbacks.put(uri, listeners);
            final Response.Listener<Bitmap> responseListener = new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    notifyListeners(uri, response);
                }
            };
            final Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The cache file is deleted on failure, which also clears a file that failed
                    // to decode in the disk path below, and listeners get null.
                    File cacheFile = getCacheFile(context, uri);
                    if (cacheFile != null) {
                        cacheFile.delete();
                    }
                    notifyListeners(uri, null);
                }
            };
            final File file = getCacheFile(context, uri);
            // If the disk decode yields null, the network is tried with the same two listeners, so
            // the pending entry is still notified once.
            if (file != null && file.exists()) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bitmap = BitmapUtils.decodeFileScaled(file.getAbsolutePath(), Integer.MAX_VALUE, Integer.MAX_VALUE);
                        if (bitmap == null) {
                            requestNetworkImage(context, uri, scaleType, responseListener, errorListener);
                        } else {
                            mainHandler.post(new Runnable() {
                                @Override public void run() {
                                    notifyListeners(uri, bitmap);
                                }
                            });
                        }
                    }
                });
            } else {
                requestNetworkImage(context, uri, scaleType, responseListener, errorListener);
            }
        }
    }

    private void requestNetworkImage(final Context context, final String uri, ImageView.ScaleType scaleType,
            Response.Listener<Bitmap> responseListener, Response.ErrorListener errorListener) {
        VolleyManager.getInstance(context).getRequestQueue().add(
                new ImageRequest(uri, responseListener, 0, 0, scaleType, Bitmap.Config.ARGB_8888, errorListener) {
                    @Override protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
                        // This runs on a Volley network thread. The bytes first pass through
                        // BitmapUtils.compressBytes with maxTextureSize and no second limit, and
                        // those processed bytes, not the raw download, are decoded and saved.
                        if (response.data != null) {
                            response = new NetworkResponse(response.statusCode,
                                    BitmapUtils.compressBytes(response.data, BitmapUtils.maxTextureSize, Integer.MAX_VALUE),
                                    response.headers, response.notModified, response.networkTimeMs);
                        }
                        Response<Bitmap> rs = super.parseNetworkResponse(response);
                        File file = getCacheFile(context, uri);
                        // The file is written only when decoding succeeded and a cache location
                        // exists.
                        if (rs.isSuccess() && file != null && response.data != null) {
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(file);
                                fos.write(response.data, 0, response.data.length);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (fos != null) {
                                        fos.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return rs;
                    }
                });
    }

    private void notifyListeners(String uri, Bitmap bitmap) {
        // The entry is removed before the listeners run, so a request made from inside a listener
        // starts a fresh load instead of joining a finished one.
        LinkedList<ImageListener> listeners = pendingCallbacks.remove(uri);
        if (listeners != null) {
            for (ImageListener listener: listeners) {
                // A null listener passed to fetchImage or loadImage is kept in the list and
                // skipped here.
                if (listener == null) {
                    continue;
                }
                listener.onImageLoaded(uri, bitmap);
            }
        }
    }

    private File getCacheFile(Context context, String uri) {
        File cache = null;
        // getExternalFilesDirs may hold null entries for storage that is not mounted. Scanning
        // from the last entry prefers secondary storage over primary, and the first directory that
        // exists or can be created wins. If none qualifies, the method returns null and callers
        // skip the disk.
        File[] dirs = ContextCompat.getExternalFilesDirs(context, "NetworkImages");
        for (int i = dirs.length - 1; i >= 0; i--) {
            File dir = dirs[i];
            if (dir != null && (dir.exists() || dir.mkdirs())) {
                cache = dir;
                break;
            }
        }
        if (cache != null) {
            cache = buildCacheFile(cache,
                    Base64.encodeToString(uri.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        }
        return cache;
    }

    private File buildCacheFile(File dir, String name) {
        //过长的文件名按每段127个字符拆成多级目录
        if (name.length() <= 127) {
            return new File(dir, name);
        }
        File sub = new File(dir, name.substring(0, 127));
        if (!sub.exists() && !sub.mkdirs()) {
            return new File(sub, name);
        }
        // Each level uses up 127 characters and recurses on the rest, so the final piece, at most
        // 127 long, becomes the file name.
        return buildCacheFile(sub, name.substring(127, name.length()));
    }
}

/*
 * Holds one process-wide Volley RequestQueue and ImageLoader, created on the first getInstance
 * call from the application context; later calls ignore their context argument.
 * NetworkImageManager sends its image requests through this queue.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

public class VolleyManager {
    private static volatile VolleyManager instance;
    private VolleyManager(Context context) {
        // Uses the external cache first and the internal cache when external storage is
        // unavailable.
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        File volley = null;
        if (cacheDir != null) {
            volley = new File(cacheDir, "volley_cache");
        }
        // 200 << 20 is 209,715,200 bytes, a 200 MiB disk cache; requests go out through
        // ParamsAppendingHttpStack wrapped in BasicNetwork.
        requestQueue = new RequestQueue(new DiskBasedCache(volley, 200 << 20),
                new BasicNetwork(new ParamsAppendingHttpStack()));
        // start launches the cache and network dispatcher threads that handle added requests.
        requestQueue.start();
        imageLoader = new AssetImageLoader(context.getApplicationContext(), requestQueue,
                new ImageLoader.ImageCache() {
                    // The in-memory limit 8 << 20 is 8,388,608 bytes; sizeOf reports each bitmap's
                    // byte count, so the cache evicts by total bytes rather than by entry count.
                    private LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((8 << 20)) {
                        @Override protected int sizeOf(String key, Bitmap value) {
                            return bitmapSize(key, value);
                        }
                        protected int bitmapSize(String key, Bitmap value) {
                            return BitmapUtils.getBitmapByteCount(value);
                        }
                    };
                    @Override public Bitmap getBitmap(String url) {
                        return memoryCache.get(url);
                    }

                    @Override public void putBitmap(String url, Bitmap bitmap) {
                        memoryCache.put(url, bitmap);
                    }
                });
    }

    public static VolleyManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VolleyManager.class) {
                if (instance == null) {
                    instance = new VolleyManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}

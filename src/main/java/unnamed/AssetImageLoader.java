/*
 * Extends Volley's ImageLoader so that URLs starting with the file separator are decoded from the
 * app's assets, while every other URL takes the normal network path in super.get. An asset request
 * first checks the shared image cache. On a miss, it queues its container under the URL, and only
 * the first request for that URL starts a decode on a cached thread pool. The bitmap or the
 * IOException is then posted to the main thread, where the cache is filled and every container
 * still queued is notified.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AssetImageLoader extends ImageLoader {
	private Handler mainHandler;
	/**
	 * The image cache given to the constructor, kept under the name listener; inside get the
	 * parameter of the same name shadows it, so the cache is reached through this.listener.
	 */
	private ImageLoader.ImageCache listener;
	/**
	 * Maps a request URL to the containers waiting for it; a key exists only while a load for that
	 * URL is in flight.
	 */
	private HashMap<String,LinkedList<AssetImageContainer>> pendingRequests;
	private ExecutorService executor;
	private AssetManager assets;

	public AssetImageLoader(Context context, RequestQueue queue, ImageLoader.ImageCache imageCache) {
		super(queue, imageCache);
		executor = Executors.newCachedThreadPool();
		pendingRequests = new HashMap<>();
		mainHandler = new Handler(Looper.getMainLooper());
		assets = context.getAssets();
		listener = imageCache;
	}

	@Override
	public ImageLoader.ImageContainer get(final String requestUrl, final ImageLoader.ImageListener listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
		if (isAssetPath(requestUrl)) {
			Bitmap assetBitmap = this.listener.getBitmap(requestUrl);
			AssetImageContainer container;
			if (assetBitmap != null) {
				container = new AssetImageContainer(assetBitmap, requestUrl, null);
				listener.onResponse(container, true);
			}
			else {
				// create pending container
				container = new AssetImageContainer(null, requestUrl, listener);
				// The listener gets an immediate callback with a null bitmap before the decode
				// starts.
				listener.onResponse(container, true);
				LinkedList<AssetImageContainer> pendingResponse = pendingRequests.get(requestUrl);
				// A load for this URL is already running, so this container joins its queue
				// instead of decoding the asset a second time.
				if (pendingResponse != null) {
					pendingResponse.add(container);
				}
				else {
					LinkedList<AssetImageContainer> containerList = new LinkedList<>();
					containerList.add(container);
					pendingRequests.put(requestUrl, containerList);
					executor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								// Runs off the main thread; the path goes through
								// FirstCharTrimmer.dropFirstChar before AssetManager.open.
								InputStream stream = assets.open(FirstCharTrimmer.dropFirstChar(requestUrl));
								final Bitmap bitmap = BitmapFactory.decodeStream(stream);
								stream.close();
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										if (bitmap != null) {
											AssetImageLoader.this.listener.putBitmap(requestUrl, bitmap);
											LinkedList<AssetImageContainer> containerList = pendingRequests.get(requestUrl);
											// Containers cancelled meanwhile were removed by
											// cancelRequest, so only live ones are notified;
											// setting container.bitmap makes their later getBitmap
											// calls return the image.
											if (containerList != null && !containerList.isEmpty()) {
												for (AssetImageContainer container : containerList) {
													container.bitmap = bitmap;
													container.listener.onResponse(container, true);
												}
											}
											pendingRequests.remove(requestUrl);
										}
									}
								});
							} catch (final IOException e) {
								e.printStackTrace();
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										// remove both fetches and clears the queue, so a later get
										// for the same URL starts a fresh load.
										LinkedList<AssetImageContainer> containerList = pendingRequests.remove(requestUrl);
										if (containerList != null) {
											for (AssetImageContainer container : containerList) {
												container.listener.onErrorResponse(new VolleyError(e));
											}
										}
									}
								});
							}
						}
					});
				}
			}
			return container;
		}
		else {
			return super.get(requestUrl, listener, maxWidth, maxHeight, scaleType);
		}
	}

	private boolean isAssetPath(String requestUrl) {
		return requestUrl.startsWith(File.separator);
	}

	/**
	 * Keeps its own bitmap and listener so the loader can fill the bitmap in later and reach the
	 * listener when the decode finishes.
	 */
	public class AssetImageContainer extends ImageLoader.ImageContainer {
		private Bitmap bitmap;
		private ImageLoader.ImageListener listener;

		public AssetImageContainer(Bitmap bmp, String requestUrl, ImageLoader.ImageListener imageListener) {
			super(bmp, requestUrl, requestUrl, imageListener);

			bitmap = bmp;
			listener = imageListener;
		}

		@Override
		public Bitmap getBitmap() {
			return bitmap;
		}

		@Override
		public void cancelRequest() {
			// Removes only this container and drops the key once the queue is empty; a decode
			// already started still finishes and still stores its bitmap in the cache.
			LinkedList<AssetImageContainer> pendingList = pendingRequests.get(getRequestUrl());
			if (pendingList != null) {
				pendingList.remove(this);
				if (pendingList.isEmpty()) {
					pendingRequests.remove(getRequestUrl());
				}
			}
		}
	}
}

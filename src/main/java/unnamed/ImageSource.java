/*
 * Describes one image by key, tag and label and leaves producing its Bitmap to a BitmapLoader. One
 * loader fetches a URL through the shared Volley queue; the other decodes an app resource.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ImageSource {
	private String key;
	private String tag;
	private String label;
	private BitmapLoader source;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setSource(BitmapLoader source) {
		this.source = source;
	}

	public BitmapLoader getSource() {
		return source;
	}

	public static interface BitmapLoader {
		Bitmap load(Context context);
	}

	public static class UrlImageSource implements BitmapLoader {
		private String url;

		public UrlImageSource(String url) {
			this.url = url;
		}

		@Override
		public Bitmap load(Context context) {
			// Blocks the calling thread until the request completes or 5 seconds pass;
			// interruption, a failed request or the timeout is printed and yields null.
			Bitmap result = null;
			RequestFuture<Bitmap> future = RequestFuture.newFuture();
			// The future serves as both success and error listener; the image is decoded to at
			// most 100 by 100 pixels, fit-centred, as ARGB_8888.
			ImageRequest request = new ImageRequest(url, future, 100, 100, ImageView.ScaleType.FIT_CENTER, Bitmap.Config.ARGB_8888, future);
			VolleyManager.getInstance(context).getRequestQueue().add(request);
			try {
				result = future.get(5, TimeUnit.SECONDS);
			} catch (InterruptedException | ExecutionException | TimeoutException e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	public static class ResourceImageSource implements BitmapLoader {

		private int resourceId;

		public ResourceImageSource(int resId) {
			resourceId = resId;
		}

		@Override
		public Bitmap load(Context context) {
			// decodeResource returns null when the resource cannot be decoded as an image.
			return BitmapFactory.decodeResource(context.getResources(), resourceId);
		}
	}
}

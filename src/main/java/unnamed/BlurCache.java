/*
 * Blurs bitmaps off the main thread with RenderScript and hands each result to callbacks
 * registered under a string key. blurWithRadius records a pending BlurRequest and starts an
 * AsyncTask, unless that key is already pending. addCallback attaches listeners to the pending
 * entry. Whichever arrives second, the finished result or the first callback, triggers delivery to
 * all listeners and removes the entry. For that reason addCallback only works after blurWithRadius
 * has been called for the key.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import java.util.HashMap;
import java.util.LinkedList;

public class BlurCache {

    private static final BlurCache instance = new BlurCache();

    /**
     * An entry lives from the start of a blur until its result has been delivered to at least one
     * callback.
     */
    private HashMap<String, BlurRequest> pendingBlurs;

    private BlurCache() {
        pendingBlurs = new HashMap<>();
    }

    public static BlurCache getInstance() {
        return instance;
    }

    /**
     * Uses radius 25, the largest radius ScriptIntrinsicBlur accepts.
     */
    public void blur(final Context context, final String key, Bitmap bitmap) {
        blurWithRadius(context, key, bitmap, 25.0f);
    }

    public void blurWithRadius(final Context context, final String key, Bitmap bitmap, final float radius) {
        // A key that is already pending is ignored, along with its new bitmap and radius, so
        // repeated requests share one blur.
        if (!pendingBlurs.containsKey(key)) {
            final BlurRequest blurRequest = new BlurRequest();
            pendingBlurs.put(key, blurRequest);

            new AsyncTask<Bitmap, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Bitmap... params) {
                    return blurBitmap(params);
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    handleBlurResult(result);
                }

                protected Bitmap blurBitmap(Bitmap... bitmap) {
                    Bitmap outBitmap = null;

                    // A null bitmap or context gives a null result, which notifyCallbacks treats
                    // as not ready, so the entry stays pending.
                    if (bitmap[0] != null && context != null) {
                        // The blur is written into a mutable ARGB_8888 copy of the source; if the
                        // copy fails, createBitmap(source) becomes the target instead.
                        outBitmap = bitmap[0].copy(Bitmap.Config.ARGB_8888, true);

                        if (outBitmap == null) {
                            outBitmap = Bitmap.createBitmap(bitmap[0]);
                        }

                        final RenderScript rs = RenderScript.create(context);
                        final Allocation input = Allocation.createFromBitmap(rs, bitmap[0], Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SCRIPT);
                        final Allocation output = Allocation.createTyped(rs, input.getType());
                        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, output.getElement());

                        script.setInput(input);
                        script.setRadius(radius);
                        script.forEach(output);
                        output.copyTo(outBitmap);
                        rs.destroy();
                    }

                    return outBitmap;
                }

                // Stores the result on the pending entry and then tries delivery. If no callback
                // has been added yet, the result waits for addCallback.
                protected void handleBlurResult(Bitmap result) {
                    BlurRequest request = pendingBlurs.get(key);

                    if (request != null) {
                        request.result = result;
                    }

                    notifyCallbacks(key);
                }
            }.execute(bitmap);
        }
    }

    /**
     * Does nothing for a null callback or a key that is not pending, including a key whose result
     * was already delivered and removed.
     */
    public void addCallback(String key, BlurCallback callback) {
        if (callback != null && pendingBlurs.containsKey(key)) {
            pendingBlurs.get(key).callbacks.add(callback);
            notifyCallbacks(key);
        }
    }

    /**
     * Delivers only when both a result and at least one callback exist. It then removes the key,
     * so a later blur with that key starts fresh.
     */
    private void notifyCallbacks(String key) {
        BlurRequest request = pendingBlurs.get(key);

        if (request != null && request.result != null && !request.callbacks.isEmpty()) {
            for (BlurCallback callback : request.callbacks) {
                callback.onBlurred(request.result);
            }
            pendingBlurs.remove(key);
        }
    }

    private class BlurRequest {
        public Bitmap result;
        public LinkedList<BlurCallback> callbacks;

        public BlurRequest() {
            callbacks = new LinkedList<>();
        }
    }

    public interface BlurCallback {
        void onBlurred(Bitmap result);
    }

}

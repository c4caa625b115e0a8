/*
 * Shrinks images in two stages. A file or byte array is first measured without decoding its
 * pixels, and a power-of-two sample size is chosen from a target side length and the GPU texture
 * limit. The decoded bitmap is then re-encoded as JPEG at falling quality until it fits a byte
 * budget. The texture limit is probed once, in the static initializer, and kept in maxTextureSize.
 * decodeFileScaled turns the resulting bytes back into a Bitmap.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.EGL14;
import android.opengl.GLES10;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class BitmapUtils {

    /**
     * Largest texture side reported by GL, or 1024 when no EGL config matches or the query returns
     * 0. calculateSampleSize uses it as an extra bound on the decoded size.
     */
    public static int maxTextureSize;

    static {
        // glGetIntegerv needs a current GL context, so a 64x64 offscreen pbuffer surface and a
        // GLES 1 context are created only for this query and torn down afterward.
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        egl.eglInitialize(display, version);
        int[] configAttributes = {
                EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                EGL10.EGL_LEVEL, 0,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfig = new int[1];
        egl.eglChooseConfig(display, configAttributes, configs, 1, numConfig);

        // Without a matching config no context can be created, so the 1024 fallback is used.
        if (numConfig[0] == 0) {
            maxTextureSize = 1024;
        } else {
            EGLConfig config = configs[0];
            int[] surfaceAttributes = {
                    EGL10.EGL_WIDTH, 64,
                    EGL10.EGL_HEIGHT, 64,
                    EGL10.EGL_NONE
            };
            EGLSurface eglSurface = egl.eglCreatePbufferSurface(display, config, surfaceAttributes);

            int[] contextAttributes = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 1,
                    EGL14.EGL_NONE
            };

            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttributes);

            egl.eglMakeCurrent(display, eglSurface, eglSurface, context);
            int[] maxSize = new int[1];
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

            egl.eglDestroySurface(display, eglSurface);
            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);
            maxTextureSize = maxSize[0];
            if (maxTextureSize == 0) {
                maxTextureSize = 1024;
            }
        }
    }

    /**
     * Returns null for a null or empty path, and also when the file cannot be decoded. It is
     * synchronized on the class together with compressBytes, so calls to either method run one at
     * a time.
     */
    public synchronized static byte[] compressFileToBytes(String imagePath, int maxSize, int maxByteSize) {
        byte[] buffer = null;
        if (!TextUtils.isEmpty(imagePath)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first decode only fills outWidth and outHeight, so the sample size is chosen
            // before any pixels are allocated.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(imagePath, options);
            options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, maxSize);
            options.inJustDecodeBounds = false;

            buffer = compressBitmapToLimit(BitmapFactory.decodeFile(imagePath, options), maxByteSize);
        }

        return buffer;
    }

    public static Bitmap decodeFileScaled(String imagePath, int maxSize, int maxByteSize) {
        byte[] compressed = compressFileToBytes(imagePath, maxSize, maxByteSize);

        if (compressed == null) {
            return null;
        } else {
            return BitmapFactory.decodeByteArray(compressed, 0, compressed.length);
        }
    }

    /**
     * Same two-pass decode as compressFileToBytes, but from memory. There is no null check, so a
     * null buffer throws at buffer.length.
     */
    public synchronized static byte[] compressBytes(byte[] buffer, int maxSize, int maxByteSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, maxSize);
        options.inJustDecodeBounds = false;

        return compressBitmapToLimit(BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options), maxByteSize);
    }

    /**
     * Sampling applies when either side exceeds maxSize or the longer side exceeds the texture
     * limit. The first guess is 2 raised to the truncated square root of the rounded ratio of the
     * longer side to maxSize. It is doubled while the sampled side would still reach the limit.
     * Example: 4000x3000 with maxSize 1000 and a limit of 4096 gives ratio 4, root 2, so 4;
     * ceil(4000/4)=1000 stays below 4096, so 4 is returned.
     */
    private static int calculateSampleSize(int imageWidth, int imageHeight, int maxSize) {
        int imageMaxSide = Math.max(imageWidth, imageHeight);
        int inSampleSize = 1;

        if (imageWidth > maxSize || imageHeight > maxSize || imageMaxSide > maxTextureSize) {
            inSampleSize = (int) Math.round(Math.pow(2, (int) Math.sqrt(Math.round((float) imageMaxSide / maxSize))));

            while (Math.ceil((double) imageMaxSide / inSampleSize) >= maxTextureSize) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Quality starts at 100, and the step starts at 5 and shrinks by one until it reaches 2, so
     * the qualities tried are 100, 95, 91, 88, 86, 84 and so on down to 0. The first encoding at
     * or under maxBytes is returned. If none fits, the quality-0 attempt is returned even though
     * it is too large, and a null bitmap gives null.
     */
    private static byte[] compressBitmapToLimit(Bitmap bitmap, int maxBytes) {
        byte[] output = null;

        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int quality = 100;
            int step = 5;

            while (quality >= 0) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                output = stream.toByteArray();

                if (output.length <= maxBytes) {
                    break;
                }

                // Resetting keeps the next attempt from being appended to this one; output already
                // holds its own copy of the bytes.
                stream.reset();

                quality -= step;

                if (step > 2) {
                    step -= 1;
                }
            }
        }

        return output;
    }

    @SuppressLint("NewApi")
    public static int getBitmapByteCount(Bitmap bitmap) {
        int byteCount;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            byteCount = bitmap.getAllocationByteCount();
        } else {
            byteCount = bitmap.getByteCount();
        }

        return byteCount;
    }

}

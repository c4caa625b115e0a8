/*
 * Stands in, on the JVM test host only, for the device's EGLContextImpl (EGL10.EGL_NO_CONTEXT is one), whose GLImpl
 * needs the GL driver's native library: a context handle without a GL.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    /**
     * The handle given to the constructor, stored unchanged.
     */
    long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }

    /**
     * Always null, so code that asks this context for its GL gets no object.
     */
    @Override
    public GL getGL() {
        return null;
    }
}

/*
 * Stands in, on the JVM test host only, for the device's EGLContext, whose EGLImpl needs the GL driver's native
 * library: EGL answers as a device on which no config matches (BitmapUtils then takes a 1024 px texture size).
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Hands tests one shared EGL, a dynamic proxy over EGL10, from the static getEGL, so that nothing
 * here needs a GL driver; getGL stays abstract.
 */
public abstract class EGLContext {
    /**
     * The handler looks only at the return type and ignores the arguments: every boolean method
     * answers false and every other method answers null.
     */
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
            new Class<?>[]{EGL10.class},
            (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}

// Stand-in for the support RenderScript library (android.support.v8.renderscript), which needs native code
// no plain build has: a context object only; the scripts run in plain Java.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /**
     * Does nothing here; the library's destroy releases the context.
     */
    public void destroy() {
    }
}

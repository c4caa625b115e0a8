// Stand-in for the support RenderScript library (android.support.v8.renderscript): the blur done as a
// two-pass box blur (horizontal, then vertical) in plain Java instead of a native Gaussian.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private Allocation input;
    private float radius = 5f;

    private ScriptIntrinsicBlur() {
    }

    /**
     * Accepts any element, whereas the library throws for elements other than U8 or U8_4.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /** Radius in pixels, 0 < radius <= 25 as in RenderScript. */
    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void forEach(Allocation output) {
        int w = input.type.width;
        int h = input.type.height;
        // The float radius is rounded to a whole box half-width, so 1.6 and 2.4 both give a
        // 5-pixel box (r 2); the library's Gaussian uses the fractional radius.
        int r = Math.round(radius);
        int[] tmp = new int[w * h];
        boxBlur(input.pixels, tmp, w, h, r, 1, w);
        boxBlur(tmp, output.pixels, h, w, r, w, 1);
    }

    /**
     * Averages each pixel with up to r neighbours on either side along one direction. len pixels make a
     * line (step apart); lines start lineStep apart.
     */
    private static void boxBlur(int[] src, int[] dst, int len, int lines, int r, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                int from = Math.max(0, i - r);
                int to = Math.min(len - 1, i + r);
                long a = 0, red = 0, g = 0, b = 0;
                for (int k = from; k <= to; k++) {
                    int c = src[base + k * step];
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                int n = to - from + 1;
                dst[base + i * step] = (int) ((a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n));
            }
        }
    }
}

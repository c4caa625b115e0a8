// Stand-in for the support RenderScript library (android.support.v8.renderscript): ARGB pixels held in plain Java.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    /** Taken and not used, like MipmapControl: the pixels are plain Java ints. */
    public static final int USAGE_SCRIPT = 0;

    public enum MipmapControl {
        MIPMAP_FULL
    }

    final Type type;
    final int[] pixels;

    private Allocation(Type type) {
        this.type = type;
        this.pixels = new int[type.width * type.height];
    }

    /**
     * Ignores rs and mips; the library ties the allocation to rs and builds a mipmap chain for
     * MIPMAP_FULL.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
        Allocation allocation = new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight(), new Element()));
        bitmap.getPixels(allocation.pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return allocation;
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return type;
    }

    public Element getElement() {
        return type.element;
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, type.width, 0, 0, type.width, type.height);
    }
}

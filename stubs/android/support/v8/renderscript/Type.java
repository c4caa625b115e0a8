// Stand-in for the support RenderScript library (android.support.v8.renderscript): an allocation's size and cell format.
package android.support.v8.renderscript;

/**
 * Has no Type.Builder and no getX or getY, all of which the library's Type offers.
 */
public class Type {
    final int width;
    final int height;
    final Element element;

    Type(int width, int height, Element element) {
        this.width = width;
        this.height = height;
        this.element = element;
    }
}

// Stand-in for the support RenderScript library (android.support.v8.renderscript): the cell format (always RGBA 8888).
package android.support.v8.renderscript;

/**
 * Has no factories such as U8_4(rs), which the library's Element offers.
 */
public class Element {
    Element() {
    }
}

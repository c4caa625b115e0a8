/*
 * Returns the string without its first character; an empty string throws.
 */
package unnamed;

public class FirstCharTrimmer {
    // substring(1)
    public static String dropFirstChar(String s) {
        return s.substring(1);
    }
}

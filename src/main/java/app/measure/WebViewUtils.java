/*
 * Compares two objects for equality while tolerating nulls.
 */
package app.measure;

public abstract class WebViewUtils {

    public static boolean objectsEqual(Object left, Object right) {
        if (left == right) {
            return true;
        }
        // Reached only for distinct references, so a null left is unequal to any right.
        if (left != null) {
            return left.equals(right);
        }
        return false;
    }

}

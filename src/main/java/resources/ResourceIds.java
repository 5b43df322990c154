/*
 * Holds one static, non-final int resource identifier named iconRes.
 */
package resources;

public abstract class ResourceIds {
    public static int iconRes = 2131231252;

}

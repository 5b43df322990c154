/*
 * Holds one public, non-final static int resource id, reassignable at runtime.
 */
package T;

public abstract class ResourceIds
{
  public static int resourceId = 2131755079;
}

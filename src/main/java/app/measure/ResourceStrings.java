package app.measure;

import android.content.Context;
import android.content.res.Resources;

public abstract class ResourceStrings {

  /**
   * The string resource of that name in that package, or null where the package has none.
   */
  public static String lookup(String name, Resources resources, String packageName) {
    int id = resources.getIdentifier(name, "string", packageName);
    if (id == 0)
      return null;
    return resources.getString(id);
  }

  public static String packageNameOf(Context context) {
    return context.getPackageName();
  }

}

/*
 * Holds static helpers that pick a value by key from parallel arrays and read the google_app_id
 * string resource for a package.
 */
package app.measure;

import android.content.Context;
import android.text.TextUtils;

public abstract class RequestInfo {

  public static String selectByKey(String key, String[] keys, String[] values) {

    com.google.android.gms.common.internal.Preconditions.checkNotNull(keys);
    com.google.android.gms.common.internal.Preconditions.checkNotNull(values);
    // Scans only indices present in both arrays and returns the first match; a null key matches a
    // null entry. With keys {"a","b"} and values {"1"}, "b" gives null.
    for ( int i = 0, kl = Math.min(keys.length, values.length); i < kl; ++i)
      if (((key == null) && (keys[i] == null)) || ((key != null) && key.equals(keys[i])))
        return values[i];
    return null;
  }
  public static String getGoogleAppId(Context con, String gai, String packageName) {

    com.google.android.gms.common.internal.Preconditions.checkNotNull(con);
    // falls back to the context's own resource package when none is given
    return ResourceStrings.lookup("google_app_id", con.getResources()
           , TextUtils.isEmpty(packageName) ? ResourceStrings.packageNameOf(con) : packageName);
  }

}

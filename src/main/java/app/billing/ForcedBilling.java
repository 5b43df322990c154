/*
 * Keeps the "forced_optbilling" flag in memory and in shared preferences. load reads it, and
 * setForced writes it only when the value changes.
 */
package app.billing;

import settings.PrefsProvider;

import android.app.Application;
import android.content.SharedPreferences;

public abstract class ForcedBilling {
    private static boolean forced;
    private static SharedPreferences prefs;

    public static boolean isForced() {
        return forced;
    }


    public static void load(Application context) {
        prefs = PrefsProvider.getPreferences(context);
        forced = prefs.getBoolean("forced_optbilling", false);
    }

    public static boolean setForced(boolean forced) {
        // Returns true only on a change. Before load, prefs is null, so the change is kept in
        // memory only.
        if (ForcedBilling.forced != forced) {
            ForcedBilling.forced = forced;
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("forced_optbilling", forced);
                editor.apply();
            }
            return true;
        } else {
            return false;
        }
    }
}

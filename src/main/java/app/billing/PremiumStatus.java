/*
 * Keeps a sticky "was premium at some point" flag in shared preferences: load reads it, and save
 * can only turn it on, never off.
 */
package app.billing;

import android.app.Activity;
import android.content.SharedPreferences;

import settings.PrefsProvider;

class PremiumStatus {
    private static SharedPreferences prefs;
    private static boolean wasPremium;

    public static boolean isWasPremium() {
        return wasPremium;
    }


    public static void load(Activity context) {
        prefs = PrefsProvider.getPreferences(context);
        wasPremium = prefs.getBoolean("was_premium_someday", false);
    }

    public static void save() {
        // Writes only on the first false-to-true change. Once true, later calls do nothing.
        if (!wasPremium) {
            wasPremium = true;
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("was_premium_someday", wasPremium);
                editor.apply();
            }
        }
    }
}

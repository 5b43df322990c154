/*
 * Holds one static Activity that set() stores; get, resolve and getContext all return it, and
 * resolve ignores its argument.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;

public abstract class CurrentActivity {

    public static Activity get() {
        return activity;
    }
    private static Activity activity;

    public static Activity resolve(Activity suggestion) {
        return activity;
    }

    public static Context getContext() {
        return activity;
    }

    public static void set(Activity activity) {
        CurrentActivity.activity = activity;
    }
}

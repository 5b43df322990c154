/*
 * Polls on a Handler until an activity has window focus, then asks the shared AccountManager
 * whether premium is active and reports the answer. run re-posts itself on the same handler every
 * 100 ms while the watched activity is unfocused. Once it is focused, checkPremium's result goes
 * to handleResult, which tells the callback and then shows either a confirmation message on target
 * or a toast plus the premium flow again.
 */
package app.billing;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.obnenia.clipglider3.StringRes;

class WindowFocusTask implements Runnable {
    /**
     * Used only for localized strings, so its activity must have been set by onResume.
     */
    final PurchaseManager outer;

    final Activity activity;
    final Activity target;
    final BillingProvider.ResultCallback callback;
    final Handler handler;

    WindowFocusTask(PurchaseManager outer, Activity activity, Activity target, BillingProvider.ResultCallback callback, Handler handler) {
        this.outer = outer;
        this.activity = activity;
        this.target = target;
        this.callback = callback;
        this.handler = handler;
    }

    private void handleResult(Activity target, BillingProvider.ResultCallback resultCallback, boolean b, BillingError e) {
        if (e != null) {
            resultCallback.onResult(null, e);
            Toast.makeText(BillingProvider.getContext(), outer.getString(StringRes.premiumNotConfirmed), Toast.LENGTH_LONG).show();
            BillingDialogs.showPremiumFlow(target, null, BillingDialogs.dialogCallback);
        } else {
            if (b) {
                BillingDialogs.showMessage(target, outer.getString(StringRes.purchaseConfirmed));
                resultCallback.onResult(b, null);
            } else {
                resultCallback.onResult(b, null);
                Toast.makeText(BillingProvider.getContext(), outer.getString(StringRes.premiumNotConfirmed), Toast.LENGTH_LONG).show();
                BillingDialogs.showPremiumFlow(target, null, BillingDialogs.dialogCallback);
            }
        }
    }

    @Override
    public void run() {
        // activity is the window watched for focus, while target hosts the dialogs; startPurchase
        // passes the same activity for both.
        if (activity.hasWindowFocus()) {
            PurchaseManager.billing.checkPremium((b, e) -> handleResult(target, callback, b, e));
        } else {
            handler.postDelayed(this, 100);
        }
    }

};

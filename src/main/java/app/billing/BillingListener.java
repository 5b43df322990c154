/*
 * Routes each PaywallFragment button to a WebSession action or link. Closing the paywall also
 * clears the shared paywall state in BillingDialogs and runs its pending done callback once.
 */
package app.billing;

import app.dialog.PaywallFragment;
import app.dialog.PaywallListener;

import android.app.Activity;

class BillingListener implements PaywallListener {
    @Override
    public void onOptionSelected(Activity activity, PaywallFragment d, Object sku, String pushup) {
        WebSession.handleAction(activity, "buy", pushup, null);
    }

    @Override
    public void onRestoreRequested(Activity activity, PaywallFragment d, Object result) {
        WebSession.handleAction(activity, "restorepurchases",  null, null);
    }

    @Override
    public void onCloseRequested(Activity activity, PaywallFragment d, Object result) {
        // The reference is cleared first, so isPremiumDialogShowing is already false while the
        // callback and closePaywall run.
        BillingDialogs.premiumDialog = null;
        if (BillingDialogs.dialogCallback != null) {
            BillingDialogs.dialogCallback.onDone();
        }
        WebSession.closePaywall();
        // Cleared after running, so the same callback cannot fire again from showMessage.
        BillingDialogs.dialogCallback = null;
    }

    @Override
    public boolean shouldShowHelp(Activity activity, PaywallFragment d, Object result) {
        return WebSession.canPurchase(activity);
    }

    @Override
    public void onPrimaryPurchase(Activity activity, PaywallFragment d) {
        WebSession.openLink("INTERNAL/legal/privacy");
    }

    @Override
    public void onSecondaryPurchase(Activity activity, PaywallFragment d) {
        WebSession.openLink("INTERNAL/legal/eula");
    }

    @Override
    public void onLaterRequested(Activity activity, PaywallFragment d) {
        WebSession.handleAction(activity, "earndialog", null, null);
    }

    @Override
    public void onHelpRequested(Activity activity, PaywallFragment d) {
        WebSession.handleAction(activity, "promocodedialog",  null, null);
    }
}

/*
 * Callbacks the paywall fires on user actions. Each gets the host activity and the fragment, and
 * some also get the fragment's payload as userData. shouldShowHelp is the only query:
 * onViewCreated calls it once to decide whether the help button is visible.
 */
package app.dialog;

import android.app.Activity;

public interface PaywallListener {
    boolean shouldShowHelp(Activity activity, PaywallFragment fragment, Object userData);
    void onHelpRequested(Activity activity, PaywallFragment paywallFragment);
    /**
     * sku is the tapped row's SubscriptionOption.sku.
     */
    void onOptionSelected(Activity activity, PaywallFragment paywallFragment, Object userData, String sku);
    void onPrimaryPurchase(Activity activity, PaywallFragment paywallFragment);
    void onSecondaryPurchase(Activity activity, PaywallFragment paywallFragment);
    void onLaterRequested(Activity activity, PaywallFragment paywallFragment);
    /**
     * Fired by the close button and by the continue button; the fragment dismisses itself right
     * after.
     */
    void onCloseRequested(Activity activity, PaywallFragment paywallFragment, Object userData);
    void onRestoreRequested(Activity activity, PaywallFragment paywallFragment, Object userData);
}

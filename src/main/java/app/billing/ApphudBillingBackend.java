/*
 * Adapts the Apphud SDK to the BillingProvider interface. Purchases and restores go to
 * Apphud.INSTANCE, and each SDK answer passes through finish. finish turns an error string into a
 * BillingError with code 1, or on success pushes the premium flag to the registered listener and
 * then to the caller. connect marks the backend ready, reads the product list and reports the
 * current premium state, while disconnect only clears the ready flag. The connected flag backs
 * canPurchase, isAvailable and isReady, so purchasing reports unavailable until connect has run.
 */
package app.billing;

import app.dialog.SubscriptionOption;

import android.app.Activity;

import com.apphud.sdk.Apphud;

import java.util.ArrayList;
import java.util.List;

/**
 * Native billing over the Apphud SDK; each purchase is logged with logPurchase. The products'
 * currency is kept with setPendingSku, so that a store in RUB or BYN turns external billing on
 * before the paywall opens.
 */
public class ApphudBillingBackend extends BillingProvider {
    /**
     * Set by setPremiumListener; while it is null, notifyPremium does nothing.
     */
    private BillingProvider.BoolCallback premiumListener;
    private boolean connected = false;

    public void queryPremium(BillingProvider.BoolCallback callback) {
        callback.onResult(Apphud.INSTANCE.hasPremiumAccess(), null);
    }

    public void purchase2(Activity activity, String product, BillingProvider.ResultCallback callback) {
        Apphud.INSTANCE.purchase(product, (purchaseToken, error) -> {
            if (error == null) {
                // Only a successful purchase is logged; the product id fills both of the first two
                // arguments, and the token comes straight from the SDK callback.
                logPurchase(product, product, purchaseToken, null);
            }
            // Reached on success and failure alike, so each SDK answer reaches the caller's
            // callback once.
            finish(error, callback);
        });
    }

    public void restorePurchases(Activity activity, BillingProvider.ResultCallback callback) {
        Apphud.INSTANCE.restorePurchases(error -> finish(error, callback));
    }

    /**
     * A non-null error gives a null result with BillingError(1, error, null); otherwise the
     * premium flag from hasPremiumAccess goes out.
     */
    private void finish(String error, BillingProvider.ResultCallback callback) {
        if (error != null) {
            callback.onResult(null, new BillingError(1, error, null));
            return;
        }
        // The listener hears before the caller, so WebSession's trial status is already updated
        // when the callback runs.
        notifyPremium();
        callback.onResult(Apphud.INSTANCE.hasPremiumAccess(), null);
    }

    private void notifyPremium() {
        if (premiumListener != null) {
            premiumListener.onResult(Apphud.INSTANCE.hasPremiumAccess(), null);
        }
    }

    /**
     * Earning premium days needs the external billing of PurchaseManager.
     */
    public void earn(Activity activity, String source) {
    }

    /**
     * Promo codes need the external billing of PurchaseManager.
     */
    public void promocode(Activity activity, String source) {
    }

    public boolean canPurchase(Activity activity) {
        return connected;
    }

    /**
     * Builds one SubscriptionOption per SDK product, copying id, name, price, micros and period
     * days; with no products the list is empty.
     */
    private List<SubscriptionOption> loadOptions() {
        List<SubscriptionOption> options = new ArrayList<>();
        for (Apphud.Product product : Apphud.INSTANCE.products()) {
            SubscriptionOption option = new SubscriptionOption();
            option.sku = product.productId;
            option.title = product.name;
            option.price = product.price;
            option.priceMicros = product.priceMicros;
            option.days = product.periodDays;
            options.add(option);
            // Runs once per product, so the last product's currency is the one left pending; with
            // no products setPendingSku is never called.
            setPendingSku(product.currency);
        }
        return options;
    }

    @Override
    public void setPremiumListener(BillingProvider.BoolCallback objectCallback) {
        premiumListener = objectCallback;
    }

    @Override
    public void purchase(Activity activity, String id) {
        // A plain purchase answers through the shared WebSession.purchaseCallback, which stays
        // null until something assigns it.
        purchase2(activity, id, WebSession.purchaseCallback);
    }

    @Override
    public void subscribe(Activity activity, String id) {
        // Subscriptions take the same path as one-off purchases.
        purchase(activity, id);
    }

    @Override
    public void purchaseWithCallback(Activity activity, String id, BillingProvider.ResultCallback callback) {
        purchase2(activity, id, callback);
    }

    @Override
    public void restore(Activity activity, BillingProvider.ResultCallback callback) {
        restorePurchases(activity, callback);
    }

    @Override
    public boolean isAvailable(Activity activity) {
        return canPurchase(activity);
    }

    @Override
    public boolean isReady() {
        return connected;
    }

    @Override
    public String getName() {
        return "apphud";
    }

    @Override
    public boolean isSubscribed() {
        return Apphud.INSTANCE.hasPremiumAccess();
    }

    @Override
    public void connect() {
        connected = true;
        // The returned list is dropped here; the call matters for its setPendingSku side effect.
        loadOptions();
        notifyPremium();
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    /**
     * The SDK reports no status of its own.
     */
    @Override
    public void setStatusListener(BillingProvider.StringCallback objectCallback) {
    }

    @Override
    public void queryProducts(BillingProvider.ListCallback objectCallback) {
        // Rebuilds the list from the SDK on each query, which also sets the pending currency
        // again.
        objectCallback.onResult(loadOptions(), null);
    }
}

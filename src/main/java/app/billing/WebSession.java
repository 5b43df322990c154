package app.billing;

import app.dialog.PaywallFragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.apphud.sdk.Apphud;
import com.obnenia.clipglider3.MainActivity;
import com.obnenia.clipglider3.WebHost;

/**
 * The billing facade: holds the Application and the billing backend, hands the paywall's actions
 * to the backend, tells the GUI about the paywall and the premium status, and counts the screens
 * and events that the app reports.
 */
public abstract class WebSession {
    public static BillingProvider.ResultCallback purchaseCallback;
    public static BillingProvider.ResultCallback restoreCallback;

    private static Application application;
    private static ApphudBillingBackend backend;
    private static int successCount = 0;

    public static void setApplication(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Read before setApplication runs too, so it comes from the current activity.
     */
    public static Context getAppContext() {
        return CurrentActivity.getContext().getApplicationContext();
    }

    public static void setBackend(ApphudBillingBackend provider) {
        backend = provider;
    }

    public static void initialize(Activity activity) {
        backend.init(application);
        backend.setPremiumListener((premium, error) -> MainActivity.webHost.setTrialStatus(premium));
        backend.connect();
    }

    public static void onResume(Activity activity) {
        backend.onResume(activity);
    }

    public static void checkPremium(BillingProvider.BoolCallback callback) {
        backend.queryPremium(callback);
    }

    public static void loadProducts(BillingProvider.ListCallback callback) {
        backend.queryProducts(callback);
    }

    public static boolean isBillingReady() {
        return backend.isReady();
    }

    public static boolean canPurchase(Activity activity) {
        return backend.canPurchase(activity);
    }

    public static void handleAction(Activity activity, String action, String arg, String extra) {
        if (action.equals("buy")) {
            backend.purchase2(activity, arg, purchaseCallback);
        } else if (action.equals("restorepurchases")) {
            backend.restorePurchases(activity, restoreCallback);
        } else if (action.equals("earndialog")) {
            backend.earn(activity, arg);
        } else if (action.equals("promocodedialog")) {
            backend.promocode(activity, arg);
        }
    }

    public static void preparePaywall() {
        WebHost.notifyPaywallState(false);
    }

    public static void closePaywall() {
        WebHost.notifyPaywallState(true);
    }

    public static void setBillingListener(PaywallFragment paywall) {
        backend.onProductsLoaded(paywall);
    }

    /**
     * Opens that path of the app's site in a tab.
     */
    public static void openLink(String path) {
        WebHost.openUrlInSession(WebHost.buildRequest("/" + path).build().toString(), null);
    }

    public static void setUserProperty(String key, String value) {
        Apphud.INSTANCE.setUserProperty(key, value);
    }

    public static void reportScreen(String name) {
        successCount++;
    }

    public static void reportEvent(String name, String value) {
        successCount++;
    }

    /**
     * How many screens and events were reported since the app started.
     */
    public static int getSuccessCount() {
        return successCount;
    }

    public static String getBackendState() {
        return backend.getName();
    }
}

/*
 * Drives the paywall flow around shared static state. init runs once: it starts the resource fetch
 * and wires WebSession to a PurchaseManager backend and to this class's purchase and restore
 * handlers. showProductDialog asks for premium status, and only for a non-premium user does it
 * load products and show a PaywallFragment, kept in premiumDialog. Purchase and restore results
 * re-check premium status before messages are shown. dialogCallback runs once when the OK button
 * of showMessage is pressed, or when BillingListener closes the paywall; both then clear it.
 */
package app.billing;

import app.dialog.PaywallFragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obnenia.clipglider3.StringRes;

import java.util.List;
import java.util.Locale;

public abstract class BillingDialogs {
    private static String legalText = "";
    static PaywallFragment premiumDialog;
    public static BillingProvider.PurchaseCallback dialogCallback;
    public static void showMessage(Activity activity, String text) {
        androidx.appcompat.app.AlertDialog.Builder builder = new
                androidx.appcompat.app.AlertDialog.Builder(activity);

        builder.setMessage(text);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                // The done callback fires at most once. It is cleared after running, so a later
                // dialog does not repeat it.
                if (dialogCallback != null) {
                    dialogCallback.onDone();
                }
                dialogCallback = null;
            }
        });
        androidx.appcompat.app.AlertDialog alert = builder.create();

        alert.show();
    }

    public static void showNotPremium(Activity activity) {
        // Shows the restored-premium message; onRestoreChecked calls this when the re-check finds
        // the user premium.
        showMessage(activity, getString(StringRes.MSG_PREMIUM_RESTORED));
    }

    public static boolean isSupported() {
        return PurchaseManager.isBillingEnabled();
    }

    public static Context getContext() {
        return WebSession.getAppContext();
    }


    public static String getString(int id) {
        return getContext().getResources().getString(id);
    }

    private static boolean initialized;
    private static boolean legalInitialized;
    /**
     * Only the first call does anything. The purchase and restore handlers keep the activity
     * passed to that call, though they resolve the current one when they run.
     */
    public static void init(Activity activity) {
        if (initialized) {
            return;
        }
        initialized = true;
        AccountManager.fetchResources();
        // inject payment handler
        WebSession.setApplication(activity.getApplication());
        WebSession.setBackend(new PurchaseManager());
        WebSession.initialize(activity);
        // inject purchase and restore callbacks
        WebSession.purchaseCallback = (data, error) -> BillingDialogs.onPurchased(activity, data, error);
        WebSession.restoreCallback = (data, error) -> BillingDialogs.onRestored(activity, data, error);

        initLegalText();
    }

    private static void initLegalText() {
        if (legalInitialized) {
            return;
        }
        legalInitialized = true;

        // These are static fields of PaywallFragment, so they must be set before any paywall is
        // created.
        PaywallFragment.showPrices = true;
        PaywallFragment.title = getString(StringRes.PAYWALL_TITLE);
        PaywallFragment.subtitle = getString(StringRes.PAYWALL_SUBTITLE);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 55; i++) {
            sb.append("privacy policy text example ");
        }
        legalText = sb.toString();
    }

    private static void onProductsLoaded(
            BillingProvider.PurchaseCallback callback,
            Activity activity,
            List products,
            BillingError error) {
        // Errors are dropped with no message. callback.onDone runs before the paywall is built,
        // not after the user closes it.
        if (error == null) {
            if (callback != null) {
                callback.onDone();
            }

            WebSession.preparePaywall();
            // The two fetched resources are passed in reverse order: resource 1 first, then
            // resource 0.
            premiumDialog = new PaywallFragment(activity, new BillingListener(), null, products, AccountManager.getResource1(), AccountManager.getResource0());

            // The new paywall is registered as WebSession's billing listener, replacing any
            // earlier one.
            WebSession.setBillingListener(premiumDialog);

            premiumDialog.showDialog();
        }
    }

    private static void onPremiumChecked(BillingProvider.PurchaseCallback callback, Activity activity, boolean result, BillingError error) {
        if (error == null) {
            // Products are loaded only when the check succeeds and reports non-premium; a premium
            // user sees nothing.
            if (!result) {
                WebSession.loadProducts((data, err) -> onProductsLoaded(callback, activity, data, err));
            }
        }
    }

    private static void dismissPremiumDialog() {
        // Stops the countdown and drops the reference; isPremiumDialogShowing then reports false.
        if (premiumDialog != null) {
            premiumDialog.stopCountdown();
            premiumDialog = null;
        }
    }

    private static void onPurchaseChecked(Activity activity, boolean result, BillingError error) {
        if (error == null) {
            // The reference is dropped after any successful check, but the purchase-done message
            // appears only when the user is now premium.
            dismissPremiumDialog();

            if (result) {
                showMessage(activity, getString(StringRes.MSG_PURCHASE_DONE));
            }
        }
    }

    private static void onPurchased(Activity activity, Object data, BillingError error) {
        // CurrentActivity.resolve returns the stored current activity whatever it is given, so the
        // dialogs attach to that activity.
        Activity context = CurrentActivity.resolve(activity);
        if (error != null) {

            Toast.makeText(getContext(),"got some error purchasing: " + error.message, Toast.LENGTH_LONG).show();
        } else {

            // A purchase without error is confirmed by a fresh premium check instead of being
            // trusted directly.
            WebSession.checkPremium((checkData, checkError) -> onPurchaseChecked(context, checkData, checkError));
        }
    }

    private static void onRestoreChecked(Activity activity, boolean results, BillingError error) {
        if (error == null) {
            // A restore that finds premium closes out the paywall and confirms. Otherwise a
            // not-premium dialog explains why.
            if (results) {
                dismissPremiumDialog();
                showNotPremium(activity);
            } else {
                showPremiumDialog(activity);
            }
        }
    }

    private static void onRestored(Activity activity, Object data, BillingError error) {
        Activity context = CurrentActivity.resolve(activity);
        if (error != null) {

            Toast.makeText(getContext(),"got some error purchasing: " + error.message, Toast.LENGTH_LONG).show();
        } else {

            WebSession.checkPremium((checkData, checkError) -> onRestoreChecked(context, checkData, checkError));
        }
    }

    private static boolean promptShown = false;
    
    private static boolean isPremiumDialogShowing() {
        // All three parts are checked, because the fragment can exist before its dialog is created
        // or after the dialog is hidden.
        return premiumDialog != null && premiumDialog.getDialog() != null && premiumDialog.getDialog().isShowing();
    }

    public static void showPremiumFlow(Activity activity, BillingProvider.PurchaseCallback callback, BillingProvider.PurchaseCallback doneCallback) {
        init(activity);

        // The product dialog is requested before both delayed notices, which show only if the
        // paywall is up when their 2000 ms delay ends.
        showProductDialog(activity, callback, doneCallback);

        showRussianNotice(activity);

        // The billing notice appears 2000 ms later, only if the paywall is showing by then.
        // promptShown stops a second notice while one is open, and only its OK button resets it.
        if (WebSession.isBillingReady()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (promptShown || !isPremiumDialogShowing()) {
                        return;
                    }
                    promptShown = true;
                    Activity context = CurrentActivity.resolve(activity);
                    androidx.appcompat.app.AlertDialog.Builder builder = new
                            androidx.appcompat.app.AlertDialog.Builder(context);
                    builder.setMessage(getString(StringRes.MSG_BILLING_NOTICE));
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            promptShown = false;
                        }
                    });
                    androidx.appcompat.app.AlertDialog alert = builder.create();
                    alert.show();
                }
            }, 2000);
        }
    }

    private static void showRussianNotice(Activity activity) {
        String sku = BillingProvider.getPendingSku();
        // The pending SKU is compared with the literal codes "RUB" and "BYN"; any other value, or
        // null, counts as not matching.
        boolean isRuble = "RUB".equals(sku) || "BYN".equals(sku);
        // The notice is skipped whenever forced billing is on. Unlike the billing notice, it has
        // no promptShown guard, so each flow can show it again.
        if (!ForcedBilling.isForced()) {
            Locale locale = WebSession.getApplication().getResources().getConfiguration().getLocales().get(0);
            // Only the first locale's language code is checked. For example, a "ru" locale with a
            // null pending SKU schedules the notice.
            if (locale.getLanguage().equals("ru") && !isRuble) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // don't notify if we are not yet showing product premium selection dialog
                        if (!isPremiumDialogShowing()) {
                            return;
                        }

                        Activity context = CurrentActivity.resolve(activity);

                        androidx.appcompat.app.AlertDialog.Builder builder = new
                                androidx.appcompat.app.AlertDialog.Builder(context);
                        builder.setMessage(getString(StringRes.MSG_RUSSIAN_BILLING));
                        builder.setCancelable(true);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        androidx.appcompat.app.AlertDialog alert = builder.create();
                        alert.show();
                    }
                }, 2000);
            }
        }
    }

    public static void showProductDialog(Activity activity, BillingProvider.PurchaseCallback callback, BillingProvider.PurchaseCallback doneCallback) {
        init(activity);

        // A new check starts only when no paywall is visible, so repeated taps do not stack
        // paywalls.
        if (premiumDialog == null || premiumDialog.getDialog() == null || !premiumDialog.getDialog().isShowing()) {
            // Replaces any earlier done callback that has not fired.
            dialogCallback = doneCallback;

            // The countdown is set before the asynchronous check, so the paywall created later
            // reads 20.
            PaywallFragment.countdownSeconds = 20;
            WebSession.checkPremium((data, error) -> onPremiumChecked(callback, activity, data, error));        }

    }


    public static void setStatus(String reason) {
        WebSession.reportScreen(reason);
    }

    /**
     * Reports which paywall the GUI asked for.
     */
    public static void selectPaywall(String paywallId) {
        // For example, paywallId "main" is reported as "paywall/main".
        setStatus("paywall/" + paywallId);
    }

    public static void showPremiumDialog(Activity activity) {
        String errStr = WebSession.getBackendState();
        String messageStr;
        if (errStr != null) {
            // The backend state string is placed into the localized format string, which is
            // expected to contain one %s.
            messageStr = String.format(getString(StringRes.MSG_NOT_PREMIUM_WITH_STATE), errStr);
        } else {
            messageStr = getString(StringRes.MSG_NOT_PREMIUM);
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new
                androidx.appcompat.app.AlertDialog.Builder(activity);

        builder.setMessage(messageStr);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        androidx.appcompat.app.AlertDialog alert = builder.create();

        alert.show();
    }
}

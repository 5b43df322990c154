/*
 * Chooses between the inherited billing backend and an external web checkout. When
 * isBillingEnabled() is false, premium queries, purchases and restores go to the superclass;
 * otherwise the user needs a Google account held by the shared AccountManager. A call made with no
 * account stores pendingAction, plus the product and callback, and launches the sign-in intent
 * through profileLauncher; the result callback installed in onResume reads pendingAction to resume
 * purchase, restore, earn or promocode. With an account, signInSilently refreshes it and a URL
 * built by AccountManager is opened in an external app. A main-thread Handler then polls every 100
 * ms until the activity regains window focus, asks checkPremium, and reports the outcome with
 * dialogs and toasts; init must run first to create billing and signInOptions, and onResume before
 * any flow, since it sets activity, signInClient and profileLauncher.
 */
package app.billing;

import app.dialog.CountdownDialogFragment;
import app.dialog.PaywallFragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.obnenia.clipglider3.StringRes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PurchaseManager extends ApphudBillingBackend {
    static  String TAG2 = "AHEB";
    GoogleSignInOptions signInOptions;
    GoogleSignInClient signInClient;
    /**
     * Shared with WindowFocusTask, which reads it statically; created once in init, so every
     * method that touches it needs init to have run.
     */
    static  AccountManager billing;

    private String source;
    /**
     * Guards the one-time setup, so ForcedBilling.load and the AccountManager are created only
     * once; super.init and the rebuild of signInOptions still run on every init call.
     */
    private boolean initialized = false;

    /**
     * Set by onResume and read by getString and the earn dialog, so string lookups need a resumed
     * activity.
     */
    private Activity activity;
    /**
     * Paywall handed over by onProductsLoaded; its countdown is stopped before an external
     * purchase and when a signed-in flow confirms premium.
     */
    private PaywallFragment dialog;
    /**
     * One of "purchase", "restore", "earn" or "promocode", written just before the sign-in intent
     * is launched; the result callback calls equals on it, so it must be set before any sign-in
     * result arrives.
     */
    private String pendingAction;
    private String pendingProduct;
    private BillingProvider.ResultCallback pendingPurchaseCallback;
    private BillingProvider.ResultCallback pendingRestoreCallback;
    /**
     * Each entry is a character code multiplied by eight; init shifts each right by three bits to
     * build the string passed to requestIdToken.
     */
    private static final int[] keyCodesDefault = {432, 416, 416, 400, 416, 400, 456, 448, 408, 432, 424, 400, 360, 432, 920, 784, 432,
            848, 848, 904, 776, 816, 808, 400, 448, 912, 384, 888, 840, 424, 384, 824, 448, 928, 880, 800, 424, 800,
            880, 824, 448, 432, 784, 424, 440, 368, 776, 896, 896, 920, 368, 824, 888, 888, 824, 864, 808, 936, 920,
            808, 912, 792, 888, 880, 928, 808, 880, 928, 368, 792, 888, 872

    };
    /**
     * Used instead of the default table when the package name contains "clipglider"; it is decoded
     * the same way.
     */
    private static final int[] keyCodesClipglider = {424, 440, 408, 384, 424, 416, 392, 448, 440, 424, 408, 384, 360, 776, 896, 448, 928,
            872, 848, 808, 944, 400, 448, 928, 840, 840, 424, 928, 784, 408, 440, 904, 944, 392, 936, 776, 872, 416,
            424, 880, 776, 928, 792, 848, 776, 368, 776, 896, 896, 920, 368, 824, 888, 888, 824, 864, 808, 936, 920,
            808, 912, 792, 888, 880, 928, 808, 880, 928, 368, 792, 888, 872

    };

    /**
     * The value from BillingProvider.getPendingSku() is compared by calling equals on the
     * constants, so a null value gives false rather than throwing.
     */
    public static boolean isBillingEnabled() {
        if (ForcedBilling.isForced()) {
            return true;
        } else {
            String pendingSku2 = BillingProvider.getPendingSku();
            if ("RUB".equals(pendingSku2) || "BYN".equals(pendingSku2)) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void queryPremium(BillingProvider.BoolCallback callback) {
        // A signed-out user is reported as not premium with no error and without contacting
        // AccountManager.
        if (!isBillingEnabled()) {
            super.queryPremium(callback);
        } else {
            if (!billing.isSignedIn()) {
                callback.onResult(Boolean.valueOf(false), (BillingError) null);
            } else {
                billing.checkPremium(callback);
            }
        }
    }

    @Override
    public void init(Application app) {
        super.init(app);
        if (!initialized) {
            initialized = true;
            ForcedBilling.load(app);
            billing = new AccountManager();
        }
        // indexOf returns -1 when the package name lacks "clipglider", so a package such as
        // com.example.app takes the default table.
        int[] keyCodes = app.getPackageName().indexOf("clipglider") == -1 ? keyCodesDefault : keyCodesClipglider;
        StringBuffer sbuf = new StringBuffer();
        // every entry holds one character shifted left by three bits
        for (int i = 0; i < keyCodes.length; i++) {
            sbuf.append((char) (keyCodes[i] >> 3));
        }
        String s = sbuf.toString();
        // Accounts signed in with these options carry an ID token for the decoded string plus the
        // email address, which getName later returns.
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(s).requestEmail().build();
    }

    @Override
    public boolean canPurchase(Activity activity) {
        return PurchaseManager.isBillingEnabled();
    }

    @Override
    public String getName() {
        // Null whenever external billing is off, even if a Google account is signed in.
        return !isBillingEnabled() ? null : billing.getEmail();
    }

    private static void ignoreResult(Object result, BillingError e) {
    }

    /**
     * Builds one explicit intent per matching activity outside this app and then either launches
     * the original intent, shows a message, or opens a chooser with those targets. On a leanback
     * device myFramework becomes a single space, which matches no package, so this app's own
     * activities are offered too.
     */
    void startIntentChooser(Context context, Intent intent, String extra1) {

        PackageManager packageManager = context.getPackageManager();

        List<Intent> targetedIntents = new ArrayList<Intent>();
        Set<String> packageSet = new HashSet<String>();
        String myFramework = context.getPackageName();
        // Ignore refrences to the parent framework for Android TV
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK))
            myFramework = " ";

        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, 0);
        int chooserOptionCount = 0;

        if (!resInfos.isEmpty()) {
            for (ResolveInfo resInfo : resInfos) {
                if (resInfo.activityInfo.packageName.equals(myFramework)) {
                    continue;
                }
                Intent targetedIntent = new Intent(intent);
                targetedIntent.setPackage(resInfo.activityInfo.packageName);
                // The set removes duplicate packages, while chooserOptionCount and targetedIntents
                // count activities, so one package with two matching activities counts twice.
                packageSet.add(resInfo.activityInfo.packageName);
                chooserOptionCount++;

                targetedIntents.add(targetedIntent);

            }
        }

        // resolveActivity returns null when nothing matches and, when several activities match
        // with no default set, a system resolver entry that is not in packageSet, which sends
        // control to the chooser branch.
        ResolveInfo defaultAppResolveInfo = packageManager.resolveActivity(intent, 0);

        if (defaultAppResolveInfo != null && !packageSet.isEmpty()) {
            // The user's default handler is among the targets, so the plain intent is started and
            // the system opens that default.
            if (packageSet.contains(defaultAppResolveInfo.activityInfo.packageName)) {
                context.startActivity(intent);
            } else if (chooserOptionCount == 1 && packageSet.iterator().next().equals("com.android.tv.frameworkpackagestubs")) {
                // The cast requires the context to be an Activity; the message is shown when the
                // only target is the TV stub package, which cannot open the URL.
                BillingDialogs.showMessage((Activity) context, getString(StringRes.noAppToOpen));
            } else {
                // Removing the first entry is safe because a non-empty packageSet means at least
                // one targeted intent; with three browsers, the first becomes the chooser target
                // and the other two go into EXTRA_INITIAL_INTENTS.
                Intent chooserIntent = Intent.createChooser(targetedIntents.remove(0), extra1)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedIntents.toArray(new Parcelable[]{}));
                context.startActivity(chooserIntent);

            }
        } else {

            // Reached when nothing resolved or only this app matched; startActivity then throws
            // ActivityNotFoundException if no activity handles the URL.
            context.startActivity(intent);
        }

    }

    /**
     * Opens the URL, then waits for the user to come back before checking premium; the callback
     * passed on discards the result, so only the dialogs and toasts report it.
     */
    private void openUrlAndAwaitFocus(Activity activity, String url, String confirmationId) {
        Activity target = CurrentActivity.resolve(activity);
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));

        BillingProvider.ResultCallback resultCallback = ((b, e) -> {
            ignoreResult(b, e);
        });
        startIntentChooser(target, intent, getString(StringRes.chooseApp) );

        // The main looper keeps the polling and the dialogs it opens on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            // An error or a false result gives a long toast and reopens the premium flow; a true
            // result shows the confirmation message; the callback is told in each case.
            private void handleResult(Activity activity, BillingProvider.ResultCallback callback, boolean b, BillingError e) {
                if (e != null) {
                    callback.onResult(null, e);
                    Toast.makeText(BillingProvider.getContext(), getString(StringRes.premiumNotConfirmed), Toast.LENGTH_LONG).show();
                    BillingDialogs.showPremiumFlow(activity, null, BillingDialogs.dialogCallback);
                } else {
                    if (b) {
                        BillingDialogs.showMessage(activity, getString(StringRes.purchaseConfirmed));
                        callback.onResult(b, null);
                    } else {
                        callback.onResult(b, null);
                        Toast.makeText(BillingProvider.getContext(), getString(StringRes.premiumNotConfirmed), Toast.LENGTH_LONG).show();
                        BillingDialogs.showPremiumFlow(activity, null, BillingDialogs.dialogCallback);
                    }
                }
            }

            @Override
            public void run() {
                // The activity lacks window focus while the external app is in front, so the task
                // re-posts itself every 100 ms and checks premium only after the user returns.
                if (target.hasWindowFocus()) {
                    billing.checkPremium((b, e) -> handleResult(target, resultCallback, b, e));
                } else {
                    handler.postDelayed(this, 100);
                }
            }

        }, 100);
    }

    private void startEarn(Activity activity) {
        showEarnDialog(activity);
    }

    private void startPromocode(Activity activity) {
        showPromocodeDialog(activity);
    }





    private void showPromocodeDialog(Activity activity) {
        // The promocode page is the URL AccountManager builds, opened the same way as a product
        // page.
        String url = billing.buildPromoBody();
        WebSession.reportScreen("INTERNAL/promocode-dialog/");
        openUrlAndAwaitFocus(activity, url, "promocode");
    }

    private void startPurchase(String product, Activity activity, BillingProvider.ResultCallback callback) {
        String url = billing.buildProductBody(product);
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        WebSession.reportEvent("INTERNAL/buyAttempt/external/", product);
        // A failure to start any activity is swallowed, and focus polling still begins, so a check
        // still runs once the activity is focused.
        try {
            startIntentChooser(activity, intent, getString(StringRes.chooseApp));
        } catch (Exception e) {
        }
        Handler handler = new Handler(Looper.getMainLooper());
        // The same activity is passed both as the window to watch for focus and as the host for
        // result dialogs.
        handler.postDelayed(new WindowFocusTask(this, activity, activity, callback, handler), 100);
    }

    @Override
    public void purchase2(Activity activity, String product, BillingProvider.ResultCallback callback) {
        Activity target = CurrentActivity.resolve(activity);
        if (!isBillingEnabled()) {
            WebSession.reportEvent("INTERNAL/buyAttempt/native/", product);
            super.purchase2(target, product, callback);
            return;
        }
        // With no account, the product and callback are parked and sign-in is launched; if the
        // launch throws, the error is swallowed and the parked state stays until the next sign-in
        // result.
        if (billing.getAccount() == null) {
            pendingProduct = product;
            pendingPurchaseCallback = callback;
            pendingAction = "purchase";
            Intent intent = signInClient.getSignInIntent();
            try {
                this.profileLauncher.launch(intent);
            } catch (Exception e) {
            }
        } else {
            if (dialog != null) {
                dialog.stopCountdown();
            }
            // The account is refreshed silently first, and the purchase starts only if that
            // succeeds.
            signInSilently(target, () -> startPurchase(product, target, callback));
        }
    }

    /**
     * Creates a fresh client on each call and stores it in signInClient, which the sign-in intents
     * in purchase2, restorePurchases, earn and promocode rely on.
     */
    private void signInSilently(Activity activity, BillingProvider.PurchaseCallback callback) {

        signInClient = GoogleSignIn.getClient(activity, signInOptions);

        try {
            Task<GoogleSignInAccount> task = signInClient.silentSignIn();
            // An already completed task lets the continuation run synchronously; otherwise the
            // listener is tied to the activity's lifecycle.
            if (task.isSuccessful()) {
                GoogleSignInAccount account = task.getResult();
                billing.setAccount(account);
                callback.onDone();
            } else {
                task.addOnCompleteListener(activity, (task2) -> onSilentSignIn(callback, task2));
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * On failure the account is not updated and the continuation never runs, so the user sees no
     * further step.
     */
    private static void onSilentSignIn(BillingProvider.PurchaseCallback callback, Task<GoogleSignInAccount> task) {
        if (task.isSuccessful()) {
            GoogleSignInAccount account = task.getResult();
            billing.setAccount(account);
            callback.onDone();
        }
    }

    public String getString(int resId) {
        // Uses the activity stored by onResume, not the one passed to the calling flow.
        return this.activity.getResources().getString(resId);
    }

    @Override
    public void restorePurchases(Activity activity, BillingProvider.ResultCallback callback) {
        if (!isBillingEnabled()) {
            WebSession.reportScreen("INTERNAL/restorePurchases/native");
            super.restorePurchases(activity, callback);
            return;
        }
        WebSession.reportScreen("INTERNAL/restorePurchases/external");
        // An existing account makes restore report at once with a null result and no error;
        // otherwise the callback is parked and sign-in is launched.
        if (billing.getAccount() == null) {
            pendingRestoreCallback = callback;
            pendingAction = "restore";
            Intent intent = signInClient.getSignInIntent();
            try {
                profileLauncher.launch(intent);
            } catch (Exception e) {
            }
        } else {
            callback.onResult(null, null);
        }
    }

    private static void doNothing() {
    }

    private void showEarnDialog(Activity activity) {
        // The value returned by buildIdTokenBody is not kept here; the dialog after it is
        // scheduled 100 ms later on the main thread.
        billing.buildIdTokenBody();
        WebSession.reportScreen("INTERNAL/earn-dialog/");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The countdown dialog appears only when earn was called with a null source or
                // with "newtab".
                if (source == null || source.equals("newtab")) {
                    new CountdownDialogFragment(PurchaseManager.this.activity, AccountManager.getResource2()).showDialog();
                }
            }
        }, 100);
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        this.activity = activity;
        signInSilently(activity, () -> doNothing());
        PaywallBootstrap.resultCallback = new ActivityResultCallback() {
            public boolean handled = false;


            // A false result with no error resumes the parked action, and a true result shows
            // thanks and stops the paywall countdown; an error shows nothing.
            private void completeFlow(Activity activity, boolean b, BillingError e) {
                // pending resume
                if (e == null && !b) {
                    if (pendingAction.equals("purchase")) {
                        if (pendingPurchaseCallback != null && pendingProduct != null) {
                            // Now that the account is set, purchase2 takes its signed-in branch
                            // and opens the external checkout; the parked product and callback are
                            // cleared afterwards so a later result cannot repeat the purchase.
                            purchase2(activity, pendingProduct, pendingPurchaseCallback);
                            pendingPurchaseCallback = null;
                            pendingProduct = null;
                        }
                    } else if (pendingAction.equals("restore")) {
                        // With the account now set, restorePurchases reports a null result with no
                        // error straight away.
                        restorePurchases(activity, pendingRestoreCallback);
                    } else if (pendingAction.equals("earn")) {

                    }
                }
                if (e == null && b) {
                    // Fallback text for a confirmed "earn" or "promocode" action, which have no
                    // localized message here.
                    String resultStr = "Thank you!";
                    if (null != dialog) {
                        dialog.stopCountdown();
                    }
                    if (pendingAction.equals("purchase")) {
                        resultStr = getString(StringRes.purchaseThanks);
                    }
                    if (pendingAction.equals("restore")) {
                        resultStr = getString(StringRes.purchasesRestored);
                    }
                    BillingDialogs.showMessage(activity, resultStr);

                }
            }

            @Override
            public void onActivityResult(Object result) {
                handleProfileResult((ActivityResult) result);
            }

            public void handleProfileResult(ActivityResult result) {
                // A cancelled or failed sign-in is ignored and leaves the pending fields as they
                // were.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                    try {
                        // getResult throws ApiException when sign-in failed; that return ends
                        // handling without resuming anything.
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        billing.setAccount(account);
                        account.getDisplayName();
                        String email1 = account.getEmail();

                        // Purchase and restore first check premium, so a user who already has it
                        // gets the thanks message instead of checkout.
                        if (pendingAction.equals("purchase") || pendingAction.equals("restore")) {
                            queryPremium((b, e) -> this.completeFlow(activity, b, e));
                        }
                        if (pendingAction.equals("earn")) {
                            showEarnDialog(PurchaseManager.this.activity);
                        }
                        if (pendingAction.equals("promocode")) {
                            showPromocodeDialog(PurchaseManager.this.activity);
                        }
                    } catch (ApiException e) {
                        return;
                    }
                }
            }
        };
        this.profileLauncher = PaywallBootstrap.resultLauncher;;
    }

    /**
     * Null until onResume runs; the launch calls catch any exception it causes.
     */
    private ActivityResultLauncher<Intent> profileLauncher;

    @Override
    public void onProductsLoaded(PaywallFragment paywall) {
        dialog = paywall;
    }

    @Override
    public void earn(Activity activity, String source) {
        // Stored for showEarnDialog, which runs 100 ms later and reads this field.
        this.source = source;

        if (billing.getAccount() == null) {
            pendingAction = "earn";
            Intent intent = signInClient.getSignInIntent();
            try {
                this.profileLauncher.launch(intent);
            } catch (Exception e) {
            }
        } else {
            signInSilently(activity, () -> startEarn(activity));
        }
    }

    @Override
    public void promocode(Activity activity, String source) {
        // Stored in the same field that decides whether the earn countdown dialog appears.
        this.source = source;

        if (billing.getAccount() == null) {
            pendingAction = "promocode";
            Intent intent = signInClient.getSignInIntent();
            try {
                this.profileLauncher.launch(intent);
            } catch (Exception e) {
            }
        } else {
            signInSilently(activity, () -> startPromocode(activity));
        }
    }
}

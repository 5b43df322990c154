/*
 * Runs the native paywall under a Russian locale with the antislowdown setting, set up anew before
 * each test. Tests open the paywall from GUI messages or BillingDialogs.showPremiumFlow. They
 * check the billing notice two seconds later, the product options and savings label, the countdown
 * that reveals Continue, and the privacy and terms texts that pause it. The store's premium answer
 * is checked in purchase and restore. Store state comes from Apphud's product list and premium
 * flag, which setup and tests set directly; the default locale is restored after each test.
 */
package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.billing.BillingDialogs;
import app.dialog.MessageDialogFragment;
import app.dialog.PaywallFragment;

import com.apphud.sdk.Apphud;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaywallTest {
    private final Locale locale = Locale.getDefault();
    private MainActivity activity;
    private WebView tab;

    /**
     * A Russian-speaking user with the antislowdown setting: the proxy allowlist lets the native
     * paywall open. The store holds a monthly and a yearly product; the user has not paid.
     */
    @Before
    public void startWithThePaywallAllowed() {
        // Products are added only when the list is empty, so repeated setups do not add them
        // twice.
        if (Apphud.INSTANCE.products().isEmpty()) {
            Apphud.INSTANCE.addProduct(new Apphud.Product("month", "1 month", "$3.99", 3990000, "USD", 30));
            Apphud.INSTANCE.addProduct(new Apphud.Product("year", "1 year", "$29.99", 29990000, "USD", 365));
        }
        // Reset because some tests turn premium access on.
        Apphud.INSTANCE.setPremiumAccess(false);
        // Set before start so the activity is built under the Russian locale.
        Locale.setDefault(new Locale("ru"));
        activity = AppHarness.start();
        AppHarness.pageFinished(AppHarness.gui());
        AppHarness.post(AppHarness.gui(), " {'antislowdown':true}");
        AppHarness.post(AppHarness.gui(), "cg://x?action=directopen&tourl=https%3A%2F%2Fexample.org%2F");
        // The tab page is where the paywall's shown and dismissed events are checked.
        tab = AppHarness.currentTab();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be an older dismissed one, so it must still be showing.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Two seconds after a paywall opens, the billing notice shows over it; the user taps its OK.
     */
    private void closeBillingNotice() {
        pass(2);
        assertEquals(activity.getString(StringRes.MSG_BILLING_NOTICE), latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theGuiOpensThePaywallWithTheProductsAndACountdownOrSaysItIsUnavailable() {
        AppHarness.post(AppHarness.gui(), "cg://x?action=open-paywall-or-complain");
        // Without enough use the GUI gets a refusal dialog and no paywall.
        assertEquals("too early in the app's use", activity.getString(StringRes.paywall_unavailable), latestDialogMessage());
        assertNull(AppHarness.showing(PaywallFragment.class));

        // Seventy clip events are enough for the same request to open the paywall.
        for (int i = 0; i < 70; i++) app.billing.WebSession.reportEvent("clip", null);
        AppHarness.post(AppHarness.gui(), "cg://x?action=openpaywall&tourl=main");
        View paywall = AppHarness.showing(PaywallFragment.class).getView();
        assertTrue(ScriptLog.told(tab, "obnenia_clipglider_on_paywall_shown"));
        assertEquals(activity.getString(StringRes.PAYWALL_TITLE), text(paywall, IdRes.paywallTitle));
        assertEquals(activity.getString(StringRes.PAYWALL_SUBTITLE), text(paywall, IdRes.paywallSubtitle));
        // The notice sits over the paywall and is closed before the options are used.
        closeBillingNotice();

        ViewGroup options = paywall.findViewById(IdRes.paywallOptions);
        assertEquals(2, options.getChildCount());
        View month = options.getChildAt(0);
        View year = options.getChildAt(1);
        assertEquals("1 year", text(year, IdRes.optionTitle));
        assertEquals("$29.99", text(year, IdRes.optionPrice));
        // 38% agrees with a per-day price comparison: 29.99/365 ≈ 0.0822 against 3.99/30 = 0.133
        // gives a ratio of about 0.618. Comparing twelve months' price instead gives about 37%.
        assertEquals("Save 38%", text(year, IdRes.optionSave));
        assertTrue(text(year, IdRes.optionPerPeriod).endsWith(" a month"));
        assertEquals(View.VISIBLE, year.findViewById(IdRes.optionPerPeriod).getVisibility());
        assertEquals("the month is the base price", View.GONE, month.findViewById(IdRes.optionSave).getVisibility());

        assertTrue(text(paywall, IdRes.paywallCountdown).startsWith(activity.getString(StringRes.paywallCountdown) + " "));
        // Continue stays invisible until the countdown ends. After 21 s it shows, as does Close.
        assertEquals(View.INVISIBLE, paywall.findViewById(IdRes.paywallContinue).getVisibility());
        pass(21);
        assertEquals(View.VISIBLE, paywall.findViewById(IdRes.paywallContinue).getVisibility());
        assertEquals(View.VISIBLE, paywall.findViewById(IdRes.paywallClose).getVisibility());

        paywall.findViewById(IdRes.paywallContinue).performClick();
        assertNull(AppHarness.showing(PaywallFragment.class));
        // Continue dismisses the paywall and tells the tab's page.
        assertTrue(ScriptLog.told(tab, "obnenia_clipglider_on_paywall_dismissed"));
        // A bare "open-paywall" message also opens it.
        AppHarness.post(AppHarness.gui(), "open-paywall");
        AppHarness.showing(PaywallFragment.class).getView().findViewById(IdRes.paywallClose).performClick();
        // Logging the tour as completed opens the paywall again. The click below would throw if it
        // were not showing.
        AppHarness.post(AppHarness.gui(), "cg://x?action=log-gui-action&tourl=tour-completed");
        AppHarness.showing(PaywallFragment.class).getView().findViewById(IdRes.paywallClose).performClick();
    }

    @Test
    public void thePaywallButtonsShowTheTextsBuyRestoreAndClose() {
        int[] done = {0};
        // done counts completions of the flow, which Close triggers.
        BillingDialogs.showPremiumFlow(activity, null, () -> done[0]++);
        View paywall = AppHarness.showing(PaywallFragment.class).getView();
        assertEquals("help is for external billing", View.GONE, paywall.findViewById(IdRes.paywallHelp).getVisibility());
        // With native billing, help is hidden, and the Russian billing notice must not mention its
        // label.
        assertFalse("the Russian notice of native billing names no hidden button",
                activity.getString(StringRes.MSG_RUSSIAN_BILLING).contains(text(paywall, IdRes.paywallHelp)));
        closeBillingNotice();

        paywall.findViewById(IdRes.paywallPrivacy).performClick();
        View privacy = AppHarness.showing(MessageDialogFragment.class).getView();
        assertEquals(activity.getString(StringRes.paywallPrivacyTitle), text(privacy, IdRes.messageTitle));
        // Opening privacy also loads the internal legal page in the current tab.
        assertEquals("/INTERNAL/legal/privacy", Uri.parse(AppHarness.currentTab().getUrl()).getPath());
        String countdown = text(paywall, IdRes.paywallCountdown);
        pass(3);
        // While the text is open the countdown does not move. Two seconds after closing it, it has
        // changed.
        assertEquals("the countdown waits for the text", countdown, text(paywall, IdRes.paywallCountdown));
        privacy.findViewById(IdRes.closeButton).performClick();
        pass(2);
        assertNotEquals(countdown, text(paywall, IdRes.paywallCountdown));

        paywall.findViewById(IdRes.paywallTerms).performClick();
        View terms = AppHarness.showing(MessageDialogFragment.class).getView();
        assertEquals(activity.getString(StringRes.paywallTermsTitle), text(terms, IdRes.messageTitle));
        terms.findViewById(IdRes.closeButton).performClick();

        ((ViewGroup) paywall.findViewById(IdRes.paywallOptions)).getChildAt(0).performClick();
        // With premium off in the store, buying the month fails with a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("purchase refused"));
        paywall.findViewById(IdRes.paywallRestore).performClick();
        assertEquals(activity.getString(StringRes.MSG_NOT_PREMIUM), latestDialogMessage());

        paywall.findViewById(IdRes.paywallClose).performClick();
        // Close calls the completion callback exactly once.
        assertEquals(1, done[0]);
        assertNull(AppHarness.showing(PaywallFragment.class));

        // A message dialog showing when the activity is recreated (rotation) comes back, empty.
        BillingDialogs.showPremiumFlow(activity, null, null);
        AppHarness.showing(PaywallFragment.class).getView().findViewById(IdRes.paywallPrivacy).performClick();
        AppHarness.controller.recreate();
        assertNotNull(AppHarness.showing(MessageDialogFragment.class));
    }

    @Test
    public void whatTheStoreSaysPremiumEndsInThePurchaseAndRestoreMessages() {
        boolean[] premium = {true};
        // Starting from true makes the assertion show the callback ran with false.
        app.billing.WebSession.checkPremium((result, error) -> premium[0] = result);
        assertFalse("the store answers unpaid", premium[0]);

        BillingDialogs.showPremiumFlow(activity, null, null);
        View paywall = AppHarness.showing(PaywallFragment.class).getView();
        // Turned on only after the paywall is shown, so Restore is what finds it.
        Apphud.INSTANCE.setPremiumAccess(true);
        paywall.findViewById(IdRes.paywallRestore).performClick();
        assertEquals(activity.getString(StringRes.MSG_PREMIUM_RESTORED), latestDialogMessage());
        // The page is told premium is active.
        assertTrue(ScriptLog.told(AppHarness.gui(), "on_trial_status_updated({'is_premium':1,"));
        assertNull(AppHarness.showing(PaywallFragment.class));

        Apphud.INSTANCE.setPremiumAccess(false);
        BillingDialogs.showPremiumFlow(activity, null, null);
        paywall = AppHarness.showing(PaywallFragment.class).getView();
        Apphud.INSTANCE.setPremiumAccess(true);
        ((ViewGroup) paywall.findViewById(IdRes.paywallOptions)).getChildAt(1).performClick();
        assertEquals(activity.getString(StringRes.MSG_PURCHASE_DONE), latestDialogMessage());
        assertNull(AppHarness.showing(PaywallFragment.class));
    }
}

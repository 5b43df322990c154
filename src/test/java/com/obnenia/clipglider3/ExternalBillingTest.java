/*
 * Checks when external billing switches on and follows the purchase path in a rouble-priced store.
 * PurchaseManager.isBillingEnabled depends on the forced flag and the pending SKU currency, so the
 * first test resets the flag when it is done. The second test starts from a link whose sessid and
 * pwlid fill the referral, then opens the paywall from the GUI. Both buying and "later" go through
 * Google sign-in, and "later" ends in the earn countdown dialog.
 */
package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.billing.BillingProvider;
import app.billing.ForcedBilling;
import app.billing.PurchaseManager;
import app.dialog.CountdownDialogFragment;
import app.dialog.PaywallFragment;

import com.apphud.sdk.Apphud;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ExternalBillingTest {

    @Test
    public void externalBillingIsOnWhenForcedOrTheStoreTakesRublesOrBelarusianRubles() {
        // Sets a known starting state, since the flag may hold a value from earlier code.
        ForcedBilling.setForced(false);
        BillingProvider.setPendingSku("USD");
        assertFalse(PurchaseManager.isBillingEnabled());
        BillingProvider.setPendingSku("RUB");
        assertTrue(PurchaseManager.isBillingEnabled());
        BillingProvider.setPendingSku("BYN");
        assertTrue(PurchaseManager.isBillingEnabled());
        // A null currency counts as not enabled.
        BillingProvider.setPendingSku(null);
        assertFalse(PurchaseManager.isBillingEnabled());
        ForcedBilling.setForced(true);
        assertTrue(PurchaseManager.isBillingEnabled());
        // Restored so that later tests are not forced.
        ForcedBilling.setForced(false);
    }

    @Test
    public void aStoreInRublesAsksForAGoogleAccountThenLaterShowsTheEarnCountdown() {
        // A RUB-priced product is enough to enable billing without forcing it, as asserted below.
        Apphud.INSTANCE.addProduct(new Apphud.Product("month", "1 month", "299 RUB", 299000000, "RUB", 30));
        MainActivity activity = AppHarness.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/open?sessid=S1&pwlid=P1")));
        assertEquals("S1", BillingProvider.referral.getAffiliateId());
        assertEquals("P1", BillingProvider.referral.getReferrerCode());
        assertTrue(PurchaseManager.isBillingEnabled());

        AppHarness.pageFinished(AppHarness.gui());
        // Seventy clip events get past the paywall's "too early in the app's use" refusal seen in
        // PaywallTest.
        for (int i = 0; i < 70; i++) app.billing.WebSession.reportEvent("clip", null);
        AppHarness.post(AppHarness.gui(), "cg://x?action=openpaywall&tourl=main");
        View paywall = AppHarness.showing(PaywallFragment.class).getView();
        assertEquals("help (promo code) is for external billing", View.VISIBLE, paywall.findViewById(IdRes.paywallHelp).getVisibility());

        ((ViewGroup) paywall.findViewById(IdRes.paywallOptions)).getChildAt(0).performClick();
        // Choosing a product starts sign-in for a result instead of a purchase.
        ShadowActivity.IntentForResult buySignIn = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue("buying needs a Google account first", buySignIn.intent.getComponent().getClassName().contains("SignIn"));

        // "Later" also starts sign-in. Its result carries the signed-in account.
        paywall.findViewById(IdRes.paywallLater).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, AppHarness.signedIn("user@example.org"));
        // The countdown shows after a delay, so the looper's clock is advanced 150 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        CountdownDialogFragment earn = AppHarness.showing(CountdownDialogFragment.class);
        assertNotNull(earn);
        String label = ((TextView) earn.getView().findViewById(IdRes.countdownText)).getText().toString();
        assertTrue(label.startsWith(activity.getString(StringRes.countdownLabel)));
        // The backend state takes the signed-in email.
        assertEquals("user@example.org", app.billing.WebSession.getBackendState());
    }
}

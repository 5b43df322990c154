/*
 * Follows the promo-code path when external billing is forced through the forced_optbilling
 * preference before start. Tapping help signs the user in, then opens a browser page. That page's
 * query carries the account's id token, the affiliate id from the launch link's sessid, the app
 * version and the package name. Regaining window focus runs the premium check, and the test waits
 * for its failure toast with the paywall still showing.
 */
package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import app.billing.BillingDialogs;
import app.dialog.PaywallFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import settings.PrefsProvider;

@RunWith(RobolectricTestRunner.class)
public class ExternalPromoCodeTest {

    @Test
    public void forcedExternalBillingSignsInThenOpensThePromoCodePageAndChecksPremiumOnReturn() throws Exception {
        // commit() writes synchronously, so the value is in place before start reads it.
        PrefsProvider.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("forced_optbilling", true).commit();
        MainActivity activity = AppHarness.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/open?sessid=S1&pwlid=P1")));
        BillingDialogs.showPremiumFlow(activity, null, null);
        View paywall = AppHarness.showing(PaywallFragment.class).getView();

        paywall.findViewById(IdRes.paywallHelp).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, AppHarness.signedIn("user@example.org"));

        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        Uri promo = page.getData();
        assertEquals("id-token", promo.getQueryParameter("idToken"));
        // The launch link's sessid reaches the page as affiliateId.
        assertEquals("S1", promo.getQueryParameter("affiliateId"));
        assertEquals("2.4.12", promo.getQueryParameter("appVersion"));
        assertEquals(activity.getPackageName(), promo.getQueryParameter("androidPackage"));

        // Back in the app, the premium check runs; its server can't be reached here, so premium
        // stays unconfirmed and the paywall is offered again.
        AppHarness.controller.windowFocusChanged(true);
        String unconfirmed = activity.getString(StringRes.premiumNotConfirmed);
        // Each round sleeps 100 ms of real time and advances the main looper 100 ms. Work outside
        // the looper gets real time, and posted results get run. The wait ends early once the
        // toast appears and is capped at 600 rounds, about a minute.
        for (int i = 0; i < 600 && !unconfirmed.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Fails here if the toast never appeared within the cap.
        assertEquals(unconfirmed, ShadowToast.getTextOfLatestToast());
        assertTrue(AppHarness.showing(PaywallFragment.class) != null);
    }
}

/*
 * Maps the app's string resources to constants under the names the code reads them by. It covers
 * the paywall texts, the certificate error dialog, the billing and premium messages, the app
 * chooser and the countdown. The generated R ids stay behind these names, so a renamed resource
 * changes only the right-hand side here.
 */
package com.obnenia.clipglider3;

/**
 * The string resources, under the names the code reads them by.
 */
public final class StringRes {
    public static final int paywall_unavailable = R.string.paywall_unavailable;
    public static final int old_webview_warning = R.string.old_webview_warning;
    /**
     * The ssl_ strings cover four named certificate problems, a generic fallback, and the dialog's
     * prefix, url line, question and two buttons.
     */
    public static final int ssl_not_yet_valid = R.string.ssl_not_yet_valid;
    public static final int ssl_expired = R.string.ssl_expired;
    public static final int ssl_id_mismatch = R.string.ssl_id_mismatch;
    public static final int ssl_untrusted = R.string.ssl_untrusted;
    public static final int ssl_error_generic = R.string.ssl_error_generic;
    public static final int ssl_error_prefix = R.string.ssl_error_prefix;
    public static final int ssl_error_url = R.string.ssl_error_url;
    public static final int ssl_error_question = R.string.ssl_error_question;
    public static final int ssl_proceed = R.string.ssl_proceed;
    public static final int ssl_cancel = R.string.ssl_cancel;
    /**
     * These name the app chooser title and the message shown when no app can open something.
     */
    public static final int chooseApp = R.string.choose_app;
    public static final int noAppToOpen = R.string.no_app_to_open;
    public static final int premiumNotConfirmed = R.string.premium_not_confirmed;
    public static final int purchaseConfirmed = R.string.purchase_confirmed;
    public static final int purchaseThanks = R.string.purchase_thanks;
    public static final int purchasesRestored = R.string.purchases_restored;
    /**
     * The MSG_ and PAYWALL_ constants keep upper-case names, though they point at lower-case
     * resources.
     */
    public static final int MSG_BILLING_NOTICE = R.string.billing_notice;
    public static final int MSG_NOT_PREMIUM = R.string.not_premium;
    public static final int MSG_NOT_PREMIUM_WITH_STATE = R.string.not_premium_with_state;
    public static final int MSG_PREMIUM_RESTORED = R.string.premium_restored;
    public static final int MSG_PURCHASE_DONE = R.string.purchase_done;
    public static final int MSG_RUSSIAN_BILLING = R.string.russian_billing;
    public static final int PAYWALL_TITLE = R.string.paywall_title;
    public static final int PAYWALL_SUBTITLE = R.string.paywall_subtitle;
    /**
     * The three URL_RESOURCE_ entries point at the terms, privacy and earn url strings, in that
     * order.
     */
    public static final int URL_RESOURCE_0 = R.string.url_terms;
    public static final int URL_RESOURCE_1 = R.string.url_privacy;
    public static final int URL_RESOURCE_2 = R.string.url_earn;
    /**
     * The countdown and paywall texts; paywallPercent and paywallSave go with the option rows'
     * savings label.
     */
    public static final int countdownLabel = R.string.countdown_label;
    public static final int paywallCountdown = R.string.paywall_countdown;
    public static final int paywallPrivacyTitle = R.string.paywall_privacy_title;
    public static final int paywallPerPeriod = R.string.paywall_per_period;
    public static final int paywallTermsTitle = R.string.paywall_terms_title;
    public static final int paywallSave = R.string.paywall_save;
    public static final int paywallPercent = R.string.paywall_percent;
}

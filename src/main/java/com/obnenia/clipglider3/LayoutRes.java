package com.obnenia.clipglider3;

/**
 * The layouts, under the names the code inflates them by.
 */
public final class LayoutRes {
    public static final int main = R.layout.activity_main;
    public static final int tab_webview = R.layout.tab_webview;
    public static final int countdownDialog = R.layout.countdown_dialog;
    public static final int messageDialog = R.layout.message_dialog;
    public static final int paywall = R.layout.paywall;
    public static final int paywallOption = R.layout.paywall_option;
}

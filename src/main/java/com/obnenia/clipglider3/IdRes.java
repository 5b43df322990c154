package com.obnenia.clipglider3;

/**
 * The view ids, under the names the code finds them by.
 */
public final class IdRes {
    public static final int guiWebView = R.id.guiWebView;
    public static final int backWebView = R.id.backWebView;
    public static final int tabContainer = R.id.tabContainer;
    public static final int closeButton = R.id.closeButton;
    public static final int countdownTitle = R.id.countdownTitle;
    public static final int countdownMessage = R.id.countdownMessage;
    public static final int countdownText = R.id.countdownText;
    public static final int okButton = R.id.okButton;
    public static final int messageTitle = R.id.messageTitle;
    public static final int messageBody = R.id.messageBody;
    public static final int c = R.id.paywallClose;
    public static final int d = R.id.paywallContinue;
    public static final int e = R.id.paywallCountdown;
    public static final int f = R.id.paywallHelp;
    public static final int g = R.id.paywallLater;
    public static final int h = R.id.paywallPrivacy;
    public static final int n = R.id.paywallTerms;
    public static final int o = R.id.paywallOptions;
    public static final int p = R.id.paywallRestore;
    public static final int r = R.id.paywallSubtitle;
    public static final int t = R.id.paywallTitle;
    public static final int l = R.id.optionPrice;
    public static final int m = R.id.optionPerPeriod;
    public static final int q = R.id.optionSave;
    public static final int s = R.id.optionTitle;
}

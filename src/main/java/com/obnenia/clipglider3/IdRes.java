/*
 * Maps the layouts' view ids to constants grouped by screen: the main activity's WebViews and tab
 * container, the countdown and message dialogs, the paywall, and the views of a paywall option
 * row. Code refers to these names, while the generated R ids stay behind them.
 */
package com.obnenia.clipglider3;

/**
 * The view ids, under the names the code finds them by.
 */
public final class IdRes {
    public static final int guiWebView = R.id.guiWebView;
    /**
     * MainActivity passes this one WebView to WebHost.initWebView in two parameter positions.
     */
    public static final int backWebView = R.id.backWebView;
    /**
     * The container that the tab WebViews are shown in over the GUI.
     */
    public static final int tabContainer = R.id.tabContainer;
    public static final int closeButton = R.id.closeButton;
    public static final int countdownTitle = R.id.countdownTitle;
    public static final int countdownMessage = R.id.countdownMessage;
    public static final int countdownText = R.id.countdownText;
    public static final int okButton = R.id.okButton;
    public static final int messageTitle = R.id.messageTitle;
    public static final int messageBody = R.id.messageBody;
    public static final int paywallClose = R.id.paywallClose;
    public static final int paywallContinue = R.id.paywallContinue;
    public static final int paywallCountdown = R.id.paywallCountdown;
    public static final int paywallHelp = R.id.paywallHelp;
    public static final int paywallLater = R.id.paywallLater;
    public static final int paywallPrivacy = R.id.paywallPrivacy;
    public static final int paywallTerms = R.id.paywallTerms;
    /**
     * Holds the option rows whose inner views use the option ids below.
     */
    public static final int paywallOptions = R.id.paywallOptions;
    public static final int paywallRestore = R.id.paywallRestore;
    public static final int paywallSubtitle = R.id.paywallSubtitle;
    public static final int paywallTitle = R.id.paywallTitle;
    /**
     * The option ids name the views inside a single row of the paywall option list.
     */
    public static final int optionPrice = R.id.optionPrice;
    public static final int optionPerPeriod = R.id.optionPerPeriod;
    public static final int optionSave = R.id.optionSave;
    public static final int optionTitle = R.id.optionTitle;
}

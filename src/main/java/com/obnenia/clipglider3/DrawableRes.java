/*
 * Gives the two dialog background drawables the names other code refers to.
 */
package com.obnenia.clipglider3;

/**
 * The dialog backgrounds.
 */
public final class DrawableRes {
    public static final int dialogBackground = R.drawable.dialog_background;
    public static final int paywallBackground = R.drawable.paywall_background;
}

package com.obnenia.clipglider3;

/**
 * The icons of the media controls.
 */
public final class AppIcons {
    public static final int speedUp = R.drawable.ic_speed_up;
    public static final int speedDown = R.drawable.ic_speed_down;
}

/*
 * Creates a toggle setting from a preference name and default value, with its inherited locked
 * flag set.
 */
package com.obnenia.clipglider3;

public class DefaultedSetting extends ToggleSetting {
    DefaultedSetting(String prefName, int defaultValue) {
        super(prefName, defaultValue, false);
        locked = true;
    }
}

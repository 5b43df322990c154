/*
 * Drives the app with a settings message posted from the GUI WebView and checks four things: the
 * payload is stored in preferences, it is passed to the open tab as a script call, and it changes
 * the sleep timer, TV mode, text zoom and proxy allowlist. The preference that records an earlier
 * old-WebView warning is set first, so applying antislowdown shows no dialog. A later message that
 * leaves keys out resets them to their defaults. A restart with cleared preferences then shows the
 * warning.
 */
package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;
import android.webkit.WebView;

import com.obnenia.clipglider3.MediaSess.MyApp;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import settings.PrefsProvider;

@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {
    /**
     * Read when the test is constructed, so the After hook can undo the Russian locale the test
     * sets; without it, later tests in the same JVM would run under that locale.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void remoteSettingsAreStoredHandedToTheTabsAndTakeEffect() {
        Locale.setDefault(new Locale("ru"));
        // An earlier run has warned about the old WebView already.
        PrefsProvider.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("old_webview_warning_shown", 1).commit();
        MainActivity activity = AppHarness.start();
        WebView gui = AppHarness.gui();
        AppHarness.pageFinished(gui);
        AppHarness.post(gui, "cg://x?action=directopen&tourl=https%3A%2F%2Fexample.org%2F");
        WebView tab = AppHarness.currentTab();
        assertFalse(WebViewUtils.isAllowlistApplied());

        // The GUI posts settings as a leading space and a single-quoted object; the stored string
        // below is the same text without the space and the outer braces.
        AppHarness.post(gui, " {'sleep_timer_minutes':30,'force_tv_mode':true,'text_scale_percent':150,'antislowdown':true}");
        String stored = "'sleep_timer_minutes':30,'force_tv_mode':true,'text_scale_percent':150,'antislowdown':true";
        assertEquals(stored, PrefsProvider.getPreferences(activity).getString("payload_settings_json", null));
        assertTrue(ScriptLog.told(tab, "on_clipglider_settings_updated({" + stored + "});"));

        // The 30 minutes from the payload become 30 * 60 = 1800 seconds.
        assertEquals(30 * 60, MyApp.getInstance().getSleepTimeoutSeconds());
        assertTrue(WebHost.isTelevision());
        AppHarness.post(gui, "cg://x?action=directopen&tourl=https%3A%2F%2Fexample.org%2Fb");
        assertEquals(150, AppHarness.currentTab().getSettings().getTextZoom());

        // The proxy allowlist is applied; this WebView can't override the proxy, but the user was warned before.
        assertTrue(WebViewUtils.isAllowlistApplied());
        assertNull(ShadowDialog.getLatestDialog());

        AppHarness.post(gui, " {'text_scale_percent':120}");
        assertEquals("a setting left out goes back to its default", 9999 * 60, MyApp.getInstance().getSleepTimeoutSeconds());
        assertFalse(WebHost.isTelevision());

        // With the app's data cleared, the next start warns the user.
        PrefsProvider.getPreferences(activity).edit().clear().commit();
        // The second start finds cleared preferences, so the antislowdown message meets no record
        // of an earlier warning and shows the dialog.
        activity = AppHarness.start();
        AppHarness.post(AppHarness.gui(), " {'antislowdown':true}");
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(activity.getString(StringRes.old_webview_warning),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
    }
}

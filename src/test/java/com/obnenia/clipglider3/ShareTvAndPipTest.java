/*
 * Covers three ways into MainActivity: text shared through ActivityShare, control messages posted
 * by a tab, and a start on a device that reports the leanback feature. A share intent goes through
 * ActivityShare, and the intent it forwards is passed to MainActivity either as its launch intent
 * or through onNewIntent. The tests then check the open sessions, the current tab's URL and GUI
 * visibility. The TV test also checks the back WebView, D-pad routing and a gamepad message that a
 * tab relays to it.
 */
package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShareTvAndPipTest {

    /**
     * Builds the plain-text ACTION_SEND intent a share sheet would deliver; the link may sit
     * anywhere inside the text.
     */
    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void aSharedLinkOpensInATabAndSharedTextWithoutOneOpensNothing() {
        // setup runs the share activity through its lifecycle; it finishes itself and forwards a
        // postLink intent, and the tab URL check below shows only the URL was kept, with the words
        // around it dropped.
        ActivityController<ActivityShare> shareController = Robolectric.buildActivity(ActivityShare.class, share("look https://example.org/clip?id=1 now")).setup();
        assertTrue(shareController.get().isFinishing());
        Intent forwarded = shadowOf(shareController.get()).getNextStartedActivity();
        assertEquals("postLink", forwarded.getAction());

        MainActivity activity = AppHarness.start(forwarded);
        WebView gui = AppHarness.gui();
        AppHarness.pageFinished(gui);
        assertEquals(1, WebHost.getSessionCount());
        assertEquals("https://example.org/clip?id=1", AppHarness.currentTab().getUrl());
        assertEquals(View.INVISIBLE, gui.getVisibility());

        // A share with no link still reaches onNewIntent but opens no tab; instead the hidden GUI
        // is shown again and the pending hide flag is cleared.
        activity.onNewIntent(shadowOf(Robolectric.buildActivity(ActivityShare.class, share("no link here")).setup().get()).getNextStartedActivity());
        assertEquals(1, WebHost.getSessionCount());
        assertEquals("without a link the GUI shows again", View.VISIBLE, gui.getVisibility());
        assertFalse(WebHost.pendingHide);
        // Sharing again through the first share activity's controller adds a second tab and makes
        // it current.
        shareController.newIntent(share("and https://example.org/second"));
        assertEquals(2, WebHost.getSessionCount());
        assertEquals("https://example.org/second", AppHarness.currentTab().getUrl());

        // A cold start with shared text that holds no link shows the GUI once its page loads.
        AppHarness.start(shadowOf(Robolectric.buildActivity(ActivityShare.class, share("no link here")).setup().get()).getNextStartedActivity());
        AppHarness.pageFinished(AppHarness.gui());
        assertEquals(View.VISIBLE, AppHarness.gui().getVisibility());
        assertFalse(WebHost.pendingHide);
    }

    @Test
    public void tabMessagesEnterPictureInPictureAndForceLandscape() {
        MainActivity activity = AppHarness.start();
        AppHarness.pageFinished(AppHarness.gui());
        AppHarness.post(AppHarness.gui(), "cg://x?action=directopen&tourl=https%3A%2F%2Fexample.org%2F");
        WebView tab = AppHarness.currentTab();

        AppHarness.post(tab, "cg://x?action=start-PIP&win_width_ratio=16&win_height_ratio=9");
        assertTrue(activity.isInPictureInPictureMode());
        AppHarness.post(tab, "cg://x?action=fullscreen-force-landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        AppHarness.post(tab, "cg://x?action=fullscreen-unforce-landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void onATvTheBackViewShowsAndDpadKeysAndTheGamepadReachThePages() {
        // Setting FEATURE_LEANBACK before the start makes the app behave as on a TV, so the back
        // WebView exists and has a page loaded.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        MainActivity activity = AppHarness.start();
        WebView gui = AppHarness.gui();
        WebView back = activity.findViewById(IdRes.backWebView);
        assertNotNull(shadowOf(back).getLastLoadedUrl());
        // The back view stays invisible until the GUI page finishes; its environment props, with
        // is_premium 0 and is_tv 1, are told after its own page finishes.
        assertEquals(View.INVISIBLE, back.getVisibility());
        AppHarness.pageFinished(gui);
        assertEquals(View.VISIBLE, back.getVisibility());
        AppHarness.pageFinished(back);
        assertTrue(ScriptLog.told(back, "set_environment_props({'is_premium':0,"));
        assertTrue(ScriptLog.told(back, "'is_tv':1"));

        KeyEvent left = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
        // With no tab open, the activity does not consume the D-pad key.
        assertFalse("the GUI handles its own keys", activity.dispatchKeyEvent(left));
        AppHarness.post(gui, "cg://x?action=directopen&narrow=1&tourl=https%3A%2F%2Fexample.org%2F");
        WebView tab = AppHarness.currentTab();
        // narrow=1 opens the tab at a third of the screen width; a 1080 px wide display gives 360.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels / 3, tab.getLayoutParams().width);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertTrue(activity.dispatchKeyEvent(left));
        // With a tab open, both the down and the up event are consumed, and the up event passes
        // the key code (21 for DPAD_LEFT) to the tab's page.
        assertEquals("tv_handle_dpad_keyevent(21);", AppHarness.lastScript(tab));

        // A gamepad change that a tab reports reaches the back WebView; tourl carries the new
        // availability, 1 here.
        AppHarness.post(tab, "cg://x?action=gamepad-availability-changed&tourl=1");
        assertEquals("on_gamepad_availablility_changed(1);", AppHarness.lastScript(back));
    }
}

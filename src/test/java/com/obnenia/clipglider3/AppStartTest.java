package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import settings.PrefsProvider;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Reads only the first permission of the last request, and throws if no request was made.
     */
    private static String lastRequestedPermission(MainActivity activity) {
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
    }

    @Test
    public void startLoadsTheGuiAndTellsItTheEnvironmentThenTheTourOnlyOnTheFirstRun() {
        SharedPreferences prefs = PrefsProvider.getPreferences(RuntimeEnvironment.getApplication());
        // A saved reason gives startup something to report. The assertion below shows startup
        // clears it.
        prefs.edit().putString("prev_app_exit_reason", "exit").commit();

        MainActivity activity = AppHarness.start();
        WebView gui = AppHarness.gui();
        assertEquals(activity.findViewById(IdRes.guiWebView), gui);
        assertTrue(gui.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(gui).getLastLoadedUrl().startsWith("http"));
        assertNull("the exit reason is reported once", prefs.getString("prev_app_exit_reason", null));

        AppHarness.pageFinished(gui);
        assertTrue(ScriptLog.told(gui, "set_environment_props({'is_premium':0,"));
        assertTrue(ScriptLog.told(gui, "start_tour();"));
        // The first run asks for no permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Preferences written by the first start persist, so this start is not a first run.
        MainActivity second = AppHarness.start();
        AppHarness.pageFinished(AppHarness.gui());
        assertFalse(ScriptLog.told(AppHarness.gui(), "start_tour();"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, lastRequestedPermission(second));
    }

    @Test
    public void guiMessagesOpenTheBrowserLogSetTheProxyAskForNotificationsAndReadTheClipboard() {
        MainActivity activity = AppHarness.start();
        WebView gui = AppHarness.gui();

        AppHarness.post(gui, "cg://x?action=open_raw_safari_url&tourl=https%3A%2F%2Fexample.org%2Fa");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/a"), browser.getData());
        AppHarness.post(gui, "cg://x?action=open_raw_safari_url");
        // getNextStartedActivity consumes started intents, so null means nothing new was started.
        assertNull("no target opens nothing", shadowOf(activity).getNextStartedActivity());

        // Baseline, because the count may already be nonzero when this test starts.
        int reported = app.billing.WebSession.getSuccessCount();
        AppHarness.post(gui, "cg://x?action=log-gui-action&tourl=menu-opened");
        assertEquals(reported + 1, app.billing.WebSession.getSuccessCount());

        AppHarness.post(gui, "cg://x?action=set-proxy&tourl=socks%3A%2F%2F10.0.2.2%3A1080");
        assertEquals("socks://10.0.2.2:1080", WebHost.getProxyUrl());
        // An empty tourl leaves the proxy that was set before.
        AppHarness.post(gui, "cg://x?action=set-proxy&tourl=");
        assertEquals("an empty proxy changes nothing", "socks://10.0.2.2:1080", WebHost.getProxyUrl());

        // Completing the tour is what triggers the notification permission request.
        AppHarness.post(gui, "cg://x?action=start-tour-completed");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, lastRequestedPermission(activity));

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "copied text"));
        assertEquals("copied text", AppHarness.callBridge(gui, "getClipboardAsText"));
    }

    /**
     * Runs what ends the process, with the JVM's exit turned into an exception.
     */
    private static void exits(Runnable action) {
        // Saved so that the finally block restores it and later tests do not run under this
        // manager.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Permits every other check, so only exiting is blocked.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
            // Not caught by the AssertionError handler below, so the test fails when no exit was
            // attempted.
            throw new IllegalStateException("the process did not exit");
        } catch (AssertionError e) {
            // The chain is SecurityException, wrapped by Method.invoke in an
            // InvocationTargetException, wrapped by callBridge in an AssertionError; hence two
            // getCause() calls.
            assertTrue(e.getCause().getCause() instanceof SecurityException);
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void restartExitAndClearCacheSaveTheExitReasonAndDoIt() throws Exception {
        MainActivity activity = AppHarness.start();
        WebView gui = AppHarness.gui();
        SharedPreferences prefs = PrefsProvider.getPreferences(activity);
        File cached = new File(activity.getCacheDir(), "page.bin");
        // The file exists first, so its absence afterwards shows the cache was cleared.
        assertTrue(cached.createNewFile());

        exits(() -> AppHarness.post(gui, "cg://x?action=app-clear-cache-and-restart"));
        assertFalse(cached.exists());
        assertEquals("clear-cache-and-restart", prefs.getString("prev_app_exit_reason", null));
        // The restart intent was started before the exit attempt, so it is queued here.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        exits(() -> AppHarness.post(gui, "cg://x?action=app-restart"));
        assertEquals("restart", prefs.getString("prev_app_exit_reason", null));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        exits(() -> AppHarness.post(gui, "cg://x?action=app-exit"));
        assertEquals("exit", prefs.getString("prev_app_exit_reason", null));
        // Exiting finishes the activity rather than starting it again.
        assertTrue(activity.isFinishing());
    }
}

/*
 * Starts the app as Android would, reports the GUI page as finished and runs the main looper's
 * queued work. It then prints the screen state instead of asserting it: GUI visibility, whether a
 * start page and the Android bridge exist, the open tabs, the TV back view, any dialog or dialog
 * fragment, and the GUI's last script.
 */
package com.obnenia.clipglider3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: starts MyApp and MainActivity as Android would, lets the GUI page report
 * that it has loaded, and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Treats INVISIBLE and GONE alike as hidden, since either keeps the view off screen.
     */
    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }

    @Test
    public void start() {
        MainActivity activity = AppHarness.start();
        WebView gui = activity.findViewById(IdRes.guiWebView);
        AppHarness.pageFinished(gui);
        // Runs the tasks queued on the main looper, so the printed state includes work scheduled
        // during the start.
        AppHarness.idle();

        System.out.println("GUI WebView: " + shown(gui) + ", start page loaded " + (shadowOf(gui).getLastLoadedUrl() != null)
                + ", bridge 'Android' " + (shadowOf(gui).getJavascriptInterface("Android") != null));
        System.out.println("tab container: " + shown(activity.findViewById(IdRes.tabContainer)) + ", tabs open " + WebHost.getSessionCount());
        System.out.println("TV back WebView: " + shown(activity.findViewById(IdRes.backWebView)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The null check covers a start that never created any dialog.
        System.out.println("dialog showing: " + (dialog != null && dialog.isShowing()));
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                System.out.println("dialog fragment showing: " + fragment.getClass().getSimpleName());
            }
        }
        System.out.println("GUI WebView was told: " + AppHarness.lastScript(gui));
    }
}

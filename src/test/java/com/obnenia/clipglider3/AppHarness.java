/*
 * Drives the app under Robolectric for the tests. start() sets up MediaService, registers its
 * binder for binding and builds MainActivity through its lifecycle, then drains the main looper.
 * The static mediaService and controller keep what the latest start() built, so helpers such as
 * showing() act on that activity. The page's side is played by calling the WebView client's load
 * callbacks, invoking the "Android" bridge by reflection and reading back the last evaluated
 * script. gui() and currentTab() reach the state WebHost holds.
 */
package com.obnenia.clipglider3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.obnenia.clipglider3.MediaSess.MediaService;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does (MyApp, then MainActivity through its activity controller, with
 * MediaService bound) and plays the pages' part: page loads and the messages they post.
 */
final class AppHarness {
    static MediaService mediaService;
    static ActivityController<MainActivity> controller;

    static MainActivity start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        mediaService = Robolectric.setupService(MediaService.class);
        // Binding to MediaService's component then connects to this same instance rather than a
        // new one. This must come before setup(), which runs the activity from onCreate through
        // onResume.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), mediaService.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs work that startup posted, so callers see the activity after it has settled.
        idle();
        return controller.get();
    }

    static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * What Google's sign-in screen hands back: the signed-in account, as the library reads it.
     */
    static Intent signedIn(String email) {
        // The id token "id-token" and the email are what later assertions read back, for example
        // as the promo page's idToken parameter.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", "id-token", email, "Test User", "Test", "User", null, 9999999999L, "obfuscated", new HashSet<>());
        return new Intent().putExtra("googleSignInAccount", account);
    }

    static void idle() {
        // Runs every task due now on the paused main looper without moving its clock. Delayed
        // tasks need idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The user answers the activity's last permission request, delivered as Android delivers it.
     */
    static void answerPermission(Activity activity, int requestCode, boolean granted) {
        // Answers the permissions of the last request, so a request must already have been made.
        // All of them get the same result.
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[permissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The "@android:requestPermissions:" target routes this result to the activity's
        // permission-result callback, as the platform's own permission dialog does. requestCode
        // must match the one the activity asked with.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, answer);
    }

    static WebView gui() {
        return WebHost.webView;
    }

    static void pageFinished(WebView view) {
        // Reports the last loaded URL as finished, so a URL must have been loaded and a
        // WebViewClient set.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    /**
     * A tab's page finishes loading after it started.
     */
    static void pageLoaded(WebView view) {
        shadowOf(view).getWebViewClient().onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        pageFinished(view);
    }

    /**
     * Calls the page's bridge "Android" as page script does.
     */
    static Object callBridge(WebView view, String method, String... args) {
        try {
            Object bridge = shadowOf(view).getJavascriptInterface("Android");
            Class<?>[] types = new Class<?>[args.length];
            // Every parameter is taken to be a String. A bridge method with other parameter types
            // is not found and fails with an AssertionError.
            Arrays.fill(types, String.class);
            Method call = bridge.getClass().getMethod(method, types);
            // Lets invoke succeed even when the bridge's class itself is not public.
            call.setAccessible(true);
            return call.invoke(bridge, (Object[]) args);
        } catch (ReflectiveOperationException e) {
            // An exception thrown inside the bridge method arrives here as an
            // InvocationTargetException and is wrapped once more. AppStartTest.exits relies on
            // that nesting.
            throw new AssertionError(e);
        }
    }

    static void post(WebView view, String message) {
        callBridge(view, "postMessage", message);
    }

    static String lastScript(WebView view) {
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    static void hideGui() {
        WebHost.hideWebView();
    }

    /**
     * The dialog fragment of that type showing over the activity, or null.
     */
    static <T extends DialogFragment> T showing(Class<T> type) {
        // Commits pending fragment transactions before the lookup.
        idle();
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            // Fragments that remain after dismissal, whose dialog is gone or hidden, are skipped.
            // Only the first match that is showing is returned.
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null && ((DialogFragment) fragment).getDialog().isShowing()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    static WebView currentTab() {
        return WebHost.session.getCurrentWebView();
    }
}

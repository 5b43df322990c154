package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.billing.PaywallBootstrap;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * Uri.encode escapes the URL so that its own ? and & stay inside the tourl value instead of
     * splitting the message's query.
     */
    private static WebView open(String url) {
        AppHarness.post(AppHarness.gui(), "cg://x?action=directopen&tourl=" + Uri.encode(url));
        return AppHarness.currentTab();
    }

    @Test
    public void directopenOpensATabOverTheGuiWithTheMessagesOptions() {
        MainActivity activity = AppHarness.start();
        WebView gui = AppHarness.gui();
        AppHarness.post(gui, "cg://x?action=directopen&tourl=https%3A%2F%2Fexample.org%2Fv&user_agent=Agent%2F1&no_wide_viewport=1&payload_hint=it%27s");
        // Until the GUI reports its page finished, the open is held back and no session exists,
        // yet the GUI is already hidden.
        assertEquals("an open waits for the GUI page", 0, WebHost.getSessionCount());
        assertEquals(View.INVISIBLE, gui.getVisibility());

        // Finishing the GUI page releases the held open; the tab becomes the container's first
        // child and takes the user agent and the no_wide_viewport flag from the message.
        AppHarness.pageFinished(gui);
        WebView tab = AppHarness.currentTab();
        ViewGroup container = activity.findViewById(IdRes.tabContainer);
        assertSame(tab, container.getChildAt(0));
        assertEquals(View.INVISIBLE, gui.getVisibility());
        assertEquals("https://example.org/v", shadowOf(tab).getLastLoadedUrl());
        assertEquals("Agent/1", tab.getSettings().getUserAgentString());
        assertFalse(tab.getSettings().getUseWideViewPort());

        // payload_hint=it%27s decodes to it's, and it is sent in double quotes, so the apostrophe
        // does not end a single-quoted string in the script.
        AppHarness.pageLoaded(tab);
        assertTrue(ScriptLog.told(tab, "on_clipglider_settings_updated({ 'payloadHint': \"it's\" ,'action':'set_payloadHint'});"));

        // manualurl also opens a tab; without no_wide_viewport the wide viewport stays on.
        AppHarness.post(gui, "cg://x?action=manualurl&tourl=https%3A%2F%2Fexample.org%2Fw");
        assertEquals(2, WebHost.getSessionCount());
        assertTrue(AppHarness.currentTab().getSettings().getUseWideViewPort());
        AppHarness.post(gui, "cg://x?action=directopen");
        AppHarness.post(gui, "cg://x?action=directopen&tourl=");
        assertEquals("a missing or empty tourl opens nothing", 2, WebHost.getSessionCount());
    }

    @Test
    public void tabsSwitchCloseBecomeTabsFromPopupsAndGoBack() {
        MainActivity activity = AppHarness.start();
        WebView gui = AppHarness.gui();
        AppHarness.pageFinished(gui);
        WebView first = open("https://example.org/1");
        WebView second = open("https://example.org/2");
        ViewGroup container = activity.findViewById(IdRes.tabContainer);
        // The JS id is the handle the GUI uses to name a tab in switchto and closetab.
        String firstId = WebHost.session.findJsId(first);

        // Switching puts the chosen tab into the container in place of the other one, leaving one
        // child here.
        AppHarness.post(gui, "cg://x?action=switchto&tourl=" + firstId);
        assertSame(first, AppHarness.currentTab());
        assertSame(first, container.getChildAt(0));
        assertEquals(1, container.getChildCount());

        // Closing the current tab destroys its WebView and makes the remaining tab current.
        AppHarness.post(gui, "cg://x?action=closetab&tourl=" + firstId);
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertSame(second, AppHarness.currentTab());

        // A window that the page opens becomes a tab once it starts loading.
        WebView.WebViewTransport transport = second.new WebViewTransport();
        shadowOf(second).getWebChromeClient().onCreateWindow(second, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView popup = transport.getWebView();
        shadowOf(popup).getWebViewClient().onPageStarted(popup, "https://example.org/popup", null);
        assertEquals(2, WebHost.getSessionCount());
        assertSame(popup, AppHarness.currentTab());

        // Back goes back in the tab's history, then shows the GUI's tab switcher.
        shadowOf(popup).setCanGoBack(true);
        // While the popup has history, one back press is one goBack on it.
        activity.onBackPressed();
        assertEquals(1, shadowOf(popup).getGoBackInvocations());
        shadowOf(popup).setCanGoBack(false);
        // With no history left, the GUI is shown and told showTabSwitcher with a list of tab
        // objects.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, gui.getVisibility());
        assertTrue(AppHarness.lastScript(gui).startsWith("showTabSwitcher([{'id':"));
        shadowOf(gui).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals("then back in the GUI's history", 1, shadowOf(gui).getGoBackInvocations());

        // Closing the last two tabs empties both the session and the container and leaves the GUI
        // visible.
        AppHarness.post(gui, "cg://x?action=closetab&tourl=" + WebHost.session.findJsId(popup));
        AppHarness.post(gui, "cg://x?action=closetab&tourl=" + WebHost.session.findJsId(second));
        assertEquals(0, WebHost.getSessionCount());
        assertEquals(0, container.getChildCount());
        assertEquals(View.VISIBLE, gui.getVisibility());
    }

    @Test
    public void aTabsOwnMessagesCloseItOnlyWithItsCookieAndReachTheGui() {
        MainActivity activity = AppHarness.start();
        WebView gui = AppHarness.gui();
        AppHarness.pageFinished(gui);
        WebView tab = open("https://example.org/1");
        // The tab at index 0 is the only open tab, so its bridge cookie is the value this tab's
        // messages must carry.
        WebViewUtils tabUtils = WebHost.session.tabs.get(0);
        int cookie = tabUtils.getBridgeCookie();

        // Neither a missing cookie nor one that is off by one closes the tab; the exact value
        // does.
        AppHarness.post(tab, "cg://x?action=tab-close");
        AppHarness.post(tab, "cg://x?action=tab-close&bridgecookie=" + (cookie + 1));
        assertEquals(1, WebHost.getSessionCount());
        AppHarness.post(tab, "cg://x?action=tab-close&bridgecookie=" + cookie);
        assertEquals(0, WebHost.getSessionCount());
        assertEquals(View.VISIBLE, gui.getVisibility());

        tab = open("https://example.org/2");
        // The BROWSABLE category limits the started activity to handlers that accept links from a
        // browser.
        AppHarness.post(tab, "cg://x?action=external_open&tourl=https%3A%2F%2Fexample.org%2Fout");
        assertTrue("a page opens only what a link may", shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_BROWSABLE));
        // show-main-menu and edit-settings from a tab each bring the GUI forward and call into its
        // page.
        AppHarness.post(tab, "cg://x?action=show-main-menu");
        assertEquals(View.VISIBLE, gui.getVisibility());
        assertTrue(ScriptLog.told(gui, "on_refocus();"));
        // Hiding the GUI between the two messages keeps the second visibility check meaningful.
        AppHarness.hideGui();
        AppHarness.post(tab, "cg://x?action=edit-settings");
        assertEquals(View.VISIBLE, gui.getVisibility());
        assertTrue(ScriptLog.told(gui, "show_settings_requested();"));
    }

    private static List<MotionEvent> recordTouches(WebView tab) {
        List<MotionEvent> events = new ArrayList<>();
        // MotionEvent.obtain copies each event because the original may be recycled after
        // dispatch; && false keeps the listener from consuming the touch, so the WebView still
        // handles it.
        tab.setOnTouchListener((view, event) -> events.add(MotionEvent.obtain(event)) && false);
        return events;
    }

    @Test
    public void gesturesSwipeAndTapTheTab() {
        AppHarness.start();
        AppHarness.pageFinished(AppHarness.gui());
        WebView tab = open("https://example.org/clips");
        List<MotionEvent> events = recordTouches(tab);

        AppHarness.post(tab, "cg://x?action=gesture-swipe-up");
        // The gesture events arrive through the main looper over time, so the clock is moved on
        // 200 ms before they are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // A swipe is 5 events that start with DOWN and end with UP; for swipe-up the Y coordinate
        // falls from the first event to the last.
        assertEquals(5, events.size());
        assertEquals(MotionEvent.ACTION_DOWN, events.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, events.get(4).getAction());
        assertTrue("the next clip comes from below", events.get(0).getY() > events.get(4).getY());

        events.clear();
        AppHarness.post(tab, "cg://x?action=gesture-swipe-down");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue("the previous clip comes from above", events.get(0).getY() < events.get(4).getY());

        events.clear();
        // A bare gesture action also produces 5 events.
        AppHarness.post(tab, "cg://x?action=gesture");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(5, events.size());

        events.clear();
        // A tap is a DOWN plus one more event at exactly the given x and y, 40 and 60 here.
        AppHarness.post(tab, "cg://x?action=gesture-tap-xy&x=40&y=60");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, events.size());
        assertEquals(MotionEvent.ACTION_DOWN, events.get(0).getAction());
        assertEquals(40f, events.get(1).getX(), 0f);
        assertEquals(60f, events.get(1).getY(), 0f);

        events.clear();
        AppHarness.post(tab, "cg://x?action=gesture-tap-xy&x=40");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("a tap needs both x and y", 0, events.size());
    }

    @Test
    public void downloadsFileChoosersAndMediaRequestsAskThePermissionFirst() {
        MainActivity activity = AppHarness.start();
        AppHarness.pageFinished(AppHarness.gui());
        WebView tab = open("https://example.org/files");

        // The download is held until the storage permission is answered, so DownloadManager has no
        // request yet.
        shadowOf(tab).getDownloadListener().onDownloadStart("https://example.org/f.pdf", "Agent/1", "attachment; filename=\"f.pdf\"", "application/pdf", 10);
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(0, shadowOf(downloads).getRequestCount());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Granting the permission lets the held download go ahead, and its title is the filename
        // from the Content-Disposition header.
        AppHarness.answerPermission(activity, 1891, true);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("f.pdf", shadowOf(shadowOf(downloads).getRequest(0)).getTitle().toString());
        // The header names ../g.pdf, but the file's parent is still the public Downloads
        // directory, so the parent step is not followed.
        shadowOf(tab).getDownloadListener().onDownloadStart("https://example.org/g", "Agent/1", "attachment; filename=\"../g.pdf\"", "application/pdf", 10);
        AppHarness.answerPermission(activity, 1891, true);
        assertEquals("a server's name stays in Downloads", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                new File(shadowOf(shadowOf(downloads).getRequest(1)).getDestination().getPath()).getParentFile());

        List<Uri[]> chosen = new ArrayList<>();
        // The FileChooserParams asks for images and supplies a GET_CONTENT intent; the tab starts
        // an activity for a result, and the URI in the result data is passed to the callback.
        shadowOf(tab).getWebChromeClient().onShowFileChooser(tab, chosen::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        });
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals(Uri.parse("content://files/1"), chosen.get(0)[0]);

        List<String> answers = new ArrayList<>();
        // PROTECTED_MEDIA_ID is granted at once, while AUDIO_CAPTURE waits for the RECORD_AUDIO
        // permission request.
        shadowOf(tab).getWebChromeClient().onPermissionRequest(mediaRequest(answers, "android.webkit.resource.AUDIO_CAPTURE", "android.webkit.resource.PROTECTED_MEDIA_ID"));
        assertEquals("the microphone waits for the user", List.of("grant android.webkit.resource.PROTECTED_MEDIA_ID"), answers);
        answers.clear();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Refusing the microphone makes the held request record deny, which comes before the next
        // answer in the list.
        AppHarness.answerPermission(activity, 1888, false);
        // With CAMERA already granted to the app, the video request is granted straight away.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(tab).getWebChromeClient().onPermissionRequest(mediaRequest(answers, "android.webkit.resource.VIDEO_CAPTURE"));
        assertEquals(List.of("deny", "grant android.webkit.resource.VIDEO_CAPTURE"), answers);
    }

    /**
     * Records each grant or deny as a string, so a test can compare which answers were given and
     * in what order.
     */
    private static PermissionRequest mediaRequest(List<String> answers, String... resources) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://example.org/"); }
            public String[] getResources() { return resources; }
            public void grant(String[] resources) { answers.add("grant " + String.join(",", resources)); }
            public void deny() { answers.add("deny"); }
        };
    }

    @Test
    public void sslErrorsAskLoadErrorsShowTheErrorPageAndOtherSchemesStartActivities() {
        MainActivity activity = AppHarness.start();
        AppHarness.pageFinished(AppHarness.gui());
        WebView tab = open("https://example.org/page");
        WebViewClient client = shadowOf(tab).getWebViewClient();

        List<String> answers = new ArrayList<>();
        // The handler records whether the tab went on or cancelled once the dialog was answered.
        client.onReceivedSslError(tab, new SslErrorHandler() {
            public void proceed() { answers.add("proceed"); }
            public void cancel() { answers.add("cancel"); }
        }, new SslError(SslError.SSL_EXPIRED, new SslCertificate("a", "b", "c", "d"), "https://example.org/page"));
        // The dialog's message contains the ssl_expired string, and its positive button leads to
        // proceed once the looper has run.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(activity.getString(StringRes.ssl_expired)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertEquals(List.of("proceed"), answers);

        // An error on a sub-frame request leaves the tab alone. An error on the main frame loads
        // the error page on WebHost's host, with the failed URL in siteurl and the code -2 in
        // errcode.
        client.onReceivedError(tab, request("https://example.org/ad.js", false), error());
        assertEquals("a sub-frame error changes nothing", "https://example.org/page", shadowOf(tab).getLastLoadedUrl());
        client.onReceivedError(tab, request("https://broken.example/", true), error());
        Uri errorPage = Uri.parse(shadowOf(tab).getLastLoadedUrl());
        assertEquals(Uri.parse(WebHost.buildRequest("/").build().toString()).getHost(), errorPage.getHost());
        assertEquals("https://broken.example/", errorPage.getQueryParameter("siteurl"));
        assertEquals("-2", errorPage.getQueryParameter("errcode"));

        assertTrue(client.shouldOverrideUrlLoading(tab, request("intent://scan/#Intent;scheme=zxing;package=org.example.scan;end", true)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("org.example.scan", started.getPackage());
        assertTrue(client.shouldOverrideUrlLoading(tab, request("market://details?id=x", true)));
        assertEquals(Uri.parse("market://details?id=x"), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(client.shouldOverrideUrlLoading(tab, request("https://example.org/next", true)));
    }

    /**
     * Builds a GET request with a user gesture, no redirect and no headers; the caller chooses
     * whether it is for the main frame.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Error code -2 with a name-resolution description; the error page test expects this code in
     * errcode.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    @Test
    public void fullscreenVideoShowsAndAFinishedPageGetsTheTokenAndTheLastMessage() {
        MainActivity activity = AppHarness.start();
        AppHarness.pageFinished(AppHarness.gui());
        WebView tab = open("https://example.org/video");
        WebChromeClient chrome = shadowOf(tab).getWebChromeClient();

        View video = new View(activity);
        List<String> hidden = new ArrayList<>();
        // The custom view is added to the window's decor view and removed again on hide, and the
        // callback passed in runs exactly once.
        chrome.onShowCustomView(video, () -> hidden.add("hidden"));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        assertSame(decor, video.getParent());
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(List.of("hidden"), hidden);

        // With a token and a last message set on WebHost, a finished page is told both: the
        // paywall payload built from the token, and the stored script.
        WebHost.setEncodedToken("token-1");
        WebHost.setLastMessage("on_last_message();");
        AppHarness.pageLoaded(tab);
        assertTrue(ScriptLog.of(tab).contains(PaywallBootstrap.buildPayloadJson("token-1")));
        assertTrue(ScriptLog.of(tab).contains("on_last_message();"));
    }
}

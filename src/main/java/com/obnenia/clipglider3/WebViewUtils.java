/*
 * Wraps one browser tab built on an Android WebView, either inflating and configuring a fresh
 * WebView or adopting one created elsewhere. configureWebView installs the settings, a JavaScript
 * bridge named "Android", a chrome client, a download listener and a page client, and the page
 * client and bridge then drive everything else. Pages send URI-shaped messages through the bridge.
 * Each message's action query parameter picks a gesture, a tab command or an app command, and the
 * tab and cache commands need a one-use numeric cookie that the error page carries. Swipes and
 * taps are faked by posting timed MotionEvents on the main looper. The static fields hold
 * process-wide state for the language check and the proxy override applied once from it.
 */
package com.obnenia.clipglider3;

import app.billing.CurrentActivity;

import okhttp3.HttpUrl;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.obnenia.clipglider3.MediaSess.MyApp;

import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class WebViewUtils {

    private static int tabRequestCodeA = 100;
    private static int tabRequestCodeB = 101;
    /**
     * Set once a non-null language has been read, so the language check does its work at most once
     * per process until resetLanguageCheck clears it.
     */
    private static boolean languageChecked = false;
    /**
     * Set as soon as the proxy configuration builds, before it is handed to the proxy controller;
     * isAllowlistApplied reports it.
     */
    private static boolean allowlistApplied = false;
    /**
     * Persisted flag with default 0. It is checked through isEnabled and set to 1 before the
     * old-WebView warning dialog is shown, so later failures see it set and skip the dialog.
     */
    private static DefaultedSetting warningFlag = new DefaultedSetting("old_webview_warning_shown", 0);

    /**
     * One generator shared by every tab for issuing bridge cookies.
     */
    private static final SecureRandom cookieRandom = new SecureRandom();

    /**
     * The tab's WebView. destroyWebView sets it to null, and the swipe runnables re-read it at run
     * time, so they skip a destroyed tab.
     */
    WebView webView;
    /**
     * May be null; every use in this class either checks it or substitutes a default TabOptions.
     */
    TabOptions options;

    /**
     * True while a narrow TV tab has been widened to full screen for the one login host that
     * onPageFinished checks; the next page finish restores the narrow width.
     */
    private boolean layoutSwapped = false;
    /**
     * Counts page starts whose URL lacks the marker string built in onPageStarted. The error page
     * reports "cangoback" as navCount != 1 and decrements it for each failed navigation it
     * replaces.
     */
    private int navCount = 0;

    /**
     * Placeholder widths of 10 until configureWebView measures the screen for a narrow TV tab.
     * There the narrow width is a third of the screen, e.g. 1920 px gives 640 px.
     */
    private int narrowWidth = 10;
    private int fullWidth = 10;

    /**
     * Appended to the clip-swipe analytics event so swipes from different tabs can be told apart.
     */
    public int tabId = 0;


    private final String tabKey = "CG-WVInTab";

    /**
     * Inflates the tab layout with the shared app context. It configures the WebView before
     * loadUrl, so the clients, bridge and settings are in place for the very first request. It
     * then reports an "opentab/<host>" screen.
     */
    WebViewUtils(String url, TabOptions opts) {
        options = opts;
        Context includeContext = WebHost.appContext;
        LayoutInflater inflater = LayoutInflater.from(includeContext);
        webView = (WebView) inflater.inflate(LayoutRes.tab_webview, null);
        configureWebView(webView,false);
        webView.loadUrl(url);
        // Any exception from parsing the URL or sending the report is swallowed, so a failed
        // report never stops the tab from being created.
        try {
            app.billing.WebSession.reportScreen("opentab/" + Uri.parse(url).getHost());
        } catch (Exception e) {
            // NOOP
        }
        // Returning false for every key leaves all key handling to the WebView and its parents.
        webView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
    }

    /**
     * Adopts an already-built WebView without calling configureWebView or loadUrl, so any
     * configuration and loading must already have happened on it. Only the screen report is sent
     * here.
     */
    WebViewUtils(String url, WebView existingWebView, TabOptions opts) {
        options = opts;
        webView = existingWebView;
        try {
            app.billing.WebSession.reportScreen("opentab/" + Uri.parse(url).getHost());
        } catch (Exception e) {
            // NOOP
        }
    }

    /**
     * Runs from every configureWebView call but acts once. If the language is one of two codes and
     * the anti-slowdown setting is on, it tries to install the proxy override. If that throws, the
     * warning dialog is shown, at most once across runs because of the persisted flag.
     */
    private static void checkLanguageWarning() {
        if (languageChecked) return;
        String lang = Locale.getDefault().getLanguage();
        // A null language returns before the flag is set, so the next call tries again.
        if (lang == null) return;
        languageChecked = true;
        // For any other language the check ends here, and it stays done because the flag is
        // already set.
        if (!lang.equals("ru") && !lang.equals("uz")) return;
        if (!MainActivity.isAntislowdownEnabled()) return;
        // ProxyController.getInstance throws when the installed WebView lacks proxy-override
        // support, and that failure is what leads to the warning dialog.
        try {
            registerYoutubeAllowlist();
        } catch (Exception e) {
            if (!warningFlag.isEnabled()) {
                warningFlag.setValue(1);
                MainActivity.showDialog(
                    CurrentActivity.get(),
                    MainActivity.instance.getString(StringRes.old_webview_warning)
                );
            }
        }
    }

    /**
     * Builds a proxy override with reverse bypass enabled. In that mode the bypass list names the
     * only hosts that go through the proxy from WebHost.getProxyUrl, and addDirect sends every
     * other host direct. The override applies to all WebViews in the process.
     */
    private static void registerYoutubeAllowlist() {
        ProxyConfig config = new ProxyConfig.Builder()
            .addProxyRule(WebHost.getProxyUrl())
            .setReverseBypassEnabled(true)
            .addBypassRule("*youtube.com")
            .addBypassRule("play.google.com")
            .addBypassRule("*youtu.be")
            .addBypassRule("*ggpht.com")
            .addBypassRule("*googlevideo.com")
            .addBypassRule("*youtube-nocookie.com")
            .addBypassRule("*youtube.googleapis.com")
            .addBypassRule("*ytimg.com")
            .addBypassRule("*ytimg.l.google.com")
            .addBypassRule("*youtubei.googleapis.com")
            .addBypassRule("*gvt1.com")
            .addBypassRule("*youtubekids.com")
            .addDirect()
            .build();
        allowlistApplied = true;
        // The executor drops the runnable it is given, so the completion listener is never run and
        // nothing is notified when the override takes effect.
        ProxyController.getInstance().setProxyOverride(config, new Executor() {
            @Override
            public void execute(Runnable r) {}
        }, new Runnable() {
            @Override
            public void run() {}
        });
    }

    public static boolean isAllowlistApplied() {
        return allowlistApplied;
    }

    /**
     * Clears the once-per-process flag and reruns the check right away, so a changed locale or
     * setting is acted on without a restart.
     */
    public static void resetLanguageCheck() {
        languageChecked = false;
        checkLanguageWarning();
    }

    /**
     * Turns file-input accept types into a de-duplicated list of MIME types. Entries starting with
     * "." are looked up by extension. Other entries are kept only when MimeTypeMap knows an
     * extension for them. For {".pdf,image/png"} the single string is split and the result is
     * ["application/pdf", "image/png"]. An empty array gives an empty list.
     */
    private List mimeTypesFor(String[] acceptTypes) {
        List<String> mime = new ArrayList<>();
        // Some pages deliver every accept type as one comma-joined string in a single element, so
        // that case is split first.
        List types = (acceptTypes.length == 1 && acceptTypes[0].contains(","))
                ? Arrays.asList(acceptTypes[0].split(","))
                : Arrays.asList(acceptTypes);

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        for (Object o : types) {
            String type = (String) o;
            if (type != null && type.trim().startsWith(".")) {
                // Drops the leading dot, e.g. " .pdf" trims to ".pdf" and becomes "pdf" for the
                // extension lookup.
                String ext = type.trim()
                        .substring(1, type.trim().length());
                String mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);
                if (mimeType != null && !mime.contains(mimeType)) {
                    mime.add(mimeType);
                }
            } else if (mimeTypeMap.getExtensionFromMimeType(type) != null && !mime.contains(type)) {
                mime.add(type);
            }
        }
        return mime;
    }

    /**
     * Takes everything after the first "filename=" in Content-Disposition and strips one pair of
     * surrounding quotes before the sanitising below. For example, attachment; filename="a/b.txt"
     * becomes "a_b.txt".
     */
    private String guessDownloadFileName(String contentDisposition, String url) {
        if (contentDisposition != null && contentDisposition.contains("filename=")) {
            String temp = contentDisposition
                    .substring(contentDisposition.indexOf("filename=") + 9);

            if (temp.startsWith("\"") && temp.endsWith("\"")) {
                temp = temp.substring(1, temp.length() - 1);
            }

            // The server's name stays inside Downloads: separators and a bare "." or ".." become "_".
            return temp.replaceAll("[/\\\\]", "_").replaceAll("^\\.+$", "_");
        } else {
            // With no filename in the header, the name is guessed from the URL alone, with null
            // passed for the header and MIME type.
            return URLUtil.guessFileName(url, null, null);
        }
    }



    /**
     * Handles browser-chrome events for the tab: fullscreen video views, media permission
     * requests, popup windows, window close and file choosing.
     */
    private class TabChromeClient extends WebChromeClient {

        /**
         * The fullscreen view and callback, with the window's UI flags and orientation saved when
         * it was shown so onHideCustomView can restore them.
         */
        private View customView;
        private WebChromeClient.CustomViewCallback customViewCallback;
        private int systemUiFlags;
        private int requestedOrientation;

        TabChromeClient() {

        }

        /**
         * Walks the ContextWrapper chain until it finds an Activity. It returns null for a null
         * context or for a chain with no Activity, such as a bare application context.
         */
        public Activity unwrapActivity(Context context) {
            if (context == null) return null;
            if (context instanceof Activity) return (Activity) context;
            if (context instanceof ContextWrapper) return unwrapActivity(((ContextWrapper) context).getBaseContext());
            return null;
        }


        @Override
        public Bitmap getDefaultVideoPoster() {
            // Replaces the WebView's default video poster with a single blank pixel, so no
            // placeholder graphic shows before playback starts.
            final Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
            (new Canvas(bitmap)).drawARGB(0, 0, 0, 0);
            return bitmap;
        }


        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Stores the request on the main activity so the permission result can answer it
            // later. Only one request is kept, so a newer request replaces an older unanswered
            // one.
            MainActivity.instance.pendingPermissionRequest = request;
            // Each requested resource is handled on its own. Audio asks for RECORD_AUDIO with code
            // 1888, video asks for CAMERA with code 1889, and protected media IDs are granted at
            // once. Any other resource gets no answer here. A request for both audio and video
            // triggers two runtime permission prompts for the same stored request.
            for (String resource : request.getResources()) {
                if ("android.webkit.resource.AUDIO_CAPTURE".equals(resource)) {
                    MainActivity.instance.askForPermission(request.getOrigin().toString(), "android.permission.RECORD_AUDIO", 1888);
                } else if ("android.webkit.resource.VIDEO_CAPTURE".equals(resource)) {
                    MainActivity.instance.askForPermission(request.getOrigin().toString(), "android.permission.CAMERA", 1889);
                } else if ("android.webkit.resource.PROTECTED_MEDIA_ID".equals(resource)) {
                    request.grant(new String[]{resource});
                }
            }
        }

        /**
         * Closes the tab that owns the closing WebView. A WebView not found by findJsId is left
         * alone.
         */
        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            if (window != null) {
                String match = WebHost.session.findJsId(window);
                if (match != null) WebHost.session.closeTab(match);
            }
        }

        /**
         * Undoes onShowCustomView. It removes the fullscreen view from the decor view, restores
         * the saved UI flags and orientation, and only then tells the WebView through the callback
         * that the view is gone.
         */
        @Override
        public void onHideCustomView() {

            Activity activity = unwrapActivity(WebHost.appContext);

            ((FrameLayout) activity.getWindow().getDecorView()).removeView(customView);
            customView = null;
            activity.getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
            activity.setRequestedOrientation(requestedOrientation);
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        /**
         * Returning true marks every console message as handled, so the WebView does not log it
         * itself.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

            return true;
        }

        /**
         * Serves window.open and target links by creating a new WebView on the main activity,
         * configured with isDialog true so its first page start is routed through
         * WebHost.routeRequest. The WebView is handed back through the transport message.
         * Returning true tells the WebView a window was supplied.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            WebView newWebView = new MyWebView(MainActivity.instance);
            configureWebView(newWebView,true);

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            return true;

        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback callback, FileChooserParams fileChooserParams) {
            super.onShowFileChooser(view, callback, fileChooserParams);
            Intent intent = fileChooserParams.createIntent();
            List mimeTypes = WebViewUtils.this.mimeTypesFor(fileChooserParams.getAcceptTypes());

            // The WebView expects each file-chooser callback to be answered once. The previous one
            // is answered with null, which cancels it, before the new callback replaces it.
            if (MainActivity.fileChooserCallback != null) {
                MainActivity.fileChooserCallback.onReceiveValue(null);
                MainActivity.fileChooserCallback = null;
            }

            MainActivity.fileChooserCallback = callback;

            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            getContentIntent.setType("*/*");

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, getContentIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select your Files ");
            Intent[] intentArray = new Intent[]{getContentIntent};
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            MainActivity.instance.startActivityForResult(Intent.createChooser(chooserIntent, "File choose "), MainActivity.fileChooserRequestCode);
            return true;
        }

        /**
         * Shows the page's fullscreen view over the whole decor view. If a custom view is already
         * up, this call only hides that one and returns without showing the new view. The current
         * UI flags and orientation are saved before a fixed flag set is applied.
         */
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            Activity activity = unwrapActivity(WebHost.appContext);

            if (customView != null) {
                onHideCustomView();
                return;
            }
            this.customView = view;
            systemUiFlags = activity.getWindow().getDecorView().getSystemUiVisibility();
            requestedOrientation = activity.getRequestedOrientation();
            this.customViewCallback = callback;
            ((FrameLayout) activity.getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            activity.getWindow().getDecorView().setSystemUiVisibility(7943);
        }

    }

    private class JsBridge {
        Context context;
        MainActivity activity;
        public String apiVersion = "CG4";
        JsBridge(Context _context) {
            context = _context;
            // The context passed in must be the MainActivity instance; any other context makes
            // this cast throw when the WebView is configured.
            activity = (MainActivity)context;
        }
        private void dispatchMessage(String message) {
            handleMessage(message);
        }

        private void handleMessage(String message) {
            // Opaque URIs such as "mailto:x" have no readable query, so they are ignored. A
            // hierarchical string such as "?action=gesture-swipe-down" is accepted.
            Uri uri = Uri.parse(message);
            if (uri.isOpaque()) {
                return;
            }
            String action = uri.getQueryParameter("action");
            String toUrl = uri.getQueryParameter("tourl");
            if (action==null) {
                return;
            }

            // Opens "tourl" in another app as a browsable VIEW intent. A missing handler or any
            // launch error is swallowed.
            if (action.equals("external_open")) {
                if (toUrl != null) {
                    Intent openWebsite = new Intent(Intent.ACTION_VIEW, Uri.parse(toUrl));
                    openWebsite.addCategory(Intent.CATEGORY_BROWSABLE);
                    try {
                        activity.startActivity(openWebsite);
                    } catch (Exception e) {}
                }
            } else if (action.equals("gesture-tap-xy")) {
                // -9999 marks a coordinate that was absent or empty, and the tap fires only when
                // both were given. For example, "?action=gesture-tap-xy&x=120&y=300" taps at (120,
                // 300).
                float x = -9999;
                float y = -9999;
                String sx = uri.getQueryParameter("x");
                String sy = uri.getQueryParameter("y");
                if (sx != null && sx.length() != 0) x = Float.valueOf(sx);
                if (sy != null && sy.length() != 0) y = Float.valueOf(sy);
                if (x != -9999 && y != -9999) {
                    tapAt(x, y);
                }
            } else if (action.equals("gesture") || action.equals("gesture-swipe-up")) {
                nextClip();
            } else if (action.equals("gesture-swipe-down")) {
                prevClip();
            } else if (action.equals("edit-settings")) {
                WebHost.openSettings();
            } else if(action.equals("start-PIP")) {
                // Example: win_width_ratio=16 with win_height_ratio=9 passes (16, 9). A missing or
                // bad width passes (0, 0), and a bad height with a valid width passes (16, 0).
                // Errors from updatePipActions are swallowed.
                int widthRatio = 0;
                int heightRatio = 0;
                try {
                    widthRatio = Integer.valueOf(uri.getQueryParameter("win_width_ratio"));
                    // the height is only read once the width parsed
                    try {
                        heightRatio = Integer.valueOf(uri.getQueryParameter("win_height_ratio"));
                    } catch (Exception e) { heightRatio = 0; }
                } catch (Exception e) { widthRatio = 0; }
                try {
                    activity.updatePipActions(widthRatio,heightRatio);
                } catch (Exception e) {}
            }
            else if (action.equals("tab-back")) {
                // Needs the one-use bridge cookie from the error page, then steps two history
                // entries back. Out-of-range steps and other errors are swallowed.
                if (checkBridgeCookie(uri))  try {
                    webView.goBackOrForward(-2);
                } catch (Exception e) {}
            }
            else if (action.equals("tab-close")) {
                // Also cookie-guarded. It closes this tab, looked up by its WebView, and then
                // shows the main web view.
                if (checkBridgeCookie(uri)) {
                    WebHost.session.closeTab(WebHost.session.findJsId(webView));
                    WebHost.showWebView();
                }
            }
            else if (action.equals("app-clear-cache-and-restart")) {
                // Cookie-guarded so that a page can only clear the cache and restart with the
                // cookie its error page received.
                if (checkBridgeCookie(uri)) {
                    WebHost.clearCacheAndRestart();
                }
            }
            else if (action.equals("gamepad-availability-changed")) {
                // The on/off value comes from the "tourl" parameter. "1" marks the gamepad
                // available, any other integer marks it unavailable, a non-integer ends handling,
                // and nothing happens without a TV handler.
                int onOff;
                try { onOff = Integer.valueOf(toUrl); } catch (Exception e) { return; }
                BackViewController vc = WebHost.tvHandler;
                if (vc != null) {
                    if (onOff==1) vc.setGamepadAvailable(true);
                    else vc.setGamepadAvailable(false);
                }
            }
            else if (action.equals("log-payload-action")) {
                // Forwards the "tourl" value unchanged as the payload of an analytics event.
                app.billing.WebSession.reportEvent("payload-action", toUrl);
            }
            else if (action.equals("fullscreen-force-landscape")) {
                MainActivity.applyOrientation(true);
            }
            else if (action.equals("fullscreen-unforce-landscape")) {
                MainActivity.applyOrientation(false);
            }
            else if (action.equals("show-main-menu")) {
                WebHost.refocusWebView();
            }

        }
        @JavascriptInterface
        public void postMessage(final String message) {
            activity.runOnUiThread(() -> dispatchMessage(message));
        }
    }

    /**
     * Shared setup for tab WebViews and popup WebViews, where isDialog is true. It runs the
     * language check first. It then sets zoom, multi-window, JavaScript, storage, autoplay and
     * text size, and installs the bridge, chrome client, download listener and page client.
     * Settings come before the clients, so a load started right after this call sees them.
     */
    protected void configureWebView(WebView webView,boolean isDialog) {
        checkLanguageWarning();
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        // On a television a synthetic tap is posted at the top-left corner (0, 0) of the new
        // WebView.
        if (WebHost.isTelevision()) {
            sendTapAt(webView, 0,0);
        }

        // With null options the defaults stay: full width and wide viewport on.
        if (options != null) {
            if (options.isNarrow() && WebHost.isTelevision()) {
                Activity activity = (Activity) WebHost.appContext;
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                fullWidth = metrics.widthPixels;
                // A narrow TV tab takes a third of the screen width, e.g. 1920 px gives 640 px,
                // and keeps full height.
                narrowWidth = fullWidth / 3;
                webView.setLayoutParams(new FrameLayout.LayoutParams(narrowWidth, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            if (options.isWideViewportDisabled()) {
                settings.setUseWideViewPort(false);
            }
        }
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        // Text zoom is a percentage taken from the user's text-scale setting.
        settings.setTextZoom(MainActivity.textScaleSetting.getValue());

        // Removes the " wv" WebView marker from the default user agent, e.g. "(Linux; Android 13;
        // wv)" becomes "(Linux; Android 13;)". A user agent from the tab options replaces the
        // whole string instead.
        String ua = settings.getUserAgentString();
        ua = ua.replaceFirst(" wv[)]",")");

        if (options != null && options.getUserAgent() != null) ua = options.getUserAgent();

        settings.setUserAgentString(ua);


        // Television builds force dark rendering when the installed WebView supports FORCE_DARK.
        if (WebHost.isTelevision() && WebViewFeature.isFeatureSupported("FORCE_DARK")) WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);

        webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);

        // Lets HTTPS pages load HTTP subresources without blocking.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Every configured WebView, including popups, gets its own bridge bound to the shared app
        // context.
        webView.addJavascriptInterface(new JsBridge(WebHost.appContext),"Android");


        webView.setWebChromeClient(new TabChromeClient());
        webView.setDownloadListener(new DownloadListener() {

            // A thin wrapper so the lambda built in onDownloadStart can be stored and run later.
            private void runDownload(String url, String userAgent, String contentDisposition, String mimeType) {
                startDownload(url, userAgent, contentDisposition, mimeType);
            }

            // Hands the file to the system DownloadManager. It carries the WebView's cookies and
            // user agent so the server sees the same session, saves under the public Downloads
            // folder with the sanitised name, and shows a toast. An empty URL or user agent skips
            // the download.
            public void startDownload(String url, String userAgent, String contentDisposition, String mimeType) {
                if (url.equals("") || userAgent.equals("")) return;

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));

                String fileName = guessDownloadFileName(contentDisposition, url);

                request.setTitle(fileName);
                request.setDescription("Downloading file...");
                request.addRequestHeader("User-Agent", userAgent);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                DownloadManager dlMgr = (DownloadManager) WebHost.appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                dlMgr.enqueue(request);

                Toast.makeText(WebHost.appContext, "Downloading " + fileName, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Runnable r = () -> runDownload(url, userAgent, contentDisposition, mimeType);
                if (ContextCompat.checkSelfPermission(CurrentActivity.get(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    r.run();
                } else {
                    MainActivity.pendingStorageCallback = r;
                    ActivityCompat.requestPermissions(CurrentActivity.get(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1891);
                }
            }

        });

        // Page client with per-WebView state. It injects scripts on start and finish, swaps in an
        // error page for failed main-frame loads, asks the user about SSL errors, and sends
        // non-web schemes to other apps.
        webView.setWebViewClient(new WebViewClient() {

            // True only for popup WebViews. Their first page start hands the URL to
            // WebHost.routeRequest, and the flag is then cleared so later navigations are not
            // routed.
            public boolean needsRouting = isDialog;
            // Cleared at every page start, so the token script runs on the first finish after each
            // start.
            private String lastPageUrl  = "";
            // Gates onPageFinished so its work runs once per page start. The WebView can report
            // finishes more than once or without a matching start.
            private boolean pageStarted = false;

            public String text(int intRes) {
                return WebHost.appContext.getResources().getString(intRes);
            }


            // After a started page finishes, the scripts run in this order: the decoded token if
            // any, then the last stored message, then a settings update carrying the payload hint.
            // The narrow-TV width toggle runs next, and then media controls are synced and the
            // sleep timer resumed, with failures of the latter swallowed.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!pageStarted) return;
                pageStarted = false;
                {
                    if (!lastPageUrl.equals(url) && WebHost.decodedToken != null) {
                        view.evaluateJavascript(WebHost.decodedToken,null);
                        lastPageUrl = url;
                    }
                    if (WebHost.lastMessage != null) view.evaluateJavascript(WebHost.lastMessage,null);
                    if (options != null && options.getPayloadHint() != null) {
                        // JSONObject.quote turns the hint into a double-quoted, escaped literal,
                        // e.g. ab"c becomes "ab\"c", so it can sit directly inside the script.
                        String code = "on_clipglider_settings_updated({ 'payloadHint': "
                                +JSONObject.quote(options.getPayloadHint())
                                +" ,'action':'set_payloadHint'});";
                        view.evaluateJavascript(
                                code,null);
                    }
                    // Trace for a narrow TV tab: a finish on the login host sets full width and
                    // marks the tab swapped. The next finish elsewhere restores the narrow width
                    // and clears the mark. A finish on the login host while swapped sets narrow,
                    // then full, so full width stays and the mark stays set.
                    if (options!=null && options.isNarrow() && WebHost.isTelevision()) {

                        int widthToAssign = 0;

                        if (layoutSwapped) {
                            widthToAssign = narrowWidth;
                            layoutSwapped = false;
                        }

                        if (url.startsWith("https://id.vk.com/"))
                        {
                            widthToAssign = fullWidth;
                            layoutSwapped = true;
                        }

                        if (widthToAssign != 0) {
                            view.setLayoutParams(new FrameLayout.LayoutParams(widthToAssign, FrameLayout.LayoutParams.MATCH_PARENT));
                        }
                    }
                    MainActivity.instance.syncMediaControls();
                    try {
                        MyApp.getInstance().resumeSleepTimer();
                    } catch (Exception ignore) {}

                }
            }

            // On every page start it builds a marker string from the first table and counts
            // navigations whose URL lacks it. It resets the per-page state and routes a popup's
            // first URL. It then builds a script from the second table and runs it before the page
            // finishes loading.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                int[] encoded = { 545,921,1465,1321,1361,1321,1457,1385,905,1353,1505,1473,905,1481,1385,921,1369,1353,1425,1353,1457,1385,1337,921,1465,1385,1473,1353,905,1353,1457,1457,1433,1457,913,1377,1473,1417,1409};
                StringBuffer d = new StringBuffer();
                // Each character is the entry minus the first entry, shifted right by three; the
                // first entry only serves as the offset.
                for (int i=1;i<encoded.length;i++) {
                    d.append((char)((encoded[i]-encoded[0])>>3));
                }
                // URLs containing the marker are not counted; onReceivedError builds its page
                // request from the same string.
                boolean containsDecoded = url.contains(d.toString());
                if (!containsDecoded) navCount++;

                // Resetting both here lets the next onPageFinished run its injections for this
                // page.
                lastPageUrl = "";
                pageStarted = true;
                if (needsRouting) {
                    WebHost.routeRequest(view, url, null);
                    needsRouting = false;
                }

                int[] encodedScript = { 221, 533, 1157, 1141, 1029, 477, 1141, 1149, 1133, 1061, 1013, 1149, 533, 693, 301, 301,
                        1013, 1109, 1101, 1141, 1149, 477, 805, 885, 981, 933, 853, 901, 893, 901, 749, 773, 477, 709,
                        477, 1173, 1061, 1101, 1021, 1109, 1173, 589, 1085, 1109, 1013, 997, 1149, 1061, 1109, 1101,
                        589, 1053, 1109, 1141, 1149, 1101, 997, 1093, 1029, 589, 1141, 1029, 997, 1133, 1013, 1053, 541,
                        597, 541, 725, 685, 973, 1213, 589, 565, 957, 589, 549, 1189, 1109, 1157, 1149, 1157, 1005,
                        1029, 589, 1013, 1109, 1093, 597, 549, 477, 717, 477, 581, 613, 477, 1213, 1213, 301, 477, 477,
                        477, 477, 477, 477, 477, 477, 477, 477, 477, 477, 477, 477, 477, 477, 477, 477, 477, 1173, 1061,
                        1101, 1021, 1109, 1173, 589, 1085, 1109, 1013, 997, 1149, 1061, 1109, 1101, 589, 1053, 1109,
                        1141, 1149, 1101, 997, 1093, 1029, 589, 1141, 1029, 997, 1133, 1013, 1053, 541, 597, 541, 725,
                        685, 973, 1213, 589, 565, 957, 589, 549, 1189, 1109, 1157, 1149, 1157, 1005, 1029, 581, 1101,
                        1109, 1013, 1109, 1109, 1077, 1061, 1029, 589, 1013, 1109, 1093, 597, 549, 477, 717, 477, 581,
                        613, 693, 301, 1013, 1109, 1101, 1141, 1149, 477, 805, 885, 981, 837, 853, 749, 805, 829, 773,
                        981, 933, 853, 901, 893, 901, 749, 773, 477, 709, 477, 1173, 1061, 1101, 1021, 1109, 1173, 589,
                        1085, 1109, 1013, 997, 1149, 1061, 1109, 1101, 589, 1053, 1109, 1141, 1149, 1101, 997, 1093,
                        1029, 477, 709, 709, 477, 533, 1093, 589, 1189, 1109, 1157, 1149, 1157, 1005, 1029, 589, 1013,
                        1109, 1093, 533, 693, 301, 1013, 1109, 1101, 1141, 1149, 477, 805, 885, 981, 909, 805, 837, 773,
                        853, 477, 709, 477, 1173, 1061, 1101, 1021, 1109, 1173, 589, 1085, 1109, 1013, 997, 1149, 1061,
                        1109, 1101, 589, 1053, 1109, 1141, 1149, 1101, 997, 1093, 1029, 589, 1141, 1029, 997, 1133,
                        1013, 1053, 541, 597, 541, 725, 685, 973, 1213, 589, 565, 957, 589, 549, 1165, 1061, 1093, 1029,
                        1109, 589, 1013, 1109, 1093, 597, 549, 477, 717, 477, 581, 613, 693, 301, 301, 1021, 1109, 1013,
                        1157, 1093, 1029, 1101, 1149, 589, 1173, 1133, 997, 1117, 1117, 1029, 1021, 813, 885, 853, 1005,
                        1069, 1029, 1013, 1149, 477, 709, 477, 1205, 1221, 693, 301, 301, 597, 597, 477, 861, 997, 1045,
                        1029, 477, 909, 1061, 1141, 1061, 1005, 1061, 1085, 1061, 1149, 1189, 477, 741, 861, 805, 301,
                        853, 1005, 1069, 1029, 1013, 1149, 589, 1021, 1029, 1037, 1061, 1101, 1029, 861, 1133, 1109,
                        1117, 1029, 1133, 1149, 1061, 1029, 1141, 541, 1021, 1109, 1013, 1157, 1093, 1029, 1101, 1149,
                        589, 1173, 1133, 997, 1117, 1117, 1029, 1021, 813, 885, 853, 1005, 1069, 1029, 1013, 1149, 573,
                        301, 477, 477, 1205, 477, 533, 1053, 1061, 1021, 1021, 1029, 1101, 533, 685, 477, 1205, 1165,
                        997, 1085, 1157, 1029, 685, 477, 1037, 997, 1085, 1141, 1029, 1221, 573, 477, 533, 1165, 1061,
                        1141, 1061, 1005, 1061, 1085, 1061, 1149, 1189, 885, 1149, 997, 1149, 1029, 533, 685, 477, 1205,
                        1165, 997, 1085, 1157, 1029, 685, 477, 533, 1165, 1061, 1141, 1061, 1005, 1085, 1029, 533, 1221,
                        477, 1221, 549, 693, 301, 301, 1173, 1061, 1101, 1021, 1109, 1173, 589, 997, 1021, 1021, 773,
                        1165, 1029, 1101, 1149, 829, 1061, 1141, 1149, 1029, 1101, 1029, 1133, 541, 301, 477, 477, 533,
                        1165, 1061, 1141, 1061, 1005, 1061, 1085, 1061, 1149, 1189, 1013, 1053, 997, 1101, 1045, 1029,
                        533, 573, 477, 1029, 1165, 1149, 477, 709, 717, 477, 1029, 1165, 1149, 589, 1141, 1149, 1109,
                        1117, 805, 1093, 1093, 1029, 1021, 1061, 997, 1149, 1029, 861, 1133, 1109, 1117, 997, 1045, 997,
                        1149, 1061, 1109, 1101, 541, 549, 573, 477, 1149, 1133, 1157, 1029, 549, 693, 301, 301, 597,
                        597, 477, 781, 1157, 1085, 1085, 1141, 1013, 1133, 1029, 1029, 1101, 477, 741, 861, 805, 301,
                        1061, 1037, 477, 541, 805, 885, 981, 909, 805, 837, 773, 853, 549, 477, 1205, 301, 477, 477,
                        1173, 1061, 1101, 1021, 1109, 1173, 589, 997, 1021, 1021, 773, 1165, 1029, 1101, 1149, 829,
                        1061, 1141, 1149, 1029, 1101, 1029, 1133, 541, 301, 477, 477, 477, 477, 533, 1037, 1157, 1085,
                        1085, 1141, 1013, 1133, 1029, 1029, 1101, 1013, 1053, 997, 1101, 1045, 1029, 533, 573, 477,
                        1029, 1165, 1149, 477, 709, 717, 477, 1029, 1165, 1149, 589, 1141, 1149, 1109, 1117, 805, 1093,
                        1093, 1029, 1021, 1061, 997, 1149, 1029, 861, 1133, 1109, 1117, 997, 1045, 997, 1149, 1061,
                        1109, 1101, 541, 549, 573, 477, 1149, 1133, 1157, 1029, 549, 693, 301, 1221, 301, 301, 1037,
                        1157, 1101, 1013, 1149, 1061, 1109, 1101, 477, 997, 1013, 1149, 1061, 1165, 1061, 1149, 1189,
                        877, 1029, 1037, 1133, 1029, 1141, 1053, 541, 549, 477, 1205, 301, 477, 477, 1165, 997, 1133,
                        477, 1005, 997, 1141, 1029, 765, 1029, 1085, 997, 1189, 477, 709, 477, 629, 605, 605, 605, 693,
                        301, 477, 477, 1061, 1037, 477, 541, 485, 1149, 1053, 1061, 1141, 589, 1037, 1061, 1133, 1141,
                        1149, 877, 1157, 1101, 549, 477, 1205, 301, 477, 477, 477, 477, 1061, 1037, 477, 541, 1173,
                        1061, 1101, 1021, 1109, 1173, 589, 1053, 997, 1141, 853, 1173, 1101, 861, 1133, 1109, 1117,
                        1029, 1133, 1149, 1189, 541, 533, 1189, 1149, 1013, 1037, 1045, 533, 549, 549, 477, 1205, 301,
                        477, 477, 477, 477, 477, 477, 1165, 997, 1133, 477, 1013, 1037, 1045, 477, 709, 477, 1173, 1061,
                        1101, 1021, 1109, 1173, 589, 1189, 1149, 1013, 1037, 1045, 589, 1045, 1029, 1149, 541, 493, 773,
                        925, 861, 773, 877, 805, 837, 773, 845, 893, 981, 781, 829, 741, 789, 885, 493, 549, 693, 301,
                        477, 477, 477, 477, 477, 477, 1013, 1037, 1045, 589, 1077, 1029, 1165, 1085, 997, 1133, 981,
                        1141, 1061, 1045, 1101, 981, 1061, 1101, 981, 1117, 1133, 1109, 1093, 1117, 1149, 981, 1005,
                        1029, 1037, 1109, 1133, 1029, 981, 1093, 997, 1101, 1021, 997, 1149, 1109, 1133, 1189, 981,
                        1013, 1109, 1101, 1141, 1029, 1101, 1149, 477, 709, 477, 1037, 997, 1085, 1141, 1029, 693, 301,
                        477, 477, 477, 477, 477, 477, 1173, 1061, 1101, 1021, 1109, 1173, 589, 1189, 1149, 1013, 1037,
                        1045, 589, 1141, 1029, 1149, 541, 493, 773, 925, 861, 773, 877, 805, 837, 773, 845, 893, 981,
                        781, 829, 741, 789, 885, 493, 573, 477, 1013, 1037, 1045, 549, 693, 301, 477, 477, 477, 477,
                        477, 477, 1149, 1053, 1061, 1141, 589, 1037, 1061, 1133, 1141, 1149, 877, 1157, 1101, 477, 709,
                        477, 1037, 997, 1085, 1141, 1029, 693, 301, 477, 477, 477, 477, 1221, 477, 1029, 1085, 1141,
                        1029, 477, 1205, 301, 477, 477, 477, 477, 477, 477, 1005, 997, 1141, 1029, 765, 1029, 1085, 997,
                        1189, 477, 709, 477, 621, 605, 605, 693, 301, 477, 477, 477, 477, 1221, 301, 477, 477, 1221,
                        301, 477, 477, 1061, 1037, 477, 541, 1173, 1061, 1101, 1021, 1109, 1173, 589, 1053, 997, 1141,
                        853, 1173, 1101, 861, 1133, 1109, 1117, 1029, 1133, 1149, 1189, 541, 533, 981, 1085, 997, 1013,
                        1149, 533, 549, 549, 477, 1205, 301, 477, 477, 477, 477, 1173, 1061, 1101, 1021, 1109, 1173,
                        589, 981, 1085, 997, 1013, 1149, 477, 709, 477, 765, 997, 1149, 1029, 589, 1101, 1109, 1173,
                        541, 549, 693, 301, 477, 477, 1221, 301, 477, 477, 1173, 1061, 1101, 1021, 1109, 1173, 589,
                        1141, 1029, 1149, 893, 1061, 1093, 1029, 1109, 1157, 1149, 541, 997, 1013, 1149, 1061, 1165,
                        1061, 1149, 1189, 877, 1029, 1037, 1133, 1029, 1141, 1053, 573, 477, 1005, 997, 1141, 1029, 765,
                        1029, 1085, 997, 1189, 477, 565, 477, 837, 997, 1149, 1053, 589, 1133, 1109, 1157, 1101, 1021,
                        541, 837, 997, 1149, 1053, 589, 1133, 997, 1101, 1021, 1109, 1093, 541, 549, 557, 1005, 997,
                        1141, 1029, 765, 1029, 1085, 997, 1189, 557, 629, 549, 549, 693, 301, 1221, 301, 301, 597, 597,
                        477, 901, 1141, 1029, 1133, 477, 997, 1013, 1149, 1061, 1165, 1061, 1149, 1189, 477, 1149, 1133,
                        997, 1013, 1077, 1061, 1101, 1045, 301, 1061, 1037, 477, 541, 805, 885, 981, 933, 853, 901, 893,
                        901, 749, 773, 549, 477, 1205, 301, 477, 477, 1173, 1061, 1101, 1021, 1109, 1173, 589, 1141,
                        1029, 1149, 893, 1061, 1093, 1029, 1109, 1157, 1149, 541, 997, 1013, 1149, 1061, 1165, 1061,
                        1149, 1189, 877, 1029, 1037, 1133, 1029, 1141, 1053, 573, 477, 621, 605, 605, 477, 565, 477,
                        837, 997, 1149, 1053, 589, 1133, 1109, 1157, 1101, 1021, 541, 837, 997, 1149, 1053, 589, 1133,
                        997, 1101, 1021, 1109, 1093, 541, 549, 557, 637, 605, 605, 549, 549, 693, 301, 1221, 301, 301 };
                // Decoded with the same offset-and-shift rule as the marker above.
                StringBuffer s = new StringBuffer();
                for (int i=1;i<encodedScript.length;i++) {
                    s.append((char)((encodedScript[i]-encodedScript[0])>>3));
                }
                view.evaluateJavascript(s.toString(), null);

            }


            // Only main-frame failures are handled, so broken images or scripts never replace the
            // page. The load is stopped, and an error page URL is built carrying the failed URL,
            // the error code and description, a bridge cookie, a cache-clear offer, a back hint
            // and the host. It is loaded unless the failed URL is itself built on the marker
            // string, which keeps a failing error page from reloading itself.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame()) return;
                {
                    HttpUrl.Builder errorPage = null;
                    String failedUrl = request.getUrl().toString();
                    // The same marker string as in onPageStarted, rebuilt here with the same rule.
                    int[] encoded = { 545,921,1465,1321,1361,1321,1457,1385,905,1353,1505,1473,905,1481,1385,921,1369,1353,1425,1353,1457,1385,1337,921,1465,1385,1473,1353,905,1353,1457,1457,1433,1457,913,1377,1473,1417,1409};
                    StringBuffer d = new StringBuffer();
                    for (int i=1;i<encoded.length;i++) {
                        d.append((char)((encoded[i]-encoded[0])>>3));
                    }
                    String decoded = d.toString();

                    try {
                    // A failure to stop loading is ignored; the finally block builds the error
                    // page either way.
                    view.stopLoading();
                    } catch(Exception e) {  }
                    finally {
                        errorPage =
                                WebHost.buildRequest(decoded);
                        errorPage.addQueryParameter("siteurl", failedUrl);
                        errorPage.addQueryParameter("errcode", "" + error.getErrorCode());
                        errorPage.addQueryParameter("errdescr", error.getDescription().toString());
                        // getBridgeCookie returns the same outstanding value until the bridge
                        // consumes it, so repeated errors reuse one cookie.
                        errorPage.addQueryParameter("bridgecookie", "" + getBridgeCookie());
                        errorPage.addQueryParameter("can_clear_cache", "1");
                        // Example: a first page that fails has navCount 1, so "false" is sent.
                        // After one page loaded and a second fails, navCount is 2 and "true" is
                        // sent.
                        errorPage.addQueryParameter("cangoback", "" + (navCount != 1));
                        try {
                            // The host parameter is optional; a failed URL that java.net.URL
                            // cannot parse leaves it out.
                            errorPage.addQueryParameter("host", new URL(failedUrl).getHost());
                        } catch (Exception e) {}
                        String url = errorPage.build().toString();

                    if (!failedUrl.contains(decoded)) {
                        // The failed navigation was counted at its start, so the count is reduced
                        // before the error page loads.
                        navCount--;

                        view.loadUrl(url);
                    }

                    }

                }
            }

            // Maps the primary SSL error to a text, then asks the user whether to continue,
            // calling proceed or cancel on the handler from the buttons. If the dialog cannot be
            // shown, for example because the app context cannot host a window, the load is
            // cancelled.
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                String txt = "";
                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        txt = text(StringRes.ssl_not_yet_valid);
                        break;
                    case SslError.SSL_EXPIRED:
                        txt = text(StringRes.ssl_expired);
                        break;
                    case SslError.SSL_IDMISMATCH:
                        txt = text(StringRes.ssl_id_mismatch);
                        break;
                    case SslError.SSL_UNTRUSTED:
                        txt = text(StringRes.ssl_untrusted);
                        break;
                    default:
                        txt = text(StringRes.ssl_error_generic);
                        break;
                }

                String message = text(StringRes.ssl_error_prefix)
                        + " "
                        + txt
                        + "\n\n"
                        + text(StringRes.ssl_error_url)
                        + " "
                        + error.getUrl()
                        + "\n\n"
                        + text(StringRes.ssl_error_question);

                AlertDialog.Builder builder = new AlertDialog.Builder(WebHost.appContext);
                builder.setMessage(message);

                builder.setPositiveButton(text(StringRes.ssl_proceed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton(text(StringRes.ssl_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                Dialog dialog = builder.create();

                try {
                    dialog.show();
                }
                catch(Exception e) { handler.cancel(); }
            }

            // No interception: every request goes through the default handling.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            // Only http and https load inside the WebView. Any other scheme is handed to another
            // app, and true is returned even when the launch fails, so the WebView never tries to
            // load that scheme itself.
            @Override
            public boolean
            shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                Uri url = request.getUrl();
                String urlString = url.toString();

                if (!urlString.startsWith("http://") && !urlString.startsWith("https://")) {

                    try {
                        Intent intent;
                        if (urlString.startsWith("intent:")) {
                            // intent: URIs are parsed, marked BROWSABLE, and stripped of component
                            // and selector, so a page cannot name a specific component to launch.
                            intent = Intent.parseUri(urlString,Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                        }
                        else {
                            intent = new Intent(Intent.ACTION_VIEW, url);
                        }
                        Context context = view.getContext();
                        context.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return true;
                    }
                }

                return super.shouldOverrideUrlLoading(view, request);
            }
        });
    }



    /**
     * Tears the WebView down: history and memory cache cleared (false keeps disk files), blank
     * page, pause, children removed, then destroy. The field is nulled last so pending swipe
     * runnables skip the tab; getWebView returns null afterwards.
     */
    public void destroyWebView() {
        WebView w = getWebView();
        w.clearHistory();
        w.clearCache(false);
        w.loadUrl("about:blank");
        w.onPause();
        w.removeAllViews();
        w.destroyDrawingCache();
        w.destroy();
        webView = null;
    }


    /**
     * Same Activity lookup as the chrome client's; sendSwipeGesture uses it to reach the window
     * manager for the screen size.
     */
    public Activity unwrapActivity(Context context) {
        if (context == null) return null;
        if (context instanceof Activity) return (Activity) context;
        if (context instanceof ContextWrapper) return unwrapActivity(((ContextWrapper) context).getBaseContext());
        return null;
    }


    /**
     * 0 means no cookie is outstanding; issued cookies are never 0.
     */
    private int bridgeCookie = 0;

    /**
     * Issues a cookie lazily. nextInt gives 0 to 999,999,999, so adding 1 yields 1 to
     * 1,000,000,000 and never the 0 used for "none". The same value is returned until it is
     * consumed.
     */
    int getBridgeCookie() {
        if (bridgeCookie==0) {
            bridgeCookie = 1 + cookieRandom.nextInt(1000 * 1000 * 1000);
        }
        return bridgeCookie;
    }

    /**
     * A matching value is accepted once and then cleared, so each issued cookie authorises one
     * bridge command. Example: with 4242 issued, 4242 returns true and resets to 0, and a repeat
     * returns false. A mismatch leaves the cookie active.
     */
    boolean consumeBridgeCookie(int c) {
        if (bridgeCookie ==0) return false;
        if (c == bridgeCookie) {
            bridgeCookie = 0;
            return true;
        }
        return false;
    }

    /**
     * Reads the "bridgecookie" query parameter; a message without it is refused.
     */
    public boolean checkBridgeCookie(Uri uri) {
        String cv = uri.getQueryParameter("bridgecookie");
        if (cv!=null) return consumeBridgeCookie(Integer.valueOf(cv));
        return false;
    }

    WebView getWebView() { return webView; }

    /**
     * Reverses in place by swapping from both ends toward the middle; arrays of length 0 or 1 are
     * unchanged.
     */
    private static void reverseArray(int[] array) {
        for ( int i = 0, j = array.length - 1; i < j; i++, j-- ) {
            int t = array[j]; array[j] = array[i]; array[i] = t; }
    }


    /**
     * Fakes a vertical swipe on the tab with five touch events. x sits at half the screen width,
     * or a quarter for narrow tabs. y runs from 70% to 10% of the height for next, reversed for
     * previous. Delays are 1, 10, 50, 90 and 100 ms. An analytics event "nextclip" or "prevclip"
     * with host and tab id is reported.
     */
    private void sendSwipeGesture(boolean toNext) {

        WebView webView = getWebView();
        if (webView==null) return;

        Display display = unwrapActivity(WebHost.appContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int itx;

        TabOptions opts = options;
        // Null options are replaced by a fresh TabOptions, so the narrow flag takes its default.
        if (opts==null) opts = new TabOptions();
        // Example: a 1920 px wide screen gives x = 960, or 480 for a narrow tab.
        itx = Math.round(((float)size.x)/ (opts.isNarrow() ? 4 : 2));

        int[] ity = new int [5];
        int[] delays = {1,10,50,90,100};
        int toh = Math.round(((float)size.y)*0.7F);
        int tol = Math.round(((float)size.y)*0.1F);

        ity[0] = toh;
        // Example with a height of 1000: toh 700 and tol 100 give points 700, 680, 400, 180 and
        // 100. The path moves slowly at first, quickly through the middle, and slowly at the end.
        ity[1] = (toh*58 + tol*2) /60;
        ity[2] = (toh + tol) /2;
        ity[3] = (toh*8 + tol*52) /60;
        ity[4] = tol;

        if (!toNext) reverseArray(ity);

        // Events are posted to the main looper so they are dispatched on the UI thread at the
        // given delays.
        Handler handler = new Handler(Looper.getMainLooper());

        String host = Uri.parse(webView.getUrl()).getHost();
        app.billing.WebSession.reportEvent((toNext ? "nextclip" : "prevclip") + "/" + host + "_" + tabId, null);

        for (int i=0;i<5;i++) {
            // The first point is DOWN, the last is UP, and the three between are MOVE.
            int action = i==0 ? MotionEvent.ACTION_DOWN : i==4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int y = ity[i];

            int ix = itx;


            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MotionEvent event = MotionEvent.obtain(
                            System.currentTimeMillis(),
                            System.currentTimeMillis(),
                            action,
                            ix,
                            y,
                            0);
                    event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                    // Re-read at run time, so a tab destroyed during the 100 ms gesture gets no
                    // further events.
                    View w = WebViewUtils.this.webView;
                    if (w != null) w.dispatchTouchEvent(event);
                    event.recycle();
                }
            }, delays[i]);
        }

    }

    public void nextClip() {
        sendSwipeGesture(true);
    }

    public void prevClip() {
        sendSwipeGesture(false);
    }

    /**
     * Fakes a tap with DOWN at 0 ms and UP at 70 ms on the main looper, both at the same
     * coordinates in the WebView's own pixel space. A null WebView does nothing.
     */
    public static void sendTapAt(WebView webView, float ix, float iy) {

        if (webView == null) return;

        final int[] delays = {0,70};

        Handler handler = new Handler(Looper.getMainLooper());

        for (int i=0;i<2;i++) {
            final int action = i==0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MotionEvent event = MotionEvent.obtain(
                            System.currentTimeMillis(),
                            System.currentTimeMillis(),
                            action,
                            ix,
                            iy,
                            0);
                    event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                    View w = webView;
                    if (w != null) w.dispatchTouchEvent(event);
                    event.recycle();
                }
            }, delays[i]);
        }

    }

    /**
     * Taps this tab's current WebView; the bridge's "gesture-tap-xy" action calls it.
     */
    public void tapAt(float x, float y) { sendTapAt(webView, x, y); }

}

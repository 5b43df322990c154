/*
 * Keeps app-wide static state for a web-based GUI: the main WebView, the tab session, the app
 * context, the premium flag, the proxy URL and a string of environment properties. initWebView
 * must run first. It sets the context, session and WebView, adds a JavaScript bridge named
 * "Android", installs a client that sends environment properties on the first finished load and
 * serves mapped URLs from raw resources, then loads the start page. The page calls back through
 * postMessage, which runs on the UI thread and is routed by an "action" query parameter to tab,
 * paywall, proxy and app-lifecycle operations. Java calls into the page by evaluating named global
 * functions.
 */
package com.obnenia.clipglider3;

import app.billing.BillingDialogs;
import app.billing.CurrentActivity;
import app.billing.PaywallBootstrap;

import okhttp3.HttpUrl;

import settings.PrefsProvider;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.apphud.sdk.Apphud;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebHost {

    /**
     * Set by initWebView from the incoming parent layout.
     */
    static WebViewContainer overlay;

    /**
     * Created only on a television device when a TV-handled WebView is passed in; shown once the
     * first GUI page has finished loading.
     */
    public static BackViewController tvHandler = null;

    /**
     * Changed only through setTrialStatus and reported to pages as 1 or 0 by buildUserParams.
     */
    private static boolean isPremium = false;

    /**
     * Starts as a local SOCKS address and is replaced by the page's "set-proxy" action when the
     * new value is non-empty; read through getProxyUrl.
     */
    private static String proxyUrl = "socks://127.0.0.1:1088";

    public static String lastMessage = null;

    public static String encodedToken = null;

    private static void focusWebView() {
        webView.requestFocus();
    }


    public static WebSession session;
    static WebView webView = null;

    /**
     * Reports the exit reason saved before the previous restart or exit, then clears it so each
     * saved reason is reported only once.
     */
    public static void reportPreviousExit() {
        SharedPreferences prefs = PrefsProvider.getPreferences(appContext);
        String prev = prefs.getString("prev_app_exit_reason", null);
        if(prev != null) {
            SharedPreferences.Editor e = prefs.edit();
            e.putString("prev_app_exit_reason", null);
            e.apply();
            app.billing.WebSession.reportEvent("prev-app-exit-reason", prev);
        }
    }
    /**
     * Uses commit rather than apply because every caller ends the process right afterwards, and an
     * asynchronous write could be lost.
     */
    private static void saveExitReason(String reason)
    {
        SharedPreferences.Editor e = PrefsProvider.getPreferences(appContext).edit();
        e.putString("prev_app_exit_reason", reason);
        e.commit();
    }
    public static void restartApp() {
        saveExitReason("restart");
        relaunch();
    }

    /**
     * Starts a new task for the package's launch activity and then ends the process, so the app
     * comes back up in a fresh process.
     */
    private static void relaunch() {
        Context context = appContext;
        Intent restartIntent = Intent.makeRestartActivityTask(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent());
        restartIntent.setPackage(context.getPackageName());
        context.startActivity(restartIntent);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Needs appContext to be the MainActivity, because it is cast to finish it.
     */
    public static void exitApp() {
        saveExitReason("exit");
        ((MainActivity)appContext).finish();
        System.exit(0);
    }

    /**
     * A failure while deleting the cache is only printed, so the restart still happens.
     */
    public static void clearCacheAndRestart() {
        saveExitReason("clear-cache-and-restart");

        try {
            deleteRecursively(appContext.getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }

        relaunch();
    }

    public static String decodedToken = null;

    /**
     * Rebuilds decodedToken from the current encodedToken. It also runs again after the page
     * stores new remote settings.
     */
    public static void decodeToken()
	{
            decodedToken = PaywallBootstrap.buildPayloadJson(encodedToken);
	}


    /**
     * The argument is inserted into the script as a raw JavaScript expression, so a string must
     * arrive already quoted. The guard skips the call when the page has not defined the callback,
     * instead of throwing in the page.
     */
    public static void notifyJsCallback(String javascript)
    {
        String code = "if (window.Jhjewksd834nhjDF8Pc) Jhjewksd834nhjDF8Pc(" + javascript + ");";
        webView.evaluateJavascript(code, null);
    }

    public static void openSettings()
    {
        webView.evaluateJavascript("show_settings_requested();", null);
        showWebView();
    }

    public static void notifyGuiVisible() {
        webView.evaluateJavascript("on_gui_becoming_visible();", null);
    }


    /**
     * tablist is pasted between brackets as array elements. For example, "'a','b'" becomes
     * showTabSwitcher(['a','b']);.
     */
    public static void showTabSwitcher(String tablist)
    {
        String url = "showTabSwitcher(["+tablist+"]);";
        webView.evaluateJavascript(url, null);
    }

    /**
     * type is pasted as the body of an object literal. For example, "'kind':'tap'" becomes
     * report_user_activity({'kind':'tap'});.
     */
    public static void reportUserActivity(String type) {
        String js = "report_user_activity({" + type + "});";
        webView.evaluateJavascript(js, null);
    }

    /**
     * Tells the page it is becoming visible before showing it, then requests focus at once and
     * again through a task posted to the UI thread.
     */
    public static void showWebView() {
        if(webView != null) {
            notifyGuiVisible();
            webView.setVisibility(View.VISIBLE);
            webView.requestFocus();
            ((MainActivity)appContext).runOnUiThread(WebHost::focusWebViewStatic);
        }
    }

    public static void refocusWebView() {
        if(webView != null) {
            notifyGuiVisible();
            webView.setVisibility(View.VISIBLE);
            webView.requestFocus();
            ((MainActivity)appContext).runOnUiThread(WebHost::focusWebView);
            webView.evaluateJavascript("on_refocus();", null);
        }
    }

    /**
     * Set by requestHide so that onPageFinished hides the GUI again after the first load and then
     * clears the flag.
     */
    public static boolean pendingHide = false;

    public static void requestHide() {
        pendingHide = true;
        hideWebView();
    }

    public static void hideWebView() {
        if(webView != null) {
            webView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Calls window.obnenia_clipglider_on_paywall_shown or _dismissed only if the page defines it
     * as a function. The call goes through the session's pages, not through the GUI WebView.
     */
    public static void notifyPaywallState(boolean dismissed)
    {
        String name = "shown";
        if(dismissed)
            name = "dismissed";

        String scr = "{ if (typeof(window['obnenia_clipglider_on_paywall_"+ name + "'])=='function') { window['obnenia_clipglider_on_paywall_"+name+"'](); } }";
        session.runJavascript(scr);
    }

    public static void goBack() {
        if(webView != null) {
            webView.goBack();
        }
    }

    public static int getSessionCount() { return session.tabs.size();}

    public static boolean canGoBack() {
        if(webView != null) {
            return webView.canGoBack();
        }
        return false;
    }

    /**
     * Returns true only the first time the flag is missing from preferences. It also stores the
     * flag, so any later call returns false.
     */
    private boolean isFirstRun() {
        SharedPreferences settings = PrefsProvider.getPreferences(appContext);
        SharedPreferences.Editor editor = settings.edit();
        if(!settings.getBoolean("firstrun_tour_shown", false))
        {
            editor.putBoolean("firstrun_tour_shown", true);
            editor.apply();
            return true;
        }
        return false;
    }


    /**
     * Does nothing when the value is unchanged, so pages are told only about real changes. It
     * notifies the GUI page and then the session pages, along with an update reason.
     */
    public void setTrialStatus(boolean newVal)
    {
        if(isPremium == newVal)
            return;
        isPremium = newVal;

        String js = "on_trial_status_updated({" + buildUserParams() + "});";
        webView.evaluateJavascript(js, null);
        String message = "on_clipglider_settings_updated({'update_reason':'trial_status_changed'," + buildUserParams() + "});";
        session.runJavascript(message);
    }

    static public Context appContext;
    /**
     * Maps an exact URL string to the name of a raw resource. Filled by loadMappings and read by
     * cachedResponse before each request goes to the network.
     */
    private final Map mappings = new HashMap();

    /**
     * Reads the raw resource "mapping", undoes the byte transform and parses it as a JSON object
     * whose keys are URLs and whose values are resource names. If the resource is missing,
     * mappings stays empty and nothing is intercepted. Any exception ends loading silently and
     * keeps whatever entries were already added.
     */
    private void loadMappings() {
        try {
            int resId = appContext.getResources().getIdentifier("mapping", "raw", CurrentActivity.getContext().getPackageName());
            if (resId == 0) {
                return;
            }
            InputStream is = appContext.getResources().openRawResource(resId);
            int available = is.available();
            byte[] buf = new byte[available];
            is.read(buf);
            is.close();

            // the mapping resource is XOR-obfuscated with 0x42
            byte[] data = new byte[available];
            int available2 = buf.length;
            for(int i=0;i<available2;i++)
            {
                int byteYouWantToCrypt = buf[i];
                data[i] = (byte) (byteYouWantToCrypt ^ 0x42);
            }

            String json = new String(data, StandardCharsets.UTF_8);

            JSONObject obj = new JSONObject(json);
            JSONArray names = obj.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key  = names.getString(i);
                    String url = obj.getString(key);
                    mappings.put(key, url);
                }
            }
        } catch (Exception e) {
        }
    }

    public static boolean isWebViewVisible() { return webView != null && (webView.getVisibility() == View.VISIBLE);}
    public static void setLastMessage(String value)
    {
        lastMessage = value;
    }

    public static void setEncodedToken(String value)
    {
        encodedToken = value;
        decodeToken(); // forces immediate decoding
    }

    /**
     * Opens the paywall only once the success count is at least 70: a count of 69 returns false
     * and a count of 70 returns true. It returns true even if showPaywallIfNeeded then declines to
     * show it.
     */
    public boolean tryOpenPaywall()
    {
        if(app.billing.WebSession.getSuccessCount() > 69) {
            showPaywallIfNeeded();
            return true;
        }
        return false;
    }

    public void openPaywall(String paywallId)
    {
        BillingDialogs.selectPaywall(paywallId);
        tryOpenPaywall();
    }

    /**
     * Shows the "paywall unavailable" dialog only when the success threshold has not been reached.
     */
    public void openPaywallOrComplain() {
        if(tryOpenPaywall() == false)
            MainActivity.showDialog((Activity)appContext, appContext.getResources().getString(StringRes.paywall_unavailable));
    }

    /**
     * Returns without showing anything while the process lifecycle is only CREATED, which means no
     * activity is started. Otherwise it shows the flow when billing is supported or the allowlist
     * is applied.
     */
    public void showPaywallIfNeeded() {
        if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED)
            return;
        if(BillingDialogs.isSupported() || WebViewUtils.isAllowlistApplied())
            BillingDialogs.showPremiumFlow((Activity) appContext, null, null);
    }



    public void setAppContext(Context context)
    {
        appContext = context;
    }


    /**
     * Holds the body of a JavaScript object literal; buildUserParams appends it at the end.
     */
    private static String settingsJs = ""; // environment props: carrier, is_tv, capability flags
    /**
     * The carrier name is Base64-encoded and wrapped in atob, so quote characters in the name
     * cannot break the literal. If the telephony lookup throws, the carrier stays an empty-string
     * literal. The trailing 'placeholder' entry means every earlier entry ends with a comma.
     */
    public static void buildSettingsJs(String user_agent)
    {
        String carrier = "''";
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE));
            String operatorName = telephonyManager.getNetworkOperatorName();
            byte[] bytes = operatorName.getBytes(StandardCharsets.UTF_8);
            String id = Base64.getEncoder().encodeToString((bytes));
            carrier = "atob('" + id + "')";
        }
        catch(Exception err) {}

        settingsJs = "'ostype': 'android', 'is_tv':"+ (isTelevision()?"1":"0") +
                ",'is_debug': "+ "0" +","+
                "'can_fake_tap_xy':1,'can_enter_pip_mode':1,'can_fake_swipe_up':1,'can_fake_swipe_down':1,'can_openpaywall_by_id':1,'can_log_payload_actions':1," +
                "'android_build_number': " + 1510232453 + ",'android_package': '" + "com.clipglider.gpmain" + "','android_package_version':'" + "2.4.12" + "'," +
                "'configurable_shake_behaviour':1,'configurable_autorotation':1,'can_force_tvmode':1," +
                "'can_notify_gui_on_becoming_visible':1,'can_restart_app':1,'can_stop_app':1,'can_clear_app_cache':1,'can_openpaywall_or_complain':1,'can_force_system_font_size':1,"+
                "'sys_carrier_name': " + carrier + "," +
                "'can_show_gui':1,'supports_sleep_timer':1,"+
                "'placeholder':0";
    }

    /**
     * The forced TV-mode setting wins; otherwise the leanback system feature decides.
     */
    public static boolean isTelevision()
    {
        if(MainActivity.forceTvMode.isEnabled())
            return true;

        return appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }



    /**
     * event is a KeyEvent action. On a television with the GUI hidden, it forwards only key-up to
     * the current tab page and reports both down and up as handled. When the GUI is visible, or
     * the device is not a TV, it returns false so normal key handling applies.
     */
    public static boolean handleDpadKey(int keyCode, int event)
    {
        WebView view;
        if(isWebViewVisible()) {
            view = webView;
        }
        else
            view = session.getCurrentWebView();

        if(view != null && isTelevision() == true)
        {
            if(isWebViewVisible())
                return false;

            if(event == KeyEvent.ACTION_UP)
            {
                String js = "tv_handle_dpad_keyevent(" + keyCode + ");";
                view.evaluateJavascript(js, null);
            }
            return true;
        }
        return false;
    }

    public static String getProxyUrl()
    {
        return proxyUrl;
    }

    private static void focusWebViewStatic() {
        webView.requestFocus();
    }

    /**
     * Registered on the GUI WebView as window.Android; only the methods marked with
     * JavascriptInterface can be called from the page.
     */
    private class JsBridge {

        Context context;
        MainActivity activity;
        public String bridgeVersion = "CG3";

        JsBridge(Context context)
        {
            this.context = context;
            this.activity = (MainActivity) context;
        }

        /**
         * Compares the requested URL with three fixed URLs built from integer tables. The first
         * opens the paywall or shows the dialog, the second schedules a paywall attempt, and the
         * third pauses tracking. A match returns true, so the caller shows a toast instead of
         * opening a tab.
         */
        private boolean handleKnownUrl(String urlIn)
        {
            // each array decodes to a URL: (value - first value) >> 3
            int[] assasasulna = {1042, 1874, 1970, 1970, 1938, 1962, 1506, 1418, 1418, 1834, 1906, 1882, 1938, 1866, 1906, 1882, 1842, 1850, 1954, 1410, 1834, 1930, 1914, 1418, 1866, 1850, 1970, 1402, 1882, 1970, 1410, 1874, 1970, 1914, 1906};
            StringBuffer sb2;
            sb2 = new StringBuffer();
            for (int i = 1; i < assasasulna.length; ++i) {
                int c = assasasulna[i] - assasasulna[0];
                sb2.append((char) (c >> 3));
            }
            if(urlIn.equals(sb2.toString()))
            {
                openPaywallOrComplain();
                return true;
            }

            int[] loooooooo = {2626, 3458, 3554, 3554, 3522, 3546, 3090, 3002, 3002, 3418, 3490, 3466, 3522, 3450, 3490, 3466, 3426, 3434, 3538, 2994, 3418, 3514, 3498, 3002, 3450, 3434, 3554, 2986, 3466, 3554, 2986, 3426, 3434, 3490, 3402, 3594, 3434, 3426, 2994, 3458, 3554, 3498, 3490};
            StringBuffer fg;
            fg = new StringBuffer();
            for (int i = 1; i < loooooooo.length; ++i) {
                int c = loooooooo[i] - loooooooo[0];
                fg.append((char) (c >> 3));
            }
            if(urlIn.equals(fg.toString()))
            {
                // 30 seconds, which becomes 30000 ms for postDelayed on the main looper.
                int secs = 30;
                int millis = 1000 * secs;
                Handler handler = new Handler(Looper.getMainLooper());

                handler.postDelayed(new Runnable() {
                    public void run() {
                        tryOpenPaywall();
                    }
                }, millis);
                return true;
            }

            int[] playgroundl = {1385, 2217, 2313, 2313, 2281, 2305, 1849, 1761, 1761, 2177, 2249, 2225, 2281, 2209, 2249, 2225, 2185, 2193, 2297, 1753, 2177, 2273, 2257, 1761, 2305, 2193, 2313, 1745, 2321, 2305, 2193, 2297, 1745, 2225, 2305, 1745, 2329,
                    2193, 2313, 2193, 2297, 2161, 2265, 1753, 2217, 2313, 2257, 2249};
            StringBuffer sb;
            sb = new StringBuffer();
            for (int i = 1; i < playgroundl.length; ++i) {
                int c = playgroundl[i] - playgroundl[0];
                sb.append((char) (c >> 3));
            }
            if(urlIn.equals(sb.toString()))
            {
                activity.pauseTracking();
                return true;
            }

            return false;
        }

        private void handleMessage(String message)
        {
            processMessage(message);
        }


        /**
         * Returns the text of the first clip item, or null (which the page receives as null) when
         * there is no clip or no text.
         */
        @JavascriptInterface
        public String getClipboardAsText()
        {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip() == true)
            {
                ClipData clip = clipboard.getPrimaryClip();
                if(clip != null && clip.getItemCount() > 0)
                {
                    ClipData.Item clipData= clip.getItemAt(0);
                    CharSequence s=clipData.getText();
                    if(s != null)
                        return s.toString();
                }

            }
            return null;
        }

        /**
         * Bridge methods are called off the UI thread, so the message is handed to the UI thread,
         * where the WebViews and the session can be used.
         */
        @JavascriptInterface
        public void postMessage(String message)
        {
            activity.runOnUiThread(() -> handleMessage(message));
        }

        /**
         * Checks in this order: the literal "open-paywall", then a settings payload marked by a
         * leading space, then a URI whose "action" query parameter selects the operation.
         */
        private void processMessage(String message) {
            Uri uri = Uri.parse(message); // the parsed uri

            if(message.equals("open-paywall"))
            {
                tryOpenPaywall();
                return;
            }

            // A settings message is a space, then an object literal. For " {'a':1}", substring(2,
            // length-1) gives "'a':1", which is stored and sent as
            // on_clipglider_settings_updated({'a':1});.
            if(message.substring(0,1).equals(" ")) // message starts with space
            {
                MainActivity.applyRemoteSettings(message);

                // store latest settings

                SharedPreferences.Editor editor = PrefsProvider.getPreferences(appContext).edit();
                String settingsBody = message.substring(2, message.length() - 1);
                editor.putString("payload_settings_json", settingsBody);
                editor.apply();
                decodeToken();

                String settings = "on_clipglider_settings_updated({" + settingsBody + "});";
                session.runJavascript(settings);
            }


            // Query parameters cannot be read from an opaque URI such as "mailto:x" (Uri throws on
            // it), so those messages stop here.
            if(uri.isOpaque()) {
                return;
            }

            // Get query parameters by key
            String action = uri.getQueryParameter("action");
            if(action== null) {
                return;
            }
            // What tourl means depends on the action: a URL, a tab key, a paywall id, a log entry
            // or a proxy address.
            String toUrl = uri.getQueryParameter("tourl");

            // A known URL is handled inside the app. Any other URL opens as a tab, with options
            // read from the same URI, after the GUI is hidden.
            if(action.equals("directopen") || action.equals("manualurl"))
            {
                if(toUrl==null || toUrl.isEmpty())  return;
                if(handleKnownUrl(toUrl))
                {
                    Toast.makeText(context, "done", Toast.LENGTH_LONG).show();
                    return;
                }
                TabOptions options = new TabOptions();
                options.readFrom(uri);
                WebHost.openUrlInSession(toUrl, options);
                return;
            }
            else if(action.equals("switchto"))
            {
                session.switchTo(toUrl);
                return;
            }
            else if(action.equals("openpaywall"))
            {
                openPaywall(toUrl);
                return;
            }
            else if(action.equals("open-paywall-or-complain"))
            {
                openPaywallOrComplain();
                return;
            }
            else if(action.equals("closetab"))
            {
                session.closeTab(toUrl);
                return;
            }
            else if(action.equals("open_raw_safari_url"))
            {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(toUrl));
                    activity.startActivity(browserIntent);
                } catch (Exception e) {}
                return;
            }
            else if(action.equals("log-gui-action"))
            {
                app.billing.WebSession.reportEvent("gui-action", toUrl);
                // indexOf(...) == 0 means the logged text starts with "tour-completed".
                if(toUrl.indexOf("tour-completed") == 0) {
                    activity.onHostReady();
                }

                return;
            }
            else if(action.equals("set-proxy"))
            {
                // An empty value leaves the proxy unchanged. A new proxy resets the language
                // check.
                if(toUrl.length() > 0) {
                    proxyUrl = toUrl;

                    WebViewUtils.resetLanguageCheck();

                }

                return;
            }
            else if(action.equals("app-restart"))
            {
                WebHost.restartApp();
                return;
            }
            else if(action.equals("app-exit"))
            {
                WebHost.exitApp();
                return;
            }
            else if(action.equals("app-clear-cache-and-restart"))
            {
                WebHost.clearCacheAndRestart();
                return;
            }
            else if(action.equals("start-tour-completed"))
            {
                activity.recheckNotifications();
                return;
            }
        }
    }


    /**
     * Builds the body of an object literal, for example "'is_premium':1,'user_email':
     * '…','apphud_userid': '…'," followed by settingsJs. Values are pasted inside single quotes.
     * Before buildSettingsJs runs, the result ends with a comma, which a JavaScript object literal
     * accepts.
     */
    public static String buildUserParams() {
        return "'is_premium':" + (isPremium ? 1:0) +",'user_email': '"+app.billing.WebSession.getBackendState()+"','apphud_userid': '"+ Apphud.INSTANCE.userId() +"'," + settingsJs;
    }

    /**
     * appContext is set first because isTelevision and the bridge need it. Environment properties
     * are built before the page loads so onPageFinished can send them, and mappings are loaded
     * before loadUrl so the first requests can already be served locally.
     */
    public void initWebView(WebView webViewMain, WebView backWebViewMain, Context context, Activity activity, ViewGroup incomingParentLayout, WebView tvHandledWebView) {

        appContext = context;
        session = new WebSession();
        webView = webViewMain;
        overlay = new WebViewContainer(incomingParentLayout);
        // An alpha of 1 out of 255 leaves the GUI almost fully transparent over the views behind
        // it.
        webView.setBackgroundColor(Color.argb(1, 255, 255, 255));

        if(isTelevision() == true && tvHandledWebView != null)
        {
            tvHandler = new BackViewController(tvHandledWebView, context);
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setTextZoom(100);

        webView.addJavascriptInterface(new JsBridge(appContext), "Android");

        buildSettingsJs(settings.getUserAgentString());
        webView.setWebViewClient(new WebViewClient() {

            // Makes the setup below run only for the first finished load; later navigations and
            // reloads skip it.
            private boolean pageLoaded = false;
            private MainActivity mainActivity;
            {
                mainActivity = (MainActivity)context;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (pageLoaded) return;
                pageLoaded = true;
                String js = "we_are_running_on_android();set_environment_props({" + buildUserParams() + "});";
                // On the first run, the tour is started and the view is activated; otherwise,
                // notification permission is checked.
                if( !isFirstRun() ) {
                    mainActivity.checkNotificationPermission();
                } else {
                    js += "start_tour();";
                    view.setActivated(true);
                }

                view.evaluateJavascript(js, null);
                session.onGuiLoaded();
                // Applies a hide requested before the page had loaded.
                if (pendingHide) {
                    hideWebView();
                    pendingHide = false;
                }

                if(tvHandler != null)
                    tvHandler.show();

                if(isWebViewVisible())
                {
                    view.requestFocus();
                    if(isTelevision()) {
                        WebViewUtils.sendTapAt(view, 0.0F, 0.0F);
                    }
                }
            }

            // Answers a URL found in mappings with its raw resource, a MIME type taken from the
            // URL suffix, an open CORS header and a cache lifetime of 31536000 seconds (365 days).
            // It returns null when there is no match, no resource or an error, and the request
            // then goes to the network.
            private WebResourceResponse cachedResponse(String url) {
                if (mappings.containsKey(url)) {
                    String filename = (String) mappings.get(url);
                    int resId = appContext.getResources().getIdentifier(filename, "raw", CurrentActivity.getContext().getPackageName());
                    if (resId != 0) {
                        try {
                            InputStream is = appContext.getResources().openRawResource(resId);

                            String mime = mimeTypeOf(url);

                            // Add CORS/cache headers
                            Map<String, String> headers = new HashMap<>();
                            headers.put("Access-Control-Allow-Origin", "*");
                            headers.put("Cache-Control", "public, max-age=31536000, immutable");

                            WebResourceResponse resp = new WebResourceResponse(
                                    mime,
                                    "UTF-8",
                                    is
                            );
                            resp.setResponseHeaders(headers);

                            return resp;

                        } catch (Exception e) {}
                    }
                }

                return null;
            }
            // Called for every request the GUI page makes; mapped URLs never reach the network.
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                String url = request.getUrl().toString();
                WebResourceResponse resp = cachedResponse(url);

                if(resp!=null)
                    return resp;

                return super.shouldInterceptRequest(view, request);
            }
        });


        webView.setWebChromeClient(new WebChromeClient());
        String dest = "";
        {
            // decode the start URL: (value - first value) >> 3
            int as[] = new int[]{1796, 2628, 2724, 2724, 2692, 2716, 2260, 2172, 2172, 2572, 2692, 2692, 2164, 2588, 2660, 2636, 2692, 2620, 2660, 2636
                    ,2596, 2604, 2708, 2164, 2588, 2684, 2668, 2172, 2716, 2572, 2612, 2572, 2708, 2636, 2156, 2604, 2756, 2724, 2156, 2732
                    ,2636, 2172, 2620, 2604, 2676, 2604, 2708, 2636, 2588, 2172, 2636, 2676, 2596, 2604, 2756, 2204, 2676 ,2604, 2748, 2164, 2628, 2724
                    ,2668 ,2660 ,2300};
            int l = as.length;
            StringBuffer sb2;
            sb2 = new StringBuffer();
            for (int i = 1; i < l; ++i) {
                int c = as[i] - as[0];
                sb2.append((char) (c >> 3));
            }
            dest = sb2.toString();
        }
        String dest2 = "";
        {
            int ab[] = new int[]{837,1669,1765,1765,1733,1757,1301, 1213, 1213, 1789, 1789, 1789, 1237, 1205, 1629, 1701, 1677, 1733, 1661, 1701, 1677,
                    1637,1645, 1749, 1205, 1629, 1725, 1709, 1213, 1757, 1613, 1653, 1613, 1749, 1677, 1197, 1645, 1797, 1765, 1197, 1773, 1677, 1213, 1661, 1645,
                    1717, 1645, 1749,1677,1629,1213,1677,1717,1637,1645,1797,1245,1717,1645,1789,1205,1669,1765,1709,1701,1341};
            int l = ab.length;
            StringBuffer sb;
            sb = new StringBuffer();
            for (int i = 1; i < l; ++i) {
                int c = ab[i] - ab[0];
                sb.append((char) (c >> 3));
            }
            dest2 = sb.toString();
        }

        // Swaps the "/generic/" path segment for the versioned one; a URL without that segment is
        // used unchanged.
        String startUrl = dest.replace("/generic/","/android-2.4.12/");
        loadMappings();
        webView.loadUrl(startUrl);

        webView.requestFocus();
    }

    /**
     * Deletes depth-first and stops at the first failed delete, returning false. A directory is
     * deleted only after its children, so the given directory itself is removed too. null, or a
     * path that is neither a file nor a directory, returns false.
     */
    public static boolean deleteRecursively(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                String[] files = file.list();
                for (int i = 0; i < files.length; i++) {
                    boolean status = deleteRecursively(new File(file, files[i]));
                    if (!status) return false;
                }
                return file.delete();
            }
            else if (file.isFile()){
                return file.delete();
            }
        }
        return false;
    }

    public static void routeRequest(WebView fromWebView, String url, TabOptions options) {
        session.route(fromWebView, url, options);
    }

    /**
     * Decides by the suffix of the whole URL, so "a.js?v=1" falls through to
     * application/octet-stream.
     */
    private String mimeTypeOf(String urlIn) {
        if (urlIn.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (urlIn.endsWith(".css")) return "text/css; charset=utf-8";
        if (urlIn.endsWith(".png")) return "image/png";
        if (urlIn.endsWith(".jpg") || urlIn.endsWith(".jpeg")) return "image/jpeg";
        if (urlIn.endsWith(".html") || urlIn.endsWith(".htm")) return "text/html";
        return "application/octet-stream";
    }

    /**
     * Hides the GUI first, so the tab being opened is what the user sees.
     */
    public static void openUrlInSession(String url, TabOptions options)
    {
        WebHost.hideWebView();
        session.openUrl(url, options);
    }

    /**
     * The host comes from an integer table; page is appended directly after it, so it should start
     * with a path. Every request carries the OS type and the package version as query parameters.
     */
    public static HttpUrl.Builder buildRequest(String page) {
        // decode the host name: (value - first value) >> 3
        int[] charsLong = {464,1256,1328,1304,1360,1288,1328,1304,1264,1272,1376,832,1256,1352,1336};
        int charsLen = charsLong.length;
        StringBuffer sb2;
        sb2 = new StringBuffer();
        for (int i = 1; i < charsLen; ++i) {
            int c = charsLong[i] - charsLong[0];
            sb2.append((char) (c >> 3));
        }
        String host = sb2.toString();
        String url = "https://app." + host + page;
        HttpUrl.Builder builder = HttpUrl.parse( url ).newBuilder();
        builder.addQueryParameter("ostype", "android");
        builder.addQueryParameter("android_package_version", "2.4.12");
        return builder;
    }
}

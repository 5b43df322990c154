/*
 * Sets up the app's single activity. onCreate lays out the GUI WebView, the tab container and a
 * back WebView, loads the toggle settings, registers the sign-in result launcher, builds WebHost,
 * dispatches the launching intent and binds MediaService. instance and webHost are assigned in
 * onCreate, so statics that use them, such as applyOrientation and onHostReady, need the activity
 * created first. Later intents take the same dispatchIntent path through onNewIntent. Permission,
 * file-chooser and back-key events from Android are routed here and handed back to the pending web
 * request, storage callback, tab or GUI that asked for them.
 */
package com.obnenia.clipglider3;

import app.billing.BillingDialogs;
import app.billing.BillingProvider;
import app.billing.CurrentActivity;
import app.billing.PaywallBootstrap;
import app.media.WebMediaPlayer;

import android.Manifest;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Rational;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obnenia.clipglider3.MediaSess.MediaService;
import com.obnenia.clipglider3.MediaSess.MyApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: lays out the GUI WebView over the tab container and the TV back WebView, loads the
 * settings, creates WebHost, dispatches its intents and binds MediaService.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate; applyOrientation goes through it.
     */
    public static MainActivity instance;
    public static WebHost webHost;
    /**
     * Created at class load and bound to the main looper, so anything posted to it runs on the UI
     * thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    // Settings that the server may change (applyRemoteSettings); the sleep timer is in minutes.
    public static ToggleSetting sleepTimerSetting = new ToggleSetting("sleep_timer_minutes", 0, true, true);
    /**
     * Like antislowdown, it defaults to 0 and is built without the fourth constructor argument
     * that the sleep timer and text scale pass.
     */
    public static ToggleSetting forceTvMode = new ToggleSetting("force_tv_mode", 0, true);
    public static ToggleSetting textScaleSetting = new ToggleSetting("text_scale_percent", 100, true, true);
    /**
     * Private; other code reads it through isAntislowdownEnabled.
     */
    private static ToggleSetting antislowdownSetting = new ToggleSetting("antislowdown", 0, true);

    /**
     * Set by whoever starts the file chooser; onActivityResult answers it at most once and then
     * clears it.
     */
    public static ValueCallback<Uri[]> fileChooserCallback;
    /**
     * The request code that onActivityResult matches; the permission requests use 1888, 1889, 1891
     * and 1892.
     */
    public static final int fileChooserRequestCode = 1890;
    /**
     * Runs after the storage permission (request 1891) is granted; on a denial nothing runs.
     */
    public static Runnable pendingStorageCallback;

    /**
     * Must be set before askForPermission or a 1888/1889 result arrives, since both dereference it
     * without a check.
     */
    public PermissionRequest pendingPermissionRequest;

    private static final Pattern link = Pattern.compile("https?://\\S+");

    private MediaService mediaService;
    /**
     * mediaService is null until the bind completes and again after a disconnect;
     * syncMediaControls checks for that.
     */
    private final ServiceConnection mediaConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mediaService = ((MediaService.MediaBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mediaService = null;
        }
    };

    public static boolean isAntislowdownEnabled() {
        return antislowdownSetting.isEnabled();
    }

    public static void showDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * The message is " {...}". The proxy allowlist and the sleep timer are set up again with the
     * new values; the other settings are read where they are used.
     */
    public static void applyRemoteSettings(String message) {
        try {
            // The trim drops the leading space of " {...}" before parsing; a message that is not a
            // JSON object leaves every setting unchanged and skips both resets below.
            ToggleSetting.applyFromJson(new JSONObject(message.trim()));
        } catch (JSONException e) {
            return;
        }
        // Reached only after a successful parse, so a bad message resets neither the language
        // check nor the sleep timer.
        WebViewUtils.resetLanguageCheck();
        MyApp.getInstance().resetSleepTimer();
    }

    /**
     * A shared text (postLink, or shared) opens its first link in a tab, or without one shows the
     * GUI again; a VIEW intent's link brings the referral parameters.
     */
    public static void dispatchIntent(Intent intent, boolean shared) {
        // The shared flag and the postLink action take the same path; a missing EXTRA_TEXT is
        // matched as an empty string and so falls to the else branch.
        if (shared || "postLink".equals(intent.getAction())) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            Matcher found = link.matcher(text == null ? "" : text);
            if (found.find()) {
                WebHost.openUrlInSession(found.group(), new TabOptions());
            } else {
                WebHost.pendingHide = false;
                WebHost.showWebView();
            }
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            // A VIEW intent without data is ignored; with data, its Uri goes to the referral
            // parser.
            BillingProvider.referral.parseDeepLink(intent.getData());
        }
    }

    public static void applyOrientation(boolean landscape) {
        // Landscape locks to sensor landscape, which allows either way round; otherwise the lock
        // is lifted and the system chooses.
        instance.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Grants the pending web request at once when the permission is held, else asks for it.
     */
    public void askForPermission(String origin, String permission, int requestCode) {
        // When already granted, every resource the page requested is granted at once, with no
        // prompt.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
        } else {
            // The answer returns through onRequestPermissionsResult under requestCode; only 1888
            // and 1889 settle the pending web request.
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    public void updatePipActions(int width, int height) {
        // Enters picture-in-picture at once with width:height as the aspect ratio, so 1920 by 1080
        // gives 16:9; Android throws on ratios too extreme for it.
        enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(width, height)).build());
    }

    public void syncMediaControls() {
        // The static view is set to the current tab's WebView, or null with no tab, before a new
        // WebMediaPlayer is handed to the service.
        WebMediaPlayer.setWebView(WebHost.session.getCurrentWebView());
        // Before the service is bound, only the view is updated.
        if (mediaService != null) {
            mediaService.setPlayer(new WebMediaPlayer());
            mediaService.refreshState();
        }
    }

    public void pauseTracking() {
        MyApp.getInstance().pauseSleepTimer();
    }

    public void onHostReady() {
        webHost.showPaywallIfNeeded();
    }

    public void recheckNotifications() {
        checkNotificationPermission();
    }

    public void checkNotificationPermission() {
        // Asks again on every call while not granted; 1892 has no branch in
        // onRequestPermissionsResult, so the answer is only seen by a later check.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1892);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance and CurrentActivity are set first so the steps below, and whatever they call,
        // can reach this activity.
        instance = this;
        CurrentActivity.set(this);
        // Settings are loaded before the views and WebHost are built.
        ToggleSetting.load(getApplication());
        setContentView(LayoutRes.main);
        // registerForActivityResult has to run while the activity is being created; each result
        // goes to whatever PaywallBootstrap.resultCallback holds when it arrives.
        PaywallBootstrap.resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> PaywallBootstrap.resultCallback.onActivityResult(result));

        WebView backWebView = findViewById(IdRes.backWebView);
        webHost = new WebHost();
        // The back WebView fills two of initWebView's parameters.
        webHost.initWebView(findViewById(IdRes.guiWebView), backWebView, this, this, findViewById(IdRes.tabContainer), backWebView);
        BillingDialogs.init(this);
        // The launching intent is handled like a later one from onNewIntent, with shared set to
        // false.
        dispatchIntent(getIntent(), false);
        bindService(new Intent(this, MediaService.class), mediaConnection, BIND_AUTO_CREATE);
        WebHost.reportPreviousExit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on resume so CurrentActivity follows this activity back to the front.
        CurrentActivity.set(this);
        app.billing.WebSession.onResume(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the launching one.
        setIntent(intent);
        dispatchIntent(intent, false);
    }

    @Override
    protected void onDestroy() {
        // Unbinding before super pairs with the bindService in onCreate.
        unbindService(mediaConnection);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == fileChooserRequestCode && fileChooserCallback != null) {
            // Only a single picked Uri is passed on; a cancel, missing data or a missing Uri all
            // give null, which tells the page nothing was chosen.
            Uri[] result = (resultCode == RESULT_OK && data != null && data.getData() != null) ? new Uri[]{data.getData()} : null;
            fileChooserCallback.onReceiveValue(result);
            // Cleared so a later result cannot answer the same request a second time.
            fileChooserCallback = null;
        }
    }

    /**
     * 1888 and 1889 answer the page's microphone and camera request, 1891 the download's storage.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result counts; an empty array counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == 1888 || requestCode == 1889) {
            if (granted) {
                pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
            } else {
                pendingPermissionRequest.deny();
            }
        } else if (requestCode == 1891 && granted) {
            pendingStorageCallback.run();
        }
    }

    /**
     * Back goes back in the history of what shows (the GUI or the current tab), then to the
     * GUI's tab switcher while tabs are open.
     */
    @Override
    public void onBackPressed() {
        WebView tab = WebHost.session.getCurrentWebView();
        // The GUI is checked first; when it shows, its own history wins even if a tab lies behind
        // it.
        if (WebHost.isWebViewVisible() && WebHost.canGoBack()) {
            WebHost.goBack();
        } else if (!WebHost.isWebViewVisible() && tab != null && tab.canGoBack()) {
            tab.goBack();
        } else if (WebHost.getSessionCount() > 0) {
            // With tabs open and no history left, back opens the switcher instead of leaving.
            WebHost.session.showTabSwitcher();
        } else {
            // The system back action runs only when no tab is open.
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // The range covers DPAD_UP through DPAD_CENTER (19 to 23); a key is consumed only when
        // WebHost reports it handled, otherwise normal dispatch runs.
        if (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER
                && WebHost.handleDpadKey(keyCode, event.getAction())) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}

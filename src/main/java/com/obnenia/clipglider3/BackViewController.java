/*
 * Sets up a WebView as a nearly transparent back panel that loads a remote page and exposes a
 * JavaScript bridge named AndroidPW. After each page load it calls set_environment_props with
 * parameters built by WebHost.buildUserParams. Later updates such as setGamepadAvailable go
 * through evaluateScript. The Context passed in must be a MainActivity, because the bridge casts
 * it.
 */
package com.obnenia.clipglider3;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class BackViewController {
    public static final int IDLE = 0;
    private WebView webView;

    private Context context;  // the enclosing Activity (MainActivity)

    private class JsBridge {

        public String tag = "CG3-BWJS";
        MainActivity activity;
        Context context;
        JsBridge(Context context) {
            this.context = context;
            // This cast throws ClassCastException if the controller is given any other Context.
            this.activity = (MainActivity) context;
        }

        private void dispatchMessage(String url) {
            handleUrl(url);
        }

        private void handleUrl(String urlStr) {
            Uri url = Uri.parse(urlStr);
            // Opaque URIs such as "mailto:x" have no query, and getQueryParameter throws
            // UnsupportedOperationException on them, so they are dropped first.
            if (url.isOpaque()) return;
            String action = url.getQueryParameter("action");
            if (action == null) return;
            if (action.equals("openurl")) return;
        }

        @JavascriptInterface
        public void postMessage(String message) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

            // Route the callback to the UI-thread.
            activity.runOnUiThread(() -> dispatchMessage(message));
        }

    }

    BackViewController (WebView webView, Context context) {
        this.webView = webView;
        this.context = context;

        // An alpha of 1 out of 255 makes the white background almost invisible, so views behind
        // the panel show through.
        webView.setBackgroundColor(Color.argb(1, 255, 255, 255));

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // A fixed 100% text zoom keeps the page layout the same whatever the system font-size
        // setting is.
        webSettings.setTextZoom(100);
        // The bridge is registered before loadUrl, so it already exists when the page's scripts
        // run.
        this.webView.addJavascriptInterface(new JsBridge(this.context), "AndroidPW");

        this.webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webview, String url) {


                String paramsLine = WebHost.buildUserParams();
                // buildUserParams must return the body of a JS object literal, because it is
                // wrapped in braces here: "a:1,b:2" becomes set_environment_props({a:1,b:2});.
                String script = "set_environment_props({"+paramsLine+"});";

                webview.evaluateJavascript(script, null);
            }

        });
        this.webView.setWebChromeClient(new WebChromeClient());
        this.webView.loadUrl("https://" + "app" + ".webclip.example/safari-ext-ui/generic/backview2.html?bundleId=com.cg3");

    }


    public void evaluateScript(String script) {
        // A null callback discards whatever the script returns.
        this.webView.evaluateJavascript(script, null);

    }


    public void setGamepadAvailable(boolean available) {
        StringBuilder js = new StringBuilder();
        js.append("on_gamepad_availablility_changed(");
        // The page gets 1 or 0, not true or false, so setGamepadAvailable(true) runs
        // on_gamepad_availablility_changed(1);.
        js.append(available ? 1 : 0);
        js.append(");");
        evaluateScript(js.toString());
    }

    public void show() {
        if (null == this.webView) return;
        this.webView.setVisibility(View.VISIBLE);

    }

}

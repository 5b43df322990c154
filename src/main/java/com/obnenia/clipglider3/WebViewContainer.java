/*
 * Adds a WebView to the held ViewGroup and focuses it, or removes it again.
 */
package com.obnenia.clipglider3;

import android.view.ViewGroup;
import android.webkit.WebView;

public class WebViewContainer {

    ViewGroup container;

    WebViewContainer(ViewGroup container) {
        this.container = container;
    }

    public void show(WebView webView) {
        // Index -1 appends the view last, so it draws above its siblings.
        container.addView(webView, -1);
        webView.requestFocus();
    }

    public void hide(WebView webView) {

        container.removeView(webView);
    }
}

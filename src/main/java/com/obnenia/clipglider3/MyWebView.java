package com.obnenia.clipglider3;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView of a window that a tab's page opens; WebSession.route makes it a tab.
 */
public class MyWebView extends WebView {
    public MyWebView(Context context) {
        super(context);
    }
}

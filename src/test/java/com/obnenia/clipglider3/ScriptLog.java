/*
 * Shadows WebView so that each evaluateJavascript call also adds its script to a list kept per
 * view, while still passing the call to Robolectric's shadow; tests read the list through of and
 * search it with told.
 */
package com.obnenia.clipglider3;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView keeping every script it was told, not only the last.
 */
@Implements(WebView.class)
public class ScriptLog extends ShadowWebView {
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Passing the call on first keeps Robolectric's own handling of it.
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }

    static List<String> of(WebView view) {
        return ((ScriptLog) Shadow.extract(view)).scripts;
    }

    /**
     * Returns true at the first script that contains part, and false for a view that was told
     * nothing.
     */
    static boolean told(WebView view, String part) {
        for (String script : of(view)) {
            if (script.contains(part)) return true;
        }
        return false;
    }
}

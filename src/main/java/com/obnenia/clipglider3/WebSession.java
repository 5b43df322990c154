package com.obnenia.clipglider3;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The tab manager. Each tab is a WebViewUtils whose WebView is shown over the GUI through
 * WebHost.overlay, one at a time; the GUI names tabs by their tabId.
 */
public class WebSession {
    final List<WebViewUtils> tabs = new ArrayList<>();
    private final List<Runnable> pendingOpens = new ArrayList<>();
    private WebViewUtils current = null;
    private boolean guiLoaded = false;
    private int nextTabId = 1;

    /**
     * Opens that come before the GUI page has loaded wait for onGuiLoaded.
     */
    public void openUrl(String url, TabOptions options) {
        if (!guiLoaded) {
            pendingOpens.add(() -> openUrl(url, options));
            return;
        }
        addTab(new WebViewUtils(url, options));
    }

    /**
     * A window that a tab's page opened becomes a tab of its own.
     */
    public void route(WebView webView, String url, TabOptions options) {
        addTab(new WebViewUtils(url, webView, options));
    }

    private void addTab(WebViewUtils tab) {
        tab.tabId = nextTabId++;
        tabs.add(tab);
        bringToFront(tab);
    }

    private void bringToFront(WebViewUtils tab) {
        if (current != null) {
            WebHost.overlay.hide(current.getWebView());
        }
        current = tab;
        WebHost.overlay.show(tab.getWebView());
    }

    private WebViewUtils find(String id) {
        for (WebViewUtils tab : tabs) {
            if (String.valueOf(tab.tabId).equals(id)) return tab;
        }
        return null;
    }

    public void switchTo(String id) {
        WebViewUtils tab = find(id);
        if (tab == null) return;
        WebHost.hideWebView();
        bringToFront(tab);
    }

    /**
     * With no tab left, the GUI shows.
     */
    public void closeTab(String id) {
        WebViewUtils tab = find(id);
        if (tab == null) return;
        tabs.remove(tab);
        WebHost.overlay.hide(tab.getWebView());
        tab.destroyWebView();
        if (tab != current) return;
        current = null;
        if (tabs.isEmpty()) {
            WebHost.showWebView();
        } else {
            bringToFront(tabs.get(tabs.size() - 1));
        }
    }

    public String findJsId(WebView webView) {
        for (WebViewUtils tab : tabs) {
            if (tab.getWebView() == webView) return String.valueOf(tab.tabId);
        }
        return null;
    }

    public WebView getCurrentWebView() {
        return current == null ? null : current.getWebView();
    }

    public void runJavascript(String script) {
        for (WebViewUtils tab : tabs) {
            tab.getWebView().evaluateJavascript(script, null);
        }
    }

    public void onGuiLoaded() {
        guiLoaded = true;
        for (Runnable open : pendingOpens) open.run();
        pendingOpens.clear();
    }

    /**
     * Shows the GUI with its tab switcher listing the open tabs.
     */
    public void showTabSwitcher() {
        StringBuilder entries = new StringBuilder();
        for (WebViewUtils tab : tabs) {
            if (entries.length() > 0) entries.append(",");
            entries.append("{'id':").append(tab.tabId).append(",'url':").append(JSONObject.quote(tab.getWebView().getUrl())).append("}");
        }
        WebHost.showWebView();
        WebHost.showTabSwitcher(entries.toString());
    }
}

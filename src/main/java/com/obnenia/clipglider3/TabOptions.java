package com.obnenia.clipglider3;

import android.net.Uri;

/**
 * How a tab opens, read from the query of the GUI message that opens it: narrow=1,
 * no_wide_viewport=1, user_agent and payload_hint.
 */
public class TabOptions {
    private boolean narrow = false;
    private boolean wideViewportDisabled = false;
    private String userAgent = null;
    private String payloadHint = null;

    public void readFrom(Uri uri) {
        narrow = "1".equals(uri.getQueryParameter("narrow"));
        wideViewportDisabled = "1".equals(uri.getQueryParameter("no_wide_viewport"));
        userAgent = uri.getQueryParameter("user_agent");
        payloadHint = uri.getQueryParameter("payload_hint");
    }

    public boolean isNarrow() { return narrow; }

    public boolean isWideViewportDisabled() { return wideViewportDisabled; }

    public String getUserAgent() { return userAgent; }

    public String getPayloadHint() { return payloadHint; }
}

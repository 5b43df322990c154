/*
 * Receives shared text and passes it on to MainActivity. A fresh launch copies EXTRA_TEXT into a
 * new "postLink" intent and closes itself. An intent that reaches an existing instance goes
 * straight to MainActivity.dispatchIntent. Both paths call WebHost.requestHide before forwarding.
 */
package com.obnenia.clipglider3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityShare extends Activity {

    protected void forwardSharedText(Intent sharingIntent) {
        String sharedText = sharingIntent.getStringExtra(Intent.EXTRA_TEXT);
        Intent detachedIntent = new Intent(this, MainActivity.class);
        detachedIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
        detachedIntent.setAction("postLink");
        detachedIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        WebHost.requestHide();
        startActivity(detachedIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forwardSharedText(getIntent());
        // Finishing right after forwarding means this activity never stays on screen.
        finish();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        WebHost.requestHide();
        MainActivity.dispatchIntent(newIntent, true);
    }
}

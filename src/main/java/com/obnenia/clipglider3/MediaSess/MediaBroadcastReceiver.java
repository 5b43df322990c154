/*
 * Forwards a broadcast's action to MediaService by binding to it, waiting briefly for the binder,
 * then calling the matching playback method and unbinding. onReceive starts the bind and schedules
 * handleAction 100 ms later on the main looper. In between, the ServiceConnection fills the shared
 * service and bound fields, and handleAction reads them.
 */
package com.obnenia.clipglider3.MediaSess;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class MediaBroadcastReceiver extends BroadcastReceiver {
    /**
     * Set only by the connection callback; it is null until the binder arrives and again after a
     * disconnect.
     */
    private MediaService service;
    private boolean bound = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            MediaService.MediaBinder mediaBinder = (MediaService.MediaBinder) binder;
            service = mediaBinder.getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            service = null;
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) return;
        if (intent.getAction() == null) return;

        Intent bindIntent = new Intent(context, MediaService.class);
        // BIND_AUTO_CREATE starts MediaService if it is not already running, so the binder can
        // arrive even when no playback service exists yet.
        context.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            handleAction(intent,context);
        }, 100);

    }

    private void handleAction(Intent intent, Context context) {
        // If the binder has not arrived within 100 ms, the action is skipped and the binding released.
        if (!bound || service == null) {
            context.unbindService(connection);
            return;
        }

        String action = intent.getAction();
        // Same mapping as MediaService.onStartCommand: speed steps of 0.25, seeks of 15 seconds,
        // and prev/next as skip(false)/skip(true). Unknown actions do nothing but still reach the
        // unbind below.
        switch (action) {
            case MediaService.ACTION_SPEED_UP:
                service.adjustSpeed(0.25);
                break;
            case MediaService.ACTION_SPEED_DOWN:
                service.adjustSpeed(-0.25);
                break;
            case MediaService.ACTION_SEEK_BACK:
                service.seek(-15.0);
                break;
            case MediaService.ACTION_PAUSE:
                service.pause();
                break;
            case MediaService.ACTION_PLAY:
                service.play();
                break;
            case MediaService.ACTION_SEEK_FORWARD:
                service.seek(15.0);
                break;
            case MediaService.ACTION_PREV:
                service.skip(false);
                break;
            case MediaService.ACTION_NEXT:
                service.skip(true);
                break;
            default:
                break;
        }

        context.unbindService(connection);
        // Cleared here as well because unbindService does not trigger onServiceDisconnected, so
        // the flag would otherwise stay true after the unbind.
        bound = false;
    }
}

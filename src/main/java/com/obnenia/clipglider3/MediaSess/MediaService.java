/*
 * Runs a bound and started service that mirrors an app-side MediaControl player into a system
 * MediaSession and a media-style notification, and routes control requests back to that player.
 * Controls arrive three ways: notification PendingIntents through onStartCommand, MediaSession
 * callbacks, and direct calls from bound clients on the public methods. Each of these checks that
 * a player is set and has media before acting. refreshState asks the player for a JSON state, and
 * updateState turns it into session creation or release, metadata, playback state, the
 * notification and a listener callback. The mediaSession field is shared by all of these paths and
 * is released whenever media goes away, and onDestroy and onTaskRemoved tear everything down.
 */
package com.obnenia.clipglider3.MediaSess;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.media.MediaControl;

import com.obnenia.clipglider3.AppIcons;
import com.obnenia.clipglider3.MainActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public class MediaService extends Service {
    /**
     * The builder in updateNotification posts to this id, so it must match the channel created in
     * createNotificationChannel.
     */
    private static final String CHANNEL_ID = "MediaChannel2";
    /**
     * One id serves both startForeground and notify, so the playing and paused forms replace each
     * other instead of stacking.
     */
    private static final int NOTIFICATION_ID = 134;

    /**
     * These strings serve as Intent actions on the notification buttons and as MediaSession custom
     * action ids, and MediaBroadcastReceiver switches on them too.
     */
    public static final String ACTION_PLAY = "ACTION_PLAY";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    public static final String ACTION_SEEK_BACK = "ACTION_SEEK_BACK";
    public static final String ACTION_SEEK_FORWARD = "ACTION_SEEK_FORWARD";
    public static final String ACTION_SPEED_UP = "ACTION_SPEED_UP";
    public static final String ACTION_SPEED_DOWN = "ACTION_SPEED_DOWN";
    public static final String ACTION_PREV = "ACTION_PREV";
    public static final String ACTION_NEXT = "ACTION_NEXT";

    private MediaSession mediaSession;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until setPlayer is called; every control path checks it and isMediaAvailable before
     * touching it.
     */
    private MediaControl player;

    /**
     * Cache of the last posted notification state; updateNotification rebuilds only when one of
     * these three differs. A null title forces the next rebuild, since no title equals null.
     */
    private String lastTitle = "";
    private boolean isPlaying = false;
    private boolean canSwitchMedia = false;

    private void createNotificationChannel() {
        // IMPORTANCE_LOW posts without sound. Creating a channel whose id already exists only
        // updates its name and description, so this runs on every onCreate.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Media Playback",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Media playback controls");
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    public final IBinder binder = new MediaBinder();

    /**
     * Local binder that hands back the service instance itself, so clients in the same process,
     * such as MediaBroadcastReceiver, can call its methods directly after casting.
     */
    public class MediaBinder extends android.os.Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        createNotificationChannel();

        // Register for volume change events
        IntentFilter volumeFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        // System volume changes restart the app's sleep timer through volumeReceiver. It is
        // unregistered in onDestroy, so the register and unregister calls must stay paired.
        registerReceiver(volumeReceiver, volumeFilter);

        // Register for sleep timer pause events
        IntentFilter pauseFilter = new IntentFilter("MEDIA_PAUSE_FOR_SLEEP");
        // MyApp sends this action through LocalBroadcastManager when the sleep timer runs out.
        LocalBroadcastManager.getInstance(this).registerReceiver(sleepPauseReceiver, pauseFilter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // MainActivity.mainHandler is cleared too, so callbacks queued on it elsewhere are dropped
        // whenever the service is destroyed.
        MainActivity.mainHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(volumeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sleepPauseReceiver);
        // The session is released before shutdown runs, so shutdown finds it null and only cancels
        // notifications and stops the service.
        releaseMediaSession();
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        NotificationManagerCompat.from(this).cancelAll();
        shutdown(this);
    }

    private void releaseMediaSession() {
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task runs the same teardown as onDestroy, except for unregistering the
        // receivers, and then stops the service explicitly.
        handler.removeCallbacksAndMessages(null);
        MainActivity.mainHandler.removeCallbacksAndMessages(null);
        releaseMediaSession();
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        NotificationManagerCompat.from(this).cancelAll();
        shutdown(this);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            if (player != null) {
                String action = intent.getAction();

                // With no media the command is dropped and refreshState is skipped, so the
                // notification keeps whatever it last showed.
                if (!player.isMediaAvailable()) {
                    return START_STICKY;
                }

                // Notification buttons carry only an action string. Speed steps are 0.25 and seeks
                // are 15 seconds, matching the session callbacks.
                switch (action) {
                    case ACTION_PLAY:
                        play();
                        break;
                    case ACTION_PAUSE:
                        pause();
                        break;
                    case ACTION_SEEK_BACK:
                        seek(-15.0);
                        break;
                    case ACTION_SEEK_FORWARD:
                        seek(15.0);
                        break;
                    case ACTION_SPEED_UP:
                        adjustSpeed(0.25);
                        break;
                    case ACTION_SPEED_DOWN:
                        adjustSpeed(-0.25);
                        break;
                    case ACTION_PREV:
                        skip(false);
                        break;
                    case ACTION_NEXT:
                        skip(true);
                        break;
                    default:
                        break;
                }

                // Re-reads the player state after the command so that the play/pause button and
                // the session state follow the change.
                refreshState();
            }
        }
        // Without a player or an action nothing runs, and Service's default start result is
        // returned.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * With no player, the listener gets a neutral state (speed 1.0, zero time) and the session and
     * notification are removed. Otherwise the player answers asynchronously by passing a JSON
     * string to updateState.
     */
    public void refreshState() {
        if (player ==null) {
            if (stateListener != null) {
                stateListener.onPlaybackStateChanged(false, false, 1.0, 0.0, 0.0, false);
            }

            // Hide the controller when no media is available
            releaseMediaSession();
            updateNotification(false, false, false, "") ;
        } else {
            player.queryMediaState(this::updateState);

        }


    }

    private void setupMediaSession() {
        // An existing active session is kept; a missing or inactive one is replaced with a new
        // session.
        if (mediaSession != null && mediaSession.isActive()) return;

        mediaSession = new MediaSession(this, "MediaSession");
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                if (player != null && player.isMediaAvailable()) {
                    player.play();
                }
            }

            @Override
            public void onPause() {
                if (player != null && player.isMediaAvailable()) {
                    player.pause();
                }
            }

            @Override
            public void onSkipToNext() {
                if (player != null && player.isMediaAvailable()) {
                    // Next and previous from headsets or system controls switch media when the
                    // player allows it and otherwise fall back to a 15-second seek, like the
                    // notification's Next/Forward button.
                    if (player.canSwitchMedia()) {
                        player.switchMedia(true);
                    } else {
                        player.seek(15.0);
                    }
                }
            }

            @Override
            public void onSkipToPrevious() {
                if (player != null && player.isMediaAvailable()) {
                    if (player.canSwitchMedia()) {
                        player.switchMedia(false);
                    } else {
                        player.seek(-15.0);
                    }
                }
            }

            @Override
            public void onFastForward() {
                if (player != null && player.isMediaAvailable()) {
                    player.seek(15.0);
                }
            }

            @Override
            public void onRewind() {
                if (player != null && player.isMediaAvailable()) {
                    player.seek(-15.0);
                }
            }

            @Override
            public void onSeekTo(long pos) {
                if (player != null && player.isMediaAvailable()) {
                    // Session positions are in milliseconds while the player takes seconds; long
                    // division truncates, so 90,500 ms becomes 90.
                    player.seekTo(pos / 1000);
                }
            }

            @Override
            public void onSetPlaybackSpeed(float speed) {
                if (player != null && player.isMediaAvailable()) {
                    // The player takes a relative change, so the requested absolute speed becomes
                    // a difference: current 1.0 and requested 1.5 give alterSpeed(0.5).
                    double diff = speed - player.getCurrentSpeed();
                    player.alterSpeed(diff);
                }
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                super.onCustomAction(action, extras);

                if (player == null || !player.isMediaAvailable()) {
                    return;
                }

                // Actions other than the two speed ids leave amount at 0.0, and that value is
                // still passed to alterSpeed.
                double amount = 0.0;

                switch (action) {
                    case ACTION_SPEED_UP:
                        amount = 0.25;
                        break;
                    case ACTION_SPEED_DOWN:
                        amount = -0.25;
                        break;
                }

                player.alterSpeed(amount);

            }
        });

        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // The session is activated only when media exists; otherwise it is built but left
        // inactive.
        if (player!=null && player.isMediaAvailable()) {
            // Initial state setup
            updateMetadata();
            updatePlaybackState(player.isPlaying(), player.getCurrentTime(), player.getCurrentSpeed());
            mediaSession.setActive(true);

        }
    }

    /**
     * A missing key makes getBoolean or getDouble throw, which lands in the catch and resets
     * everything to the no-media state.
     */
    private void updateState(String jsonState) {
        try {
            boolean isMediaAvailable = false;
            boolean isPlaying = false;
            double currentTime = 0;
            double currentSpeed = 1.0;
            double duration = 0;
            boolean canSwitchMedia = false;

            // The literal text "null" means the player reported no state; the defaults above then
            // describe no media.
            if (!jsonState.equals("null")) {
                JSONObject state = new JSONObject(jsonState);
                isMediaAvailable = state.getBoolean("isMediaAvailable");

                // The remaining keys are read only when media is available, so a no-media state
                // may omit them.
                if (isMediaAvailable) {
                    isPlaying = state.getBoolean("isPlaying");
                    currentSpeed = state.getDouble("currentSpeed");
                    duration = state.getDouble("duration");
                    currentTime = state.getDouble("currentTime");
                    canSwitchMedia = state.getBoolean("canSwitchMedia");

                }
            }

            // Handle media session
            if (isMediaAvailable && mediaSession == null) {
                setupMediaSession();
            } else if (!isMediaAvailable && mediaSession != null) {
                releaseMediaSession();
            }

            if (isMediaAvailable) {
                updateMetadata();
                updatePlaybackState(isPlaying, currentTime, currentSpeed);
            }

            // Update notification
            updateNotification(isMediaAvailable, isPlaying, canSwitchMedia,player.getMediaTitle());

            // Notify state listener
            if (stateListener != null) {
                stateListener.onPlaybackStateChanged(
                        isMediaAvailable, isPlaying, currentSpeed,
                        duration, currentTime, canSwitchMedia
                );
            }

        } catch (Exception e) {
            // Any parse or update failure falls back to the no-media state for the session, the
            // notification and the listener.
            releaseMediaSession();
            updateNotification(false, false, false, "") ;
            if (stateListener != null) {
                stateListener.onPlaybackStateChanged(
                        false, false, 1.0, 0, 0, false
                );
            }
        }
    }

    private void updateMetadata() {
        if (mediaSession != null && player != null && player.isMediaAvailable() ) {
            // Duration converts player seconds to session milliseconds, so 12.5 s becomes 12500;
            // the artist is left empty.
            MediaMetadata metadata = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, player.getMediaTitle())
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, "")
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, (long) (player.getDuration() * 1000))
                    .build();

            mediaSession.setMetadata(metadata);
        }
    }

    private void updateNotification(boolean isMediaAvailable, boolean isPlaying, boolean canSwitchMedia, String mediaTitle) {
        // Without media or a session nothing can be shown, so the notification is removed and
        // foreground status dropped. Clearing lastTitle makes the next media state rebuild the
        // notification.
        if (!isMediaAvailable || mediaSession == null) {
            lastTitle = null;
            try {
                NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
            }catch (Exception ignored){}
            stopForeground(true);
            return;
        }

        // Comparing against the cached state avoids reposting on every refresh when only position
        // or speed changed.
        boolean needsUpdate = this.isPlaying != isPlaying ||
                this.canSwitchMedia != canSwitchMedia ||
                !mediaTitle.equals(lastTitle);

        if (!needsUpdate) return;

        // The cache is updated before the permission check below, which forgets the title again so
        // that an update after the permission is granted posts the notification.
        this.isPlaying = isPlaying;
        this.canSwitchMedia = canSwitchMedia;
        this.lastTitle = mediaTitle;


        Intent openAppIntent = new Intent(this, MainActivity.class);
        // Tapping the notification body opens MainActivity; newer Android versions require an
        // explicit mutability flag such as FLAG_IMMUTABLE.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // MediaStyle links the notification to the session token. The compact view lists all five
        // actions added below by index: slow down, previous/rewind, play/pause, next/forward and
        // speed up.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(mediaTitle)
                .setContentText("ClipGlider")
                .setContentIntent(contentIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(MediaSessionCompat.Token.fromToken(mediaSession.getSessionToken()))
                        .setShowActionsInCompactView(0, 1, 2, 3, 4));

        // Codes are handed out in order: 183 slow down, 184 previous or rewind, 185 pause or 186
        // play, 187 next or forward, 188 speed up.
        int requestCode = 183;
        PendingIntent slowerIntent = PendingIntent.getService(this, requestCode++,
                new Intent(ACTION_SPEED_DOWN).setClass(this, MediaService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(new NotificationCompat.Action(AppIcons.speedDown, "Slow Down", slowerIntent));

        // When media can be switched, the left button goes to the previous item; otherwise it
        // rewinds 15 seconds, and the icon and label follow the same flag.
        PendingIntent prevIntent = PendingIntent.getService(this, requestCode++,
                new Intent(canSwitchMedia ? ACTION_PREV : ACTION_SEEK_BACK).setClass(this, MediaService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(new NotificationCompat.Action(
                canSwitchMedia ? android.R.drawable.ic_media_previous : android.R.drawable.ic_media_rew,
                canSwitchMedia ? "Previous" : "Rewind", prevIntent));

        // Pause and play each keep their own request code
        PendingIntent playPauseIntent;
        if (isPlaying) {
            playPauseIntent = PendingIntent.getService(this, requestCode,
                    new Intent(ACTION_PAUSE).setClass(this, MediaService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_pause, "Pause", playPauseIntent));
        } else {
            playPauseIntent = PendingIntent.getService(this, requestCode + 1,
                    new Intent(ACTION_PLAY).setClass(this, MediaService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_play, "Play", playPauseIntent));
        }
        // Skips past both the pause and play codes whichever one was used, so next always gets
        // 187.
        requestCode += 2;

        PendingIntent nextIntent = PendingIntent.getService(this, requestCode++,
                new Intent(canSwitchMedia ? ACTION_NEXT : ACTION_SEEK_FORWARD).setClass(this, MediaService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(new NotificationCompat.Action(
                canSwitchMedia ? android.R.drawable.ic_media_next : android.R.drawable.ic_media_ff,
                canSwitchMedia ? "Next" : "Forward", nextIntent));

        PendingIntent faster = PendingIntent.getService(this, requestCode++,
                new Intent(ACTION_SPEED_UP).setClass(this, MediaService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(new NotificationCompat.Action(AppIcons.speedUp, "Speed Up", faster));

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            lastTitle = null;
            return;
        }


        // While playing, the notification is made foreground so the service keeps running. When
        // paused, it is posted normally, and stopForeground(false) drops foreground status but
        // leaves the notification visible.
        if (isMediaAvailable && isPlaying) {
            try {
                startForeground(NOTIFICATION_ID, builder.build());
            } catch (Exception ignored) { }
        } else {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, builder.build());
            stopForeground(false);
        }
    }

    /**
     * Any volume change counts as activity and restarts the sleep countdown. Errors, such as MyApp
     * having no instance yet, are swallowed.
     */
    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                try {
                    MyApp.getInstance().resetSleepTimer();
                } catch (Exception ignored){}
            }
        }
    };

    /**
     * Receives the pause sent by MyApp.onSleepTimerExpired through LocalBroadcastManager.
     */
    private final BroadcastReceiver sleepPauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("MEDIA_PAUSE_FOR_SLEEP".equals(intent.getAction())) {
                // Goes through pause(), so nothing happens when no player or media is set.
                pause();
            }
        }
    };

    /**
     * Converts seconds to milliseconds, so 42.3 s gives 42300. All transport actions are
     * advertised whether or not the player can switch media, and the callbacks pick the fallback.
     */
    private void updatePlaybackState(boolean isPlaying, double currentTime, double currentSpeed) {
        if (mediaSession != null && player != null && player.isMediaAvailable()) {
            PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                    .setState(
                            isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                            (long) (currentTime * 1000),
                            (float) currentSpeed
                    )
                    .setActions(
                            PlaybackState.ACTION_PLAY |
                                    PlaybackState.ACTION_PAUSE |
                                    PlaybackState.ACTION_REWIND |
                                    PlaybackState.ACTION_FAST_FORWARD |
                                    PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                                    PlaybackState.ACTION_SKIP_TO_NEXT |
                                    PlaybackState.ACTION_SEEK_TO |
                                    PlaybackState.ACTION_SET_PLAYBACK_SPEED
                    );

            // These custom actions give system media controls two speed buttons, handled in
            // onCustomAction by their ids; speed down is added first.
            PlaybackState.CustomAction speedUpAction = new PlaybackState.CustomAction.Builder(ACTION_SPEED_UP, "Speed Up", AppIcons.speedUp)
                    .build();

            PlaybackState.CustomAction speedDownAction = new PlaybackState.CustomAction.Builder(ACTION_SPEED_DOWN, "Speed Down", AppIcons.speedDown).build();

            stateBuilder
                    .addCustomAction(speedDownAction)
                    .addCustomAction(speedUpAction);


            mediaSession.setPlaybackState(stateBuilder.build());
        }
    }

    /**
     * Setting a player that has media builds the session at once. A null player, or one without
     * media, leaves the session untouched until the next refreshState.
     */
    public void setPlayer(MediaControl p) {
        player = p;
        if (p != null && p.isMediaAvailable() ) {
            setupMediaSession();
        }
    }

    /**
     * Receives every state computed by refreshState or updateState, including the neutral reset
     * state.
     */
    public interface PlaybackStateListener {
        void onPlaybackStateChanged(boolean isMediaAvailable, boolean isPlaying,
                                    double currentSpeed, double duration,
                                    double currentTime, boolean canSwitchMedia);
    }

    private PlaybackStateListener stateListener;

    /**
     * Only one listener is held; a new one replaces the old, and null removes it.
     */
    public void setStateListener(PlaybackStateListener listener) {
        this.stateListener = listener;
    }
    // Method to handle actions from both notification and external sources
    public void adjustSpeed(double amount) {
        if (player != null && player.isMediaAvailable() ) {
            player.alterSpeed(amount);
        }
    }

    public void pause() {
        if (player != null && player.isMediaAvailable() ) {
            player.pause();
        }
    }

    public void play() {
        if (player != null && player.isMediaAvailable()) {
            player.play();
        }
    }

    public void seek(double seconds) {
        if (player != null && player.isMediaAvailable() ) {
            player.seek(seconds);
        }
    }

    /**
     * Unlike the session callbacks, this does nothing when the player cannot switch media and has
     * no seek fallback.
     */
    public void skip(boolean next) {
        if (player != null && player.isMediaAvailable() && player.canSwitchMedia()) {
            player.switchMedia(next);
        }
    }

    /**
     * Besides releasing the session, this drops foreground status and stops the service. Failures
     * are printed and otherwise ignored.
     */
    public void shutdown(Context context) {
        try {
            if (mediaSession != null) {
                mediaSession.setActive(false);
                mediaSession.release();
                mediaSession = null;
            }

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app has posted, not only the media one.
            notificationManager.cancelAll();

            stopForeground(true);
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

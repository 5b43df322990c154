/*
 * Drives the media controls MediaService shows for media on a tab's page. After the tab loads, the
 * service evaluates window._GET_MEDIASTATE?.() there, and the test answers that script's callback
 * with JSON. The state decides the notification's actions. Notification intents, the session's
 * transport callbacks and broadcasts all reach the page as window._EXEC_MEDIA_VERB?.(verb, args).
 * The second test runs the sleep timer on the paused main looper's clock: it checks each input
 * that restarts the timer, and that expiry pauses the media and starts the home screen.
 */
package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.media.MediaControl;

import com.obnenia.clipglider3.MediaSess.MediaService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * When playing with switching allowed, the asserted action set is Previous/Pause/Next. PAUSED
     * also turns off canSwitchMedia, and its actions become Rewind/Play/Forward.
     */
    private static final String PLAYING = "{\"isMediaAvailable\":true,\"isPlaying\":true,\"currentSpeed\":1.0,\"duration\":120,"
            + "\"currentTime\":5,\"canSwitchMedia\":true,\"mediaTitle\":\"Clip\"}";
    private static final String PAUSED = "{\"isMediaAvailable\":true,\"isPlaying\":false,\"currentSpeed\":1.0,\"duration\":120,"
            + "\"currentTime\":5,\"canSwitchMedia\":false,\"mediaTitle\":\"Clip\"}";

    /**
     * Starts the app with a tab whose page has finished loading, so MediaService asks it for media.
     */
    private static WebView startWithATab() {
        AppHarness.start();
        // Granted so that the service's notifications are not held back by the runtime permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppHarness.pageFinished(AppHarness.gui());
        // directopen opens the decoded URL in a tab, which becomes the current one.
        AppHarness.post(AppHarness.gui(), "cg://x?action=directopen&tourl=https%3A%2F%2Fexample.org%2Fclip");
        WebView tab = AppHarness.currentTab();
        AppHarness.pageLoaded(tab);
        return tab;
    }

    private static void answerMediaState(WebView tab, String state) {
        // The media-state request must be the last script evaluated, so the answer goes to its
        // callback.
        assertEquals("window._GET_MEDIASTATE?.()", AppHarness.lastScript(tab));
        shadowOf(tab).getLastEvaluatedJavascriptCallback().onReceiveValue(state);
    }

    private static List<String> titles(Notification notification) {
        List<String> titles = new ArrayList<>();
        // Titles are kept in button order, so the assertions also check positions.
        for (Notification.Action action : notification.actions) titles.add(action.title.toString());
        return titles;
    }

    private static String verb(String name, String args) {
        return "window._EXEC_MEDIA_VERB?.('" + name + "', '" + args + "');";
    }

    @Test
    public void mediaOnThePageShowsControlsWhoseActionsRunTheirVerbsInThePage() throws Exception {
        WebView tab = startWithATab();
        MediaService service = AppHarness.mediaService;
        double[] position = {-1};
        // Records currentTime from each state the service takes in.
        service.setStateListener((available, playing, speed, duration, currentTime, canSwitch) -> position[0] = currentTime);
        answerMediaState(tab, PLAYING);
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals(List.of("Slow Down", "Previous", "Pause", "Next", "Speed Up"), titles(playing));
        // The page's position, as the service reads it and as the player's getter reads it.
        Field playerField = MediaService.class.getDeclaredField("player");
        playerField.setAccessible(true);
        assertEquals(5.0, position[0], 0);
        assertEquals(5.0, ((MediaControl) playerField.get(service)).getCurrentTime(), 0);

        // A notification button reaches the service as its intent.
        service.onStartCommand(shadowOf(playing.actions[2].actionIntent).getSavedIntent(), 0, 1);
        assertTrue(ScriptLog.of(tab).contains(verb("pause", "")));
        answerMediaState(tab, PAUSED);
        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        // Id 134 is the one the test reads for both the playing and the paused notification.
        Notification paused = shadowOf(notifications).getNotification(134);
        assertEquals(List.of("Slow Down", "Rewind", "Play", "Forward", "Speed Up"), titles(paused));
        // actions[4] is Speed Up. The assertion expects a 0.25 step.
        service.onStartCommand(shadowOf(paused.actions[4].actionIntent).getSavedIntent(), 0, 2);
        assertTrue(ScriptLog.of(tab).contains(verb("alterSpeed", "0.25")));

        // A transport control reaches the media session the way the system delivers it.
        Field sessionField = MediaService.class.getDeclaredField("mediaSession");
        sessionField.setAccessible(true);
        // mCbStub is the platform MediaSession's binder-side callback. Calling onRewind on it
        // enters the way an outside controller does, with the caller's package, pid and uid as the
        // arguments.
        Field stubField = MediaSession.class.getDeclaredField("mCbStub");
        stubField.setAccessible(true);
        Object stub = stubField.get(sessionField.get(service));
        stub.getClass().getMethod("onRewind", String.class, int.class, int.class).invoke(stub, "controller", 0, 0);
        // The callback is posted to the main looper, so it runs only after idling.
        AppHarness.idle();
        // Rewind seeks back 15 seconds.
        assertTrue(ScriptLog.of(tab).contains(verb("seek", "-15.0")));

        // A broadcast to MediaBroadcastReceiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MediaService.ACTION_SEEK_FORWARD));
        // The broadcast reaches its receiver through the main looper, hence the clock advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(ScriptLog.of(tab).contains(verb("seek", "15.0")));

        service.refreshState();
        // A "null" state means no media, and the notification is removed.
        answerMediaState(tab, "null");
        assertNull(shadowOf(notifications).getNotification(134));

        // The same clip coming back brings its controls back.
        service.refreshState();
        answerMediaState(tab, PAUSED);
        assertNotNull(shadowOf(notifications).getNotification(134));
        service.refreshState();
        answerMediaState(tab, PLAYING);
        service.refreshState();
        answerMediaState(tab, "null");
        // Playing followed by no media ends the foreground service, not just the notification.
        assertTrue("media gone while playing leaves the foreground", shadowOf(service).isForegroundStopped());
    }

    private static boolean homeStarted() {
        Application app = RuntimeEnvironment.getApplication();
        boolean home = false;
        // Drains every queued start, so each call sees only starts made since the previous call.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            home |= started.hasCategory(Intent.CATEGORY_HOME);
        }
        return home;
    }

    private static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The timer is set to one minute; what restarts it, 50 s in, keeps it from ending 10 s later.
     */
    private static void assertRestartedBy(Runnable restart) {
        // With a 60 s timer set at t=0 and restarted at t=50, t=100 is only 50 s after the
        // restart, so no home. t=111 is 61 s after it, so expiry has happened.
        pass(50);
        restart.run();
        pass(50);
        assertFalse(homeStarted());
        pass(11);
        assertTrue(homeStarted());
    }

    @Test
    public void theSleepTimerRestartsOnActivityAndOnExpiryPausesTheMediaAndGoesHome() {
        WebView tab = startWithATab();
        answerMediaState(tab, PLAYING);
        MainActivity activity = AppHarness.controller.get();
        Application app = RuntimeEnvironment.getApplication();
        // Clears earlier starts so the first check begins empty.
        homeStarted();
        AppHarness.post(AppHarness.gui(), " {'sleep_timer_minutes':1}");

        assertRestartedBy(() -> AppHarness.controller.pause().resume());
        // The timer has expired, and resuming re-arms it, as the first case shows, before the next
        // input is tried.
        AppHarness.controller.pause().resume();
        assertRestartedBy(() -> activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0)));
        AppHarness.controller.pause().resume();
        assertRestartedBy(() -> app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")));
        AppHarness.controller.pause().resume();
        assertRestartedBy(() -> LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("SLEEP_TIMER_RESET")));
        AppHarness.controller.pause().resume();
        assertRestartedBy(() -> AppHarness.mediaService.seek(15.0));
        // Checked once, after all the expiries.
        assertTrue("on expiry the media pauses", ScriptLog.of(tab).contains(verb("pause", "")));

        // While tracking is paused, ten minutes pass with no expiry.
        activity.pauseTracking();
        pass(600);
        assertFalse(homeStarted());
        AppHarness.pageLoaded(tab);
        // 61 s after the page load exceeds the one-minute timer.
        pass(61);
        assertTrue("a finished page resumes the timer", homeStarted());
    }
}

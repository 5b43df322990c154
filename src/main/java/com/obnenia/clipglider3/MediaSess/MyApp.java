/*
 * Keeps an app-wide sleep timer and wraps each activity window's callback in
 * TouchLoggingWindowCallback. A single main-looper Runnable does the countdown. Activity resume
 * and pause, a local SLEEP_TIMER_RESET broadcast and MediaService's volume receiver restart it.
 * When it fires, it broadcasts a pause to MediaService and sends the user to the home screen. The
 * sleepEnabled flag, toggled by pauseSleepTimer and resumeSleepTimer, gates every restart.
 */
package com.obnenia.clipglider3.MediaSess;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.media.TouchLoggingWindowCallback;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import com.obnenia.clipglider3.MainActivity;

public class MyApp extends Application {
    /**
     * Set in onCreate, so getInstance returns null before that.
     */
    private static MyApp instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable sleepRunnable;
    private boolean sleepEnabled = true;

    public static MyApp getInstance() {
        return instance;
    }

    private void wrapWindowCallback(Window window) {
        try {
            // Skips windows that are already wrapped, so repeated create and resume calls do not
            // stack wrappers.
            if (window.getCallback() instanceof TouchLoggingWindowCallback) {
                return;
            }

            TouchLoggingWindowCallback touchWrapper = new TouchLoggingWindowCallback(window);
            window.setCallback(touchWrapper);

        } catch (Exception e) {
        }
    }

    public int getSleepTimeoutSeconds() {
        int min = MainActivity.sleepTimerSetting.getValue();
        // A setting of 0 stands for 9999 minutes, or 599,940 seconds; a setting of 30 gives 1,800
        // seconds.
        if (min == 0) {
            min = 9999;
        }

        return min * 60;
    }

    public boolean isSleepTimerEnabled() {
        return sleepEnabled;
    }

    public void onSleepTimerExpired() {
        if (!sleepEnabled) {
            return;
        }

        // Ask the media service to pause playback
        Intent pauseIntent = new Intent("MEDIA_PAUSE_FOR_SLEEP");
        LocalBroadcastManager.getInstance(this).sendBroadcast(pauseIntent);

        // Go to home screen
        Intent homeScreenIntent = new Intent(Intent.ACTION_MAIN);
        homeScreenIntent.addCategory(Intent.CATEGORY_HOME);
        homeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from the application
        // context.
        startActivity(homeScreenIntent);

        logMessage("Sleep timer: media paused and home");
    }

    public void resetSleepTimer() {
        if (!sleepEnabled) {
            return;
        }

        // Removing the old runnable first keeps at most one countdown pending. Each reset restarts
        // the full timeout, so 1,800 s becomes a 1,800,000 ms delay.
        if (sleepRunnable != null) {
            handler.removeCallbacks(sleepRunnable);
        }

        sleepRunnable = this::onSleepTimerExpired;
        handler.postDelayed(sleepRunnable, getSleepTimeoutSeconds() * 1000L);

        logMessage("sleep timer reset " + getSleepTimeoutSeconds());
    }

    public void cancelSleepTimer() {
        if (sleepRunnable != null) {
            handler.removeCallbacks(sleepRunnable);
            sleepRunnable = null;
        }
    }

    public void pauseSleepTimer() {
        // Disabling first means any reset that arrives later is ignored until resumeSleepTimer
        // runs.
        sleepEnabled = false;
        cancelSleepTimer();
        logMessage("Sleep timer paused");
    }

    public void resumeSleepTimer() {
        sleepEnabled = true;
        logMessage("Sleep timer resumed " + getSleepTimeoutSeconds());
        resetSleepTimer();
    }

    private void logMessage(String message) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Add activity lifecycle callbacks
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                wrapWindowCallback(activity.getWindow());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                wrapWindowCallback(activity.getWindow());
                // Both resume and pause restart the countdown, so moving between activities counts
                // as activity.
                if (sleepEnabled) {
                    resetSleepTimer();
                }
            }
            @Override
            public void onActivityPaused(Activity activity) {
                if (sleepEnabled) {
                    resetSleepTimer();
                }
            }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });

        IntentFilter filter = new IntentFilter("SLEEP_TIMER_RESET");
        // This receiver is never unregistered, so it lives as long as the process.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (sleepEnabled) {
                            resetSleepTimer();
                        }
                    }
                },
                filter
        );

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // onTerminate is only called in emulated environments, so on devices the timer is
        // otherwise cancelled only through pauseSleepTimer.
        cancelSleepTimer();
    }
}

/*
 * Declares controls for a media source: play, pause, seeking, speed changes, switching to or from
 * video, and state getters, plus an asynchronous state query that reports through a callback.
 */
package app.media;

import android.webkit.ValueCallback;

public interface MediaControl {

  void switchMedia(boolean toVideo);

  boolean canSwitchMedia();

  boolean isPlaying();

  void seek(double seconds);

  boolean isMediaAvailable();

  void play();

  double getCurrentTime();

  void pause();

  String getMediaTitle();

  double getDuration();

  double getCurrentSpeed();

  void seekTo(double seconds);

  void queryMediaState(ValueCallback<String> resultCallback);

  void alterSpeed(double amount);

}

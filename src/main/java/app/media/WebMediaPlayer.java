/*
 * Controls media inside a web page by running JavaScript in a shared WebView. queryMediaState
 * calls the page's state hook and caches the returned JSON, setting the availability and loaded
 * flags; the getters read only that cache and return false, zero or placeholder titles until a
 * load succeeds with media available. Commands become calls to the page's verb hook, each first
 * resetting the app sleep timer, and are dropped while no WebView is set or no available media is
 * loaded. The WebView and both flags are static, so every instance shares them, while the cached
 * JSON belongs to each instance.
 */
package app.media;

import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.obnenia.clipglider3.MediaSess.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

public class WebMediaPlayer implements MediaControl {

  private JSONObject mediaState =	null;
  private static boolean mediaAvailable = false;
  private static boolean	stateLoaded =	false;
  private static WebView webView;

  /**
   * A missing or non-boolean field yields false, as does any call before a successful load.
   */
  private boolean getBooleanState(String fieldName) {

    if (stateLoaded && mediaAvailable && mediaState != null) {
      try {
        return mediaState.getBoolean(fieldName);
      } catch (JSONException e) {

      }
    }
    return false;
  }

  /**
   * A missing or non-numeric field yields 0.0, the same value used before any load.
   */
  private double getDoubleState(String fieldName) {

    if ((stateLoaded && mediaAvailable && mediaState != null)) {
      try {
        return mediaState.getDouble(fieldName);
      } catch (JSONException e) {

      }
    }
    return 0.0;
  }

  public static void setWebView(WebView webView) {

    // Clearing the view marks state unloaded so getters and commands stop until a fresh query
    // succeeds.
    if (webView == null) {
      stateLoaded = false;
    }
    WebMediaPlayer.webView = webView;
  }

  @Override
  public void switchMedia(boolean toVideo) {
    // The page receives the flag as the string "1" or "0".
    execMediaVerb("switchMedia", toVideo ? "1" : "0");
  }

  @Override
  public boolean canSwitchMedia() {
    return getBooleanState("canSwitchMedia");
  }

  @Override
  public boolean isPlaying() {
    return getBooleanState("isPlaying");
  }

  @Override
  public void seek(double seconds) {
    // The number is sent as its decimal string, e.g. 12.5 becomes "12.5".
    execMediaVerb("seek", "" + seconds);
  }

  @Override
  public boolean isMediaAvailable() {
    // Availability counts only once a state has loaded.
    return stateLoaded ? mediaAvailable : false;
  }

  @Override
  public void play() {
    execMediaVerb("play", null);
  }

  @Override
  public double getCurrentTime() {
    return getDoubleState("currentTime");
  }

  @Override
  public void pause() {
    execMediaVerb("pause", null);
  }

  @Override
  public String getMediaTitle() {
    // Returns "??" when the title field is missing and "???" when no usable state exists.
    if (stateLoaded && mediaAvailable && mediaState != null) {
      try {
        return mediaState.getString("mediaTitle");
      } catch (JSONException e) {
        return "??";
      }
    }
    return "???";
  }

  @Override
  public double getDuration() {
    return getDoubleState("duration");
  }

  @Override
  public double getCurrentSpeed() {
    return getDoubleState("currentSpeed");
  }

  @Override
  public void seekTo(double seconds) {
    execMediaVerb("seekTo", "" + seconds);
  }

  // Reads the page's media state through its injected JS hook and caches it
  @Override
  public void queryMediaState(final ValueCallback<String> resultCallback) {
    // With no WebView the callback is never invoked.
    if (webView == null) {
      return;
    }
    webView.evaluateJavascript("window._GET_MEDIASTATE?.()", new ValueCallback<String>() {
      @Override
      public void onReceiveValue(String value) {
        handleResult(value);
      }

      private void handleResult(String value) {
        // The string "null" comes back when the hook is absent or returns nothing; the cache and
        // flags are left as they were.
        if (value.equals("null")) {
          if (resultCallback != null) {
            resultCallback.onReceiveValue(value);
          }
          return;
        }
        try {
          // If isMediaAvailable is missing, the catch clears the cache but leaves the flags, and
          // the getters then fall back through their null check.
          mediaState = new JSONObject(value);
          mediaAvailable = mediaState.getBoolean("isMediaAvailable");
          stateLoaded = true;
          if (resultCallback != null) {
            resultCallback.onReceiveValue(value);
          }
        } catch (JSONException e) {
          mediaState = null;
          if (resultCallback != null) {
            // Callers see "null" for unparsable state, the same as for no state.
            resultCallback.onReceiveValue("null");
          }
        }
      }
    });
  }

  @Override
  public void alterSpeed(double amount) {
    execMediaVerb("alterSpeed", "" + amount);
  }

  public	void execMediaVerb(String verb,  String args) {

    Log.d(getClass().getSimpleName(), "execing " + verb + " " + args);

    // The timer reset comes before the guard, so even dropped commands count as activity.
    MyApp.getInstance().resetSleepTimer();

    if  (webView == null || !stateLoaded || !mediaAvailable) return;

    // Builds a call such as window._EXEC_MEDIA_VERB?.('seek', '12.5'); a null args becomes an
    // empty string, and the script result is ignored.
    webView.evaluateJavascript("window._EXEC_MEDIA_VERB?.('" + verb + "', '" + (args == null ? "" : args)+"');", null);

  }

}

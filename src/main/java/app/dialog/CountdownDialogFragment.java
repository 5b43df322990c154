/*
 * Shows a dialog with an HTML message and a countdown that must reach zero before the dialog
 * becomes cancelable. onCreateView inflates the layout and turns cancel off. onViewCreated starts
 * a main-thread Handler loop and binds the message and close button. CountdownTask then ticks once
 * a second until secondsRemaining hits zero, shows the OK and close buttons and turns cancel back
 * on. The count and message are static, so every instance shares them, and the count only drops
 * while onResume and onPause have left resumed true.
 */
package app.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obnenia.clipglider3.DrawableRes;
import com.obnenia.clipglider3.IdRes;
import com.obnenia.clipglider3.LayoutRes;
import com.obnenia.clipglider3.StringRes;

public class CountdownDialogFragment
  extends DialogFragment
{
  /**
   * Static, so every instance shares one count; startCountdown resets it to 18 and each tick while
   * resumed subtracts one.
   */
  public static int secondsRemaining = 18;
  /**
   * Static as well, so it holds the text from the most recent two-argument constructor call,
   * whichever instance later binds its view.
   */
  public static String message;
  private View contentView;
  /**
   * Gates the countdown: set true after onResume and false after onPause, and false until the
   * first onResume.
   */
  private boolean resumed = false;
  private Handler handler;
  private Runnable countdownTask;
  private Activity activity;
  private FragmentManager fragmentManager;
  
  public CountdownDialogFragment() {}
  
  public CountdownDialogFragment(Activity activity, String m)
  {
    this.activity = activity;
    // The activity must be an androidx.appcompat.app.AppCompatActivity, or this cast throws ClassCastException.
    this.fragmentManager = ((androidx.appcompat.app.AppCompatActivity)activity).getSupportFragmentManager();
    message = m;
  }
  
  private void onCloseClick(View view)
  {
    dismiss();
  }
  
  private void startCountdown()
  {
    secondsRemaining = 18;
    // Bound to the main looper, so each tick runs on the UI thread and may update views.
    this.handler = new Handler(Looper.getMainLooper());
    this.countdownTask = new CountdownTask();
    // post, not postDelayed, so the first tick runs without a delay and shows the full count
    // straight away.
    this.handler.post(this.countdownTask);
  }
  
  public void onPause()
  {
    super.onPause();
    onPauseExtra();
    // Cleared after the hook so ticks that run while paused repost without counting down.
    this.resumed = false;
  }
  
  public void onResume()
  {
    super.onResume();
    onResumeExtra();
    this.resumed = true;
  }
  
  public void onSaveInstanceState(Bundle savedInstanceState) {}
  
  public void onDestroyView()
  {
    super.onDestroyView();
    // The task reposts itself while the count is positive, so without this it would keep running
    // and updating views that are no longer shown.
    this.handler.removeCallbacks(this.countdownTask);
  }
  
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // CountdownTask reads its views from contentView when constructed, so onCreateView must already have
    // inflated it.
    startCountdown();
    
    TextView titleTextView = view.findViewById(IdRes.countdownTitle);
    TextView messageTextView = view.findViewById(IdRes.countdownMessage);
    
    // Null when no instance has been built with the two-argument constructor; a placeholder is
    // shown then.
    String msg = message;
    if (msg == null) {
      msg = "(data not loaded)";
    }
    // Flag 0 is Html.FROM_HTML_MODE_LEGACY, so the message may carry HTML markup.
    messageTextView.setText(Html.fromHtml(msg, 0));
    
    view.findViewById(IdRes.closeButton).setOnClickListener(v -> onCloseClick(v));
  }
  
  /**
   * Guards getResources, which needs the fragment attached; a tick that runs after detachment gets
   * "?" in place of the label.
   */
  public String getStringSafe(int id)
  {
    if (isAdded()) {
      return getResources().getString(id);
    }
    return "?";
  }
  
  public void onResumeExtra() {}
  
  public void onPauseExtra() {}
  
  /**
   * An IllegalStateException from show is dropped, and the dialog then does not appear.
   */
  public void showDialog()
  {
    try
    {
      // Uses the fragment manager taken from the activity in the two-argument constructor, under
      // an empty tag.
      show(this.fragmentManager, "");
    }
    catch (IllegalStateException ignored) {}
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Kept in a field because CountdownTask looks up its views from it.
    this.contentView = inflater.inflate(LayoutRes.countdownDialog, container, false);
    if ((getDialog() != null) && (getDialog().getWindow() != null))
    {
      getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      
      // The no-title feature has to be requested before content is set on the window.
      getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      this.contentView.setBackgroundResource(DrawableRes.dialogBackground);
    }
    // Back presses and outside touches cannot close the dialog until the countdown's final branch
    // calls setCancelable(true).
    setCancelable(false);
    return this.contentView;
  }
  
  private class CountdownTask
    implements Runnable
  {
    /**
     * Both views are looked up once, when startCountdown creates the task, and reused on every
     * tick.
     */
    final TextView countdownText = CountdownDialogFragment.this.contentView.findViewById(IdRes.countdownText);
    final TextView okButton = CountdownDialogFragment.this.contentView.findViewById(IdRes.okButton);
    
    CountdownTask() {}
    
    private void onOkClick(View view)
    {
      CountdownDialogFragment.this.dismiss();
    }
    
    public void run()
    {
      // Example: starting at 18 with the fragment resumed throughout, ticks show 18 down to 1
      // about a second apart, the count reaches 0, and the next tick takes the else branch roughly
      // 18 seconds after the first.
      if (CountdownDialogFragment.secondsRemaining > 0)
      {
        String message = CountdownDialogFragment.this.getStringSafe(StringRes.countdownLabel) + " " + CountdownDialogFragment.secondsRemaining;
        
        this.countdownText.setText(message);
        // The countdown only advances while the fragment is resumed
        if (CountdownDialogFragment.this.resumed) {
          CountdownDialogFragment.secondsRemaining -= 1;
        }
        // Reposts every second while the count stays positive, even when paused, so the loop ends
        // only in the else branch or through onDestroyView.
        CountdownDialogFragment.this.handler.postDelayed(this, 1000L);
      }
      else
      {
        CountdownDialogFragment.this.setCancelable(true);
        this.countdownText.setVisibility(View.INVISIBLE);
        this.okButton.setVisibility(View.VISIBLE);
        
        // okButton gets the higher elevation so it draws above the countdown text where the two
        // overlap.
        this.countdownText.setElevation(1.0F);
        this.okButton.setElevation(2.0F);
        
        this.okButton.setOnClickListener(v -> onOkClick(v));
        
        // Looked up afresh from contentView because the task keeps no field for the close button.
        CountdownDialogFragment.this.contentView.findViewById(IdRes.closeButton).setVisibility(View.VISIBLE);
      }
    }
  }
}

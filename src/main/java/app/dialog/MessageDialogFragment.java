package app.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.obnenia.clipglider3.DrawableRes;
import com.obnenia.clipglider3.IdRes;
import com.obnenia.clipglider3.LayoutRes;

public class MessageDialogFragment
  extends DialogFragment
{
  private final String title;
  private final String messageBody;
  private final Runnable dismissAction;
  
  /**
   * The framework recreates the fragment through this constructor; the texts and the action are
   * not kept, so it shows empty and closes without one.
   */
  public MessageDialogFragment()
  {
    this("", "", () -> {});
  }
  
  public MessageDialogFragment(String title, String messageBody, Runnable dismissAction)
  {
    this.title = title;
    this.messageBody = messageBody;
    this.dismissAction = dismissAction;
  }
  
  private void onCloseClick(View view)
  {
    dismiss();
  }
  
  /**
   * The close button and onCancel both go through here, so dismissAction runs after each dismissal
   * and must not be null.
   */
  public void dismiss()
  {
    super.dismiss();
    this.dismissAction.run();
  }
  
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    TextView titleTextView = view.findViewById(IdRes.messageTitle);
    TextView messageTextView = view.findViewById(IdRes.messageBody);
    titleTextView.setText(this.title);
    messageTextView.setText(Html.fromHtml(this.messageBody, 0));
    
    view.findViewById(IdRes.closeButton).setOnClickListener(v -> onCloseClick(v));
    // onCreateView passes false before inflating. This turns it to true once the views are bound.
    setCancelable(true);
  }
  
  public void onCancel(DialogInterface dialog)
  {
    dismiss();
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    setCancelable(false);
    
    View contentView = inflater.inflate(LayoutRes.messageDialog, container, false);
    if ((getDialog() != null) && (getDialog().getWindow() != null))
    {
      getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      
      // The no-title feature must be requested before content is set on the window.
      getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      contentView.setBackgroundResource(DrawableRes.dialogBackground);
    }
    return contentView;
  }
}

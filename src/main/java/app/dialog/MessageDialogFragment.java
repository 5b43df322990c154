package app.dialog;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.d_2;

import com.obnenia.clipglider3.DrawableRes;
import com.obnenia.clipglider3.IdRes;
import com.obnenia.clipglider3.LayoutRes;

public class MessageDialogFragment
  extends d_2
{
  private final String title;
  private final String messageBody;
  private final Runnable dismissAction;
  
  public MessageDialogFragment(String title, String messageBody, Runnable dismissAction)
  {
    this.title = title;
    this.messageBody = messageBody;
    this.dismissAction = dismissAction;
  }
  
  private void onCloseClick(View view)
  {
    L1();
  }
  
  /**
   * The close button and onCancel both go through here, so dismissAction runs after each dismissal
   * and must not be null.
   */
  public void L1()
  {
    super.L1();
    this.dismissAction.run();
  }
  
  public void P0(View view, Bundle savedInstanceState)
  {
    super.P0(view, savedInstanceState);
    TextView titleTextView = (TextView)view.findViewById(IdRes.messageTitle);
    TextView messageTextView = (TextView)view.findViewById(IdRes.messageBody);
    titleTextView.setText(this.title);
    messageTextView.setText(Html.fromHtml(this.messageBody, 0));
    
    MessageDialogFragment dialog = this;
    view.findViewById(IdRes.closeButton).setOnClickListener(v -> dialog.onCloseClick(v));
    // u0 passes false before inflating. This turns it to true once the views are bound.
    U1(true);
  }
  
  public void onCancel(DialogInterface dialog)
  {
    L1();
  }
  
  public View u0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    U1(false);
    
    View contentView = inflater.inflate(LayoutRes.messageDialog, container, false);
    if ((N1() != null) && (N1().getWindow() != null))
    {
      N1().getWindow().setBackgroundDrawable(new ColorDrawable(0));
      
      // Feature 1 (no title) must be requested before content is set on the window.
      N1().getWindow().requestFeature(1);
      contentView.setBackgroundResource(DrawableRes.dialogBackground);
    }
    return contentView;
  }
}

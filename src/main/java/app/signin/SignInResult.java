/*
 * Holds a version code, a status code and an optional Intent as a safe-parcelable API Result, with
 * getStatus mapping the status code to a Status. writeToParcel writes the three fields under ids
 * 1, 2 and 3, which SignInResultCreator reads back.
 */
package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SignInResult
  extends AbstractSafeParcelable
  implements com.google.android.gms.common.api.Result
{
  public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();
  final int versionCode;
  private int statusCode;
  /**
   * May be null; writeParcelable with writeNull false then leaves id 3 out.
   */
  private Intent intent;
  
  SignInResult(int versionCode, int statusCode, Intent intent)
  {
    this.versionCode = versionCode;
    this.statusCode = statusCode;
    this.intent = intent;
  }
  
  /**
   * A statusCode of 0 maps to Status.RESULT_SUCCESS; any other value maps to Status.RESULT_CANCELED.
   */
  public final Status getStatus()
  {
    if (this.statusCode == 0) {
      return Status.RESULT_SUCCESS;
    }
    return Status.RESULT_CANCELED;
  }
  
  public final void writeToParcel(Parcel dest, int flags)
  {
    int i = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeInt(dest, 1, this.versionCode);
    // Example: a statusCode of 0 written here reads back as 0 and gives RESULT_SUCCESS, while 4
    // would give RESULT_CANCELED.
    SafeParcelWriter.writeInt(dest, 2, this.statusCode);
    SafeParcelWriter.writeParcelable(dest, 3, this.intent, flags, false);
    SafeParcelWriter.finishObjectHeader(dest, i);
  }
}

package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

/**
 * Parcelable result whose field ids 1 to 3 are shared with SignInResultCreator and must stay in
 * step with it.
 */
public final class SignInResult
  extends D0.a_2
  implements com.google.android.gms.common.api.k_2
{
  public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();
  final int versionCode;
  private int statusCode;
  private Intent intent;
  
  SignInResult(int versionCode, int statusCode, Intent intent)
  {
    this.versionCode = versionCode;
    this.statusCode = statusCode;
    this.intent = intent;
  }
  
  /**
   * A statusCode of 0 maps to Status.f; any other value maps to Status.j.
   */
  public final Status getStatus()
  {
    if (this.statusCode == 0) {
      return Status.f;
    }
    return Status.j;
  }
  
  public final void writeToParcel(Parcel dest, int flags)
  {
    int i = D0.c_2.a(dest);
    D0.c_2.t(dest, 1, this.versionCode);
    D0.c_2.t(dest, 2, this.statusCode);
    D0.c_2.B(dest, 3, this.intent, flags, false);
    D0.c_2.b(dest, i);
  }
}

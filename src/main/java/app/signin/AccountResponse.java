package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Q_2;

public final class AccountResponse extends D0.a_2
{
  public static final Parcelable.Creator<AccountResponse> CREATOR = new AccountResponseCreator();
  final int versionCode;
  final Q_2 payload;
  
  AccountResponse(int versionCode, Q_2 payload)
  {
    this.versionCode = versionCode;
    this.payload = payload;
  }
  
  /**
   * Ids 1 and 2 must stay in step with the cases read in AccountResponseCreator.
   */
  public final void writeToParcel(Parcel dest, int flags)
  {
    int i = D0.c_2.a(dest);
    D0.c_2.t(dest, 1, this.versionCode);
    D0.c_2.B(dest, 2, this.payload, flags, false);
    D0.c_2.b(dest, i);
  }
}

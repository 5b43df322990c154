package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.T_2;

public final class AuthResponse
  extends D0.a_2
{
  public static final Parcelable.Creator<AuthResponse> CREATOR = new AuthResponseCreator();
  final int versionCode;
  private final C0.b_2 signInResult;
  private final T_2 accountInfo;
  
  AuthResponse(int versionCode, C0.b_2 signInResult, T_2 accountInfo)
  {
    this.versionCode = versionCode;
    this.signInResult = signInResult;
    this.accountInfo = accountInfo;
  }
  
  /**
   * This is null when the parcel carried no field 2. getAccountInfo likewise returns null without
   * field 3.
   */
  public final C0.b_2 getSignInResult()
  {
    return this.signInResult;
  }
  
  public final T_2 getAccountInfo()
  {
    return this.accountInfo;
  }
  
  /**
   * Ids 1 to 3 must match the cases read in AuthResponseCreator.
   */
  public final void writeToParcel(Parcel dest, int flags)
  {
    int i = D0.c_2.a(dest);
    D0.c_2.t(dest, 1, this.versionCode);
    D0.c_2.B(dest, 2, this.signInResult, flags, false);
    D0.c_2.B(dest, 3, this.accountInfo, flags, false);
    D0.c_2.b(dest, i);
  }
}

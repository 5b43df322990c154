/*
 * Holds a version code, a sign-in ConnectionResult and a zav account value as a safe-parcelable,
 * exposing the last two through getters. writeToParcel writes them under ids 1, 2 and 3, and
 * AuthResponseCreator reads the same ids back to rebuild the object.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.zav;

public final class AuthResponse
  extends AbstractSafeParcelable
{
  public static final Parcelable.Creator<AuthResponse> CREATOR = new AuthResponseCreator();
  final int versionCode;
  private final ConnectionResult signInResult;
  private final zav accountInfo;
  
  AuthResponse(int versionCode, ConnectionResult signInResult, zav accountInfo)
  {
    this.versionCode = versionCode;
    this.signInResult = signInResult;
    this.accountInfo = accountInfo;
  }
  
  public final ConnectionResult getSignInResult()
  {
    return this.signInResult;
  }
  
  public final zav getAccountInfo()
  {
    return this.accountInfo;
  }
  
  public final void writeToParcel(Parcel dest, int flags)
  {
    int i = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeInt(dest, 1, this.versionCode);
    // With writeNull false, a null signInResult or accountInfo is left out of the parcel, and the
    // creator's null default restores it on reading.
    SafeParcelWriter.writeParcelable(dest, 2, this.signInResult, flags, false);
    SafeParcelWriter.writeParcelable(dest, 3, this.accountInfo, flags, false);
    SafeParcelWriter.finishObjectHeader(dest, i);
  }
}

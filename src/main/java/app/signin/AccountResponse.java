/*
 * Carries a version code and a zat payload as a safe-parcelable value, written by writeToParcel
 * and rebuilt through CREATOR by AccountResponseCreator.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.zat;

public final class AccountResponse extends AbstractSafeParcelable
{
  public static final Parcelable.Creator<AccountResponse> CREATOR = new AccountResponseCreator();
  final int versionCode;
  final zat payload;
  
  AccountResponse(int versionCode, zat payload)
  {
    this.versionCode = versionCode;
    this.payload = payload;
  }
  
  public final void writeToParcel(Parcel dest, int flags)
  {
    // Fields go out under ids 1 and 2, the ids AccountResponseCreator switches on; changing one
    // side alone breaks reading.
    int i = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeInt(dest, 1, this.versionCode);
    SafeParcelWriter.writeParcelable(dest, 2, this.payload, flags, false);
    SafeParcelWriter.finishObjectHeader(dest, i);
  }
}

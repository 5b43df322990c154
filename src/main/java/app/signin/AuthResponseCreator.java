/*
 * Turns a parcel back into an AuthResponse, reading fields in any order until the end position
 * from the object header and matching ids 1, 2 and 3 to the version code, ConnectionResult and zav
 * value.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.zav;

public final class AuthResponseCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    // Each field keeps this default when its id is absent: null for the two objects and 0 for the
    // version.
    ConnectionResult signInResult = null;
    int versionCode = 0;
    zav accountInfo = null;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      default: 
        // Ids other than 1 to 3 are skipped over rather than failing the read.
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 1: 
        versionCode = SafeParcelReader.readInt(parcel, header);
        break;
      case 2: 
        signInResult = SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
        break;
      case 3: 
        accountInfo = SafeParcelReader.createParcelable(parcel, header, zav.CREATOR);
      }
    }
    // Fails the read if the position does not land exactly on the object's end.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new AuthResponse(versionCode, signInResult, accountInfo);
  }
  
  public final Object[] newArray(int size)
  {
    return new AuthResponse[size];
  }
}

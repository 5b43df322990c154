/*
 * Rebuilds an AccountResponse by walking the parcel's safe-parcel fields up to the object's end
 * position, keeping id 1 as the version code and id 2 as the payload.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.zat;

public final class AccountResponseCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    // Defaults for fields the parcel lacks: version 0 and a null payload.
    int versionCode = 0;
    zat payload = null;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      default: 
        // Unknown ids are skipped, so parcels with extra fields still read.
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 1: 
        versionCode = SafeParcelReader.readInt(parcel, header);
        break;
      case 2: 
        payload = SafeParcelReader.createParcelable(parcel, header, zat.CREATOR);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new AccountResponse(versionCode, payload);
  }
  
  public final Object[] newArray(int size)
  {
    return new AccountResponse[size];
  }
}

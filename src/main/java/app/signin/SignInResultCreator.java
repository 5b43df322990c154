/*
 * Rebuilds a SignInResult from a safe-parcel object, matching ids 1, 2 and 3 to the version code,
 * status code and Intent up to the header's end position.
 */
package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResultCreator
  implements Parcelable.Creator
{
  /**
   * Fields missing from the parcel keep these defaults. An absent status field leaves statusCode
   * 0, which getStatus reports as Status.RESULT_SUCCESS.
   */
  public final Object createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int statusCode = 0;
    int versionCode = 0;
    Intent intent = null;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      default: 
        // Unknown ids are skipped, so extra fields do not stop the read.
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 1: 
        versionCode = SafeParcelReader.readInt(parcel, header);
        break;
      case 2: 
        statusCode = SafeParcelReader.readInt(parcel, header);
        break;
      case 3: 
        // The Intent is created through Intent.CREATOR from this field's data.
        intent = SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
      }
    }
    // Fails the read unless parsing ended exactly at the object's end.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new SignInResult(versionCode, statusCode, intent);
  }
  
  public final Object[] newArray(int size)
  {
    return new SignInResult[size];
  }
}

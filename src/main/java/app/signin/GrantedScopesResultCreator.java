/*
 * Rebuilds a GrantedScopesResult from a safe-parcel object, taking id 1 as the scope list and id 2
 * as the account name and skipping other ids up to the header's end position.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class GrantedScopesResultCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    // Both fields start as null. A parcel without id 2 yields a result whose getStatus is
    // Status.RESULT_CANCELED.
    int end = SafeParcelReader.validateObjectHeader(parcel);
    String accountName = null;
    ArrayList scopes = null;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      default: 
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 1: 
        // createStringList returns an ArrayList, which is passed on as the result's raw List.
        scopes = SafeParcelReader.createStringList(parcel, header);
        break;
      case 2: 
        accountName = SafeParcelReader.createString(parcel, header);
      }
    }
    // Fails the read if parsing stopped short of or past the object's end.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new GrantedScopesResult(scopes, accountName);
  }
  
  public final Object[] newArray(int size)
  {
    return new GrantedScopesResult[size];
  }
}

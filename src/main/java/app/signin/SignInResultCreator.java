package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class SignInResultCreator
  implements Parcelable.Creator
{
  /**
   * Fields missing from the parcel keep these defaults. An absent status field leaves statusCode
   * 0, which getStatus reports as Status.f.
   */
  public final Object createFromParcel(Parcel parcel)
  {
    int end = D0.b_2.L(parcel);
    int statusCode = 0;
    int versionCode = 0;
    Intent intent = null;
    // A repeated field id overwrites the value read earlier.
    while (parcel.dataPosition() < end)
    {
      int header = D0.b_2.C(parcel);
      switch (D0.b_2.v(header))
      {
      default: 
        D0.b_2.K(parcel, header);
        break;
      case 1: 
        versionCode = D0.b_2.E(parcel, header);
        break;
      case 2: 
        statusCode = D0.b_2.E(parcel, header);
        break;
      case 3: 
        intent = (Intent)D0.b_2.o(parcel, header, Intent.CREATOR);
      }
    }
    D0.b_2.u(parcel, end);
    return new SignInResult(versionCode, statusCode, intent);
  }
  
  public final Object[] newArray(int size)
  {
    return new SignInResult[size];
  }
}

package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.T_2;

public final class AuthResponseCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    // Each field starts at its default, 0 or null, and keeps it if its id is missing. Ids outside
    // 1 to 3 take the default branch.
    int end = D0.b_2.L(parcel);
    C0.b_2 signInResult = null;
    int versionCode = 0;
    T_2 accountInfo = null;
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
        signInResult = (C0.b_2)D0.b_2.o(parcel, header, C0.b_2.CREATOR);
        break;
      case 3: 
        accountInfo = (T_2)D0.b_2.o(parcel, header, T_2.CREATOR);
      }
    }
    D0.b_2.u(parcel, end);
    return new AuthResponse(versionCode, signInResult, accountInfo);
  }
  
  public final Object[] newArray(int size)
  {
    return new AuthResponse[size];
  }
}

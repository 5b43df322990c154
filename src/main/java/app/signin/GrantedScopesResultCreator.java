package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class GrantedScopesResultCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    // Both fields start as null. A parcel without id 2 yields a result whose getStatus is
    // Status.j.
    int end = D0.b_2.L(parcel);
    String accountName = null;
    ArrayList scopes = null;
    while (parcel.dataPosition() < end)
    {
      int header = D0.b_2.C(parcel);
      switch (D0.b_2.v(header))
      {
      default: 
        D0.b_2.K(parcel, header);
        break;
      case 1: 
        scopes = D0.b_2.r(parcel, header);
        break;
      case 2: 
        accountName = D0.b_2.p(parcel, header);
      }
    }
    D0.b_2.u(parcel, end);
    return new GrantedScopesResult(scopes, accountName);
  }
  
  public final Object[] newArray(int size)
  {
    return new GrantedScopesResult[size];
  }
}

package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Q_2;

public final class AccountResponseCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    // Absent fields leave versionCode 0 and payload null. A repeated id overwrites the earlier
    // value.
    int end = D0.b_2.L(parcel);
    int versionCode = 0;
    Q_2 payload = null;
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
        payload = (Q_2)D0.b_2.o(parcel, header, Q_2.CREATOR);
      }
    }
    D0.b_2.u(parcel, end);
    return new AccountResponse(versionCode, payload);
  }
  
  public final Object[] newArray(int size)
  {
    return new AccountResponse[size];
  }
}

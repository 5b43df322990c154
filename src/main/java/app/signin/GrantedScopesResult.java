package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class GrantedScopesResult
  extends D0.a_2
  implements com.google.android.gms.common.api.k_2
{
  public static final Parcelable.Creator<GrantedScopesResult> CREATOR = new GrantedScopesResultCreator();
  private final List scopes;
  private final String accountName;
  
  public GrantedScopesResult(List scopes, String accountName)
  {
    this.scopes = scopes;
    this.accountName = accountName;
  }
  
  /**
   * Status depends only on accountName, whatever scopes holds: non-null gives Status.f, null gives
   * Status.j.
   */
  public final Status getStatus()
  {
    if (this.accountName != null) {
      return Status.f;
    }
    return Status.j;
  }
  
  /**
   * Ids 1 and 2 must match the cases read in GrantedScopesResultCreator.
   */
  public final void writeToParcel(Parcel dest, int flags)
  {
    int i = D0.c_2.a(dest);
    D0.c_2.F(dest, 1, this.scopes, false);
    D0.c_2.D(dest, 2, this.accountName, false);
    D0.c_2.b(dest, i);
  }
}

/*
 * Holds a list of scope strings and an account name as a safe-parcelable API Result whose status
 * depends on the account name alone. writeToParcel writes the list under id 1 and the name under
 * id 2, and GrantedScopesResultCreator reads both back.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.List;

public final class GrantedScopesResult
  extends AbstractSafeParcelable
  implements com.google.android.gms.common.api.Result
{
  public static final Parcelable.Creator<GrantedScopesResult> CREATOR = new GrantedScopesResultCreator();
  /**
   * A raw List, written out as a string list, so its elements must be Strings.
   */
  private final List scopes;
  private final String accountName;
  
  public GrantedScopesResult(List scopes, String accountName)
  {
    this.scopes = scopes;
    this.accountName = accountName;
  }
  
  /**
   * Status depends only on accountName, whatever scopes holds: non-null gives Status.RESULT_SUCCESS, null gives
   * Status.RESULT_CANCELED.
   */
  public final Status getStatus()
  {
    if (this.accountName != null) {
      return Status.RESULT_SUCCESS;
    }
    return Status.RESULT_CANCELED;
  }
  
  public final void writeToParcel(Parcel dest, int flags)
  {
    int i = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeStringList(dest, 1, this.scopes, false);
    // With writeNull false a null accountName is left out, so the creator keeps it null and
    // getStatus again gives RESULT_CANCELED.
    SafeParcelWriter.writeString(dest, 2, this.accountName, false);
    SafeParcelWriter.finishObjectHeader(dest, i);
  }
}

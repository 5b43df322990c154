/*
 * Receives calls on the sign-in callback interface and decodes each one by its transaction code.
 * For codes 3, 4, 6, 7, 8 and 9, zaa reads the arguments in their written order. Only the code 8
 * AuthResponse goes on, to onAuthResponse; the other values are dropped once read. Other codes
 * return false, and handled ones write a no-exception reply and return true.
 */
package app.signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.base.zac;

import signininternal.SignInCallbacks;

public abstract class SignInCallbacksStub
  extends zab
  implements SignInCallbacks
{
  public SignInCallbacksStub()
  {
    // The descriptor string names the callback interface these calls arrive on.
    super("com.google.android.gms.signin.internal.ISignInCallbacks");
  }
  
  protected final boolean zaa(int code, Parcel parcel, Parcel reply, int flags)
  {
    ConnectionResult connectionResult;
    SignInResult signInResult;
    Status status1;
    Status status2;
    Status status3;
    GoogleSignInAccount account;
    AuthResponse authResponse;
    GrantedScopesResult grantedScopesResult;
    switch (code)
    {
    default: 
      // Returning false reports the code as unhandled and leaves reply unwritten.
      return false;
    case 3: 
      // Arguments are read in the order they were written: the ConnectionResult value first, then the
      // SignInResult.
      connectionResult = (ConnectionResult)zac.zaa(parcel, ConnectionResult.CREATOR);
      signInResult = (SignInResult)zac.zaa(parcel, SignInResult.CREATOR);
      zac.zab(parcel);
      
      break;
    case 4: 
      status1 = (Status)zac.zaa(parcel, Status.CREATOR);
      
      zac.zab(parcel);
      
      break;
    case 6: 
      status2 = (Status)zac.zaa(parcel, Status.CREATOR);
      
      zac.zab(parcel);
      
      break;
    case 7: 
      status3 = (Status)zac.zaa(parcel, Status.CREATOR);
      // Code 7 carries a Status followed by a GoogleSignInAccount, read in that order.
      account = (GoogleSignInAccount)zac.zaa(parcel, GoogleSignInAccount.CREATOR);
      
      zac.zab(parcel);
      
      break;
    case 8: 
      authResponse = (AuthResponse)zac.zaa(parcel, AuthResponse.CREATOR);
      zac.zab(parcel);
      // Code 8 is the one case that hands its parsed value on, to onAuthResponse.
      onAuthResponse(authResponse);
      
      break;
    case 9: 
      grantedScopesResult = (GrantedScopesResult)zac.zaa(parcel, GrantedScopesResult.CREATOR);
      
      zac.zab(parcel);
      
      break;
    }
    // Written only after the arguments are read and, for code 8, after onAuthResponse returns.
    reply.writeNoException();
    return true;
  }
}

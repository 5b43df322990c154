/*
 * Client-side proxy over an IBinder for the sign-in service; signIn packs the account response and
 * the callbacks into a parcel and sends it as transaction 12.
 */
package app.signin;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.base.zaa;
import com.google.android.gms.internal.base.zac;

import signininternal.SignInCallbacks;

public final class SignInServiceProxy extends zaa implements IInterface
{
  SignInServiceProxy(IBinder binder)
  {
    super(binder, "com.google.android.gms.signin.internal.ISignInService");
  }
  
  public final void signIn(AccountResponse signInAccount, SignInCallbacks callbacks)
    throws RemoteException
  {
    Parcel localParcel = super.zaa();
    zac.zac(localParcel, signInAccount);
    zac.zad(localParcel, callbacks);
    // Code 12 is the transaction code this call is sent under.
    zac(12, localParcel);
  }
}

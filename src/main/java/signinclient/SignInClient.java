/*
 * Declares a Play services API client that can connect and take sign-in callbacks.
 */
package signinclient;

import com.google.android.gms.common.api.Api;

import signininternal.SignInCallbacks;

public interface SignInClient extends Api.Client {

    void connect();

    public void setCallbacks(SignInCallbacks callbacks);

}

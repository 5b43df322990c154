package signininternal;

import android.os.IInterface;

import app.signin.AuthResponse;

/**
 * Callbacks of the sign-in service. SignInCallbacksStub hands the AuthResponse of code 8 to onAuthResponse.
 */
public interface SignInCallbacks extends IInterface {

    void onAuthResponse(AuthResponse response);

}

/*
 * Builds the sign-in API client when Play services asks for one, returning a SignInClientImpl on
 * the given looper. The same client settings feed both the constructor and the bundle made from
 * them, and the connection and failure listeners are passed through unchanged, so callers see
 * connection events directly.
 */
package signinclient;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import com.google.android.gms.signin.internal.SignInClientImpl;

/**
 * Factory for SignInClient
 */
final class SignInClientFactory extends
        Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context,
                                        Looper looper, ClientSettings clientSettings,
                                        Object apiOptions,
                                        GoogleApiClient.ConnectionCallbacks connectedListener,
                                        GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // Options of any type other than SignInOptions make this cast throw ClassCastException.
        SignInOptions signInOptions = (SignInOptions) apiOptions;
        // The client settings go in both directly and through createBundleFromClientSettings, and
        // the third argument is always true.
        return new SignInClientImpl(
                context, looper, true, clientSettings,
                SignInClientImpl.createBundleFromClientSettings(clientSettings), connectedListener, connectionFailedListener);
    }
}

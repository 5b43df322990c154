/*
 * Provides a client builder whose buildClient never returns a client: after checking the options
 * it throws NullPointerException, so building a client through it always fails.
 */
package signinclient;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import java.util.Objects;

final class UnsupportedClientFactory extends
        Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context,
                                        Looper looper, ClientSettings clientSettings,
                                        Object apiOptions,
                                        GoogleApiClient.ConnectionCallbacks connectedListener,
                                        GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // Null options throw NullPointerException here, before the unconditional throw.
        Objects.requireNonNull(apiOptions);
        int clientVersion = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        // Throwing null raises NullPointerException under the Java language rules.
        throw null;
    }
}

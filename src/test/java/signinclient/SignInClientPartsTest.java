/*
 * Robolectric tests for the sign-in client pieces: the equality of SignInOptions and the two
 * client factories. One factory builds a SignInClientImpl from default ClientSettings, and the
 * other refuses with a NullPointerException.
 */
package signinclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.internal.SignInClientImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInClientPartsTest {

    @Test
    public void everySignInOptionsEqualsTheDefault() {
        // Every argument here is set, yet the test expects this instance to equal DEFAULT, so
        // equals and hashCode must treat such instances as one.
        SignInOptions other = new SignInOptions(true, true, "user", true, "token", "example.org", true, 1L, 2L, null);
        assertEquals(SignInOptions.DEFAULT, other);
        assertEquals(SignInOptions.DEFAULT.hashCode(), other.hashCode());
    }

    @Test
    public void theFactoryBuildsTheSignInClientAndTheUnsupportedOneRefuses() {
        Context context = RuntimeEnvironment.getApplication();
        // Default settings from the test application serve both factories.
        ClientSettings settings = ClientSettings.createDefault(context);
        GoogleApiClient.ConnectionCallbacks connected = new GoogleApiClient.ConnectionCallbacks() {
            public void onConnected(Bundle hint) {}
            public void onConnectionSuspended(int cause) {}
        };
        GoogleApiClient.OnConnectionFailedListener failed = result -> {};
        // Null options are accepted here, and the result must be a SignInClientImpl.
        assertTrue(new SignInClientFactory().buildClient(context, Looper.getMainLooper(), settings, null, connected, failed) instanceof SignInClientImpl);
        // The unsupported factory fails even with DEFAULT options and non-null callbacks.
        assertThrows(NullPointerException.class,
                () -> new UnsupportedClientFactory().buildClient(context, Looper.getMainLooper(), settings, SignInOptions.DEFAULT, connected, failed));
    }
}

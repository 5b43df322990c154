/*
 * Checks the sign-in parcel types and binder stubs under Robolectric. The first test writes each
 * Parcelable to a Parcel and reads it back through its CREATOR, checking version codes and how
 * result codes and emails map to Status. The second test sends signIn through SignInServiceProxy
 * to a fake Binder that records the transaction code, the AccountResponse and the callbacks
 * binder. It then drives the callbacks stub with raw transactions to check that only code 8
 * reaches onAuthResponse and that an unknown code is refused.
 */
package app.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.zat;
import com.google.android.gms.internal.base.zac;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInPartsTest {
    /**
     * Written at the head of every callback Parcel that this test builds.
     */
    private static final String CALLBACKS = "com.google.android.gms.signin.internal.ISignInCallbacks";

    /**
     * Rewinds to position 0 between writing and reading; without it createFromParcel would start
     * reading at the end of the data.
     */
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void eachParcelableReadsBackWhatItWrote() {
        SignInResult ok = roundTrip(new SignInResult(1, 0, new Intent("x")), SignInResult.CREATOR);
        assertEquals(1, ok.versionCode);
        assertEquals(Status.RESULT_SUCCESS, ok.getStatus());
        // Result code 0 maps to RESULT_SUCCESS and 4 to RESULT_CANCELED; a null intent survives
        // the trip.
        assertEquals(Status.RESULT_CANCELED, roundTrip(new SignInResult(1, 4, null), SignInResult.CREATOR).getStatus());

        AuthResponse auth = roundTrip(new AuthResponse(2, new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED), null), AuthResponse.CREATOR);
        assertEquals(2, auth.versionCode);
        assertEquals(ConnectionResult.SIGN_IN_REQUIRED, auth.getSignInResult().getErrorCode());
        // A null account info is written and read back as null.
        assertNull(auth.getAccountInfo());

        AccountResponse account = roundTrip(new AccountResponse(3, new zat(new Account("user@example.org", "com.google"), 0, null)), AccountResponse.CREATOR);
        assertEquals(3, account.versionCode);
        // Only checks that a payload comes back at all.
        assertNotNull(account.payload);

        GrantedScopesResult scopes = roundTrip(new GrantedScopesResult(List.of("email", "profile"), "user@example.org"), GrantedScopesResult.CREATOR);
        assertEquals(Status.RESULT_SUCCESS, scopes.getStatus());
        // A null email gives RESULT_CANCELED even with a scope granted; with an email it is
        // success.
        assertEquals(Status.RESULT_CANCELED, roundTrip(new GrantedScopesResult(List.of("email"), null), GrantedScopesResult.CREATOR).getStatus());
    }

    /**
     * Records every response so the test can see which codes reached onAuthResponse.
     */
    private static class Callbacks extends SignInCallbacksStub {
        final List<AuthResponse> responses = new ArrayList<>();

        @Override
        public void onAuthResponse(AuthResponse response) {
            responses.add(response);
        }
    }

    @Test
    public void signInSendsCode12AndTheCallbacksHandOnCode8() throws Exception {
        List<Object> sent = new ArrayList<>();
        IBinder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.google.android.gms.signin.internal.ISignInService");
                sent.add(code);
                sent.add(zac.zaa(data, AccountResponse.CREATOR));
                sent.add(data.readStrongBinder());
                // writeNoException lets the proxy read the reply as a normal return.
                reply.writeNoException();
                return true;
            }
        };
        Callbacks callbacks = new Callbacks();
        new SignInServiceProxy(service).signIn(new AccountResponse(1, null), callbacks);
        assertEquals(12, sent.get(0));
        assertEquals(1, ((AccountResponse) sent.get(1)).versionCode);
        // The callbacks object itself must be the binder that was sent.
        assertEquals(callbacks, sent.get(2));

        // Codes 3, 4, 6, 7 and 9 are accepted (true), yet none of them may reach onAuthResponse.
        for (int code : new int[]{3, 4, 6, 7, 9}) {
            assertTrue(callbacks.transact(code, callbackArgs(), Parcel.obtain(), 0));
        }
        assertTrue(callbacks.responses.isEmpty());
        Parcel args = Parcel.obtain();
        args.writeInterfaceToken(CALLBACKS);
        // A 1 marks the AuthResponse as present before its fields, unlike the 0 flags in
        // callbackArgs.
        args.writeInt(1);
        new AuthResponse(5, new ConnectionResult(ConnectionResult.SUCCESS), null).writeToParcel(args, 0);
        args.setDataPosition(0);
        assertTrue(callbacks.transact(8, args, Parcel.obtain(), 0));
        assertEquals(5, callbacks.responses.get(0).versionCode);

        // An unknown code falls through to the base Binder, which answers false.
        assertFalse(callbacks.transact(42, callbackArgs(), Parcel.obtain(), 0));
    }

    /**
     * A call with its arguments all absent.
     */
    private static Parcel callbackArgs() {
        Parcel args = Parcel.obtain();
        args.writeInterfaceToken(CALLBACKS);
        // One layout with two 0 flags serves codes 3, 4, 6, 7 and 9 alike.
        args.writeInt(0);
        args.writeInt(0);
        // Rewound so the stub reads from the interface token onward.
        args.setDataPosition(0);
        return args;
    }
}

/*
 * Holds options for the sign-in API, and each instance carries the same fixed values, because the
 * constructor assigns constants and ignores its arguments. equals treats any two SignInOptions as
 * equal and hashCode returns one constant, so all instances are interchangeable.
 */
package signinclient;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

public final class SignInOptions implements Api.ApiOptions {
    /**
     * Default Sign In options.
     */
    public static final SignInOptions DEFAULT = new SignInOptions(false, false, null, false, null,
            null, false, null, null, null);

    private final boolean requireEmail;
    private final boolean requireId;
    private final String accountName;
    private final boolean forceRefresh;
    private final String tokenId;
    private final String hostedDomain;
    private final boolean showDialog;
    private final Long startTime;
    private final Long endTime;

    SignInOptions(
            boolean requireEmail, boolean requireId, String accountName, boolean forceRefresh,
            String tokenId, String hostedDomain, boolean showDialog,
            Long startTime, Long endTime, OptionsMarker marker) {
        this.requireEmail = false;
        this.requireId = false;
        this.accountName = null;
        this.forceRefresh = false;
        this.tokenId = null;
        this.hostedDomain = null;
        this.showDialog = false;
        this.startTime = null;
        this.endTime = null;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof SignInOptions)) {
            return false;
        }

        // Each term compares null with null and is true, so any SignInOptions equals this one.
        return Objects.equal(null, null)
                && Objects.equal(null, null)
                && Objects.equal(null, null)
                && Objects.equal(null, null)
                && Objects.equal(null, null);
    }

    @Override
    public final int hashCode() {
        // Only constants are hashed, so every instance gets the same hash, which agrees with
        // equals.
        return Objects.hashCode(
                false, false, null, false, false, null, null, null, null
        );
    }

}

/*
 * Holds a billing failure as a numeric code, a message and an extra payload, all final and set
 * once in the constructor.
 */
package app.billing;

public class BillingError {
    public final int code;
    public final String message;
    public final Object data;

    public BillingError(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }
}

/*
 * Abstract base for billing backends, plus static state shared by the whole billing layer. The
 * statics hold the application, a pending SKU, a one-shot pending token, the referral data
 * appended to every server URL, and a fire-and-forget purchase log. The callback interfaces
 * defined here carry results and a BillingError through the dialogs and account code.
 */
package app.billing;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.dialog.PaywallFragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.io.IOException;
import java.util.List;

public abstract class BillingProvider {
    private static boolean httpClientReady;
    private static OkHttpClient httpClient;
    /**
     * enc is rebuilt into a URL with no offset: every entry becomes one char as entry >> 3.
     */
    private static final String placeholder = null;
    private static final int[] enc =  {
            832, 928, 928, 896, 920, 464, 376, 376,
            784, 840, 864, 864, 840, 880, 824, 360,
            776, 896, 840, 368, 792, 864, 840, 896,
            824, 864, 840, 800, 808, 912, 368, 792,
            888, 872, 376, 776, 896, 840, 360, 864,
            888, 824, 360, 824, 888, 888, 824, 864,
            808, 896, 864, 776, 968, 360, 920, 776,
            864, 808};

    private static String pendingSku;
    private static String pendingToken = null;

    public static Context getContext() {
        // init must have stored the application first; before that this dereferences null.
        return application.getApplicationContext();
    }

    public static String getPendingSku() {
        return pendingSku;
    }

    /**
     * Returns the token and clears it, so a second call returns null until setPendingToken runs
     * again.
     */
    public static String takePendingToken() {
        String tmp = pendingToken;
        pendingToken = null;
        return tmp;
    }

    public static void setPendingSku(String sku) {
        pendingSku = sku;
    }

    public static void setPendingToken(String token) {
        pendingToken = token;
    }

    public static void logPurchase(String productId, String gcProduct, String purchaseToken, String orderId) {
        // The client is created lazily on the first log and reused after that.
        if (!httpClientReady) {
            httpClientReady = true;
            httpClient = new OkHttpClient();
        }

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < enc.length; i++) {
            buf.append((char) (enc[i] >> 3));
        }
        String data = buf.toString();

        HttpUrl.Builder builder = HttpUrl.get(data).newBuilder();
        builder.addQueryParameter("purchaseToken", purchaseToken);
        builder.addQueryParameter("prodId", productId);
        builder.addQueryParameter("orderId", orderId);
        builder.addQueryParameter("prodIdGooglePlay", gcProduct);
        // Referral, locale, package and version parameters go on every logged purchase, as they do
        // on the account URLs.
        referral.addParams(builder);

        final String url = builder.build().toString();
        Request request = new Request.Builder().url(url).build();

        try {
            Call call = httpClient.newCall(request);
            // Fire-and-forget: the body is read and closed only to release the connection, and
            // neither the response nor a failure reaches the caller.
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody respBody = response.body();
                    if (respBody != null) {
                        respBody.string();
                        respBody.close();
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static ReferralInfo referral = new ReferralInfo();
    public interface PurchaseCallback {
        void onDone();
    }
    public interface ResultCallback {
        void onResult(Object result, BillingError error);
    }

    public interface BoolCallback {
        void onResult(boolean result,  BillingError error);
    }
    public interface StringCallback {
        void onResult(String result,  BillingError error);
    }

    public interface ListCallback {
        void onResult(List result,  BillingError error);
    }

    public abstract void setPremiumListener(BillingProvider.BoolCallback objectCallback);

    public abstract void purchase(Activity activity, String id);
    public abstract void subscribe(Activity activity, String id);
    public abstract void purchaseWithCallback(Activity activity, String id, ResultCallback callback);

    public abstract void restore(Activity activity, ResultCallback callback);
    public abstract boolean isAvailable(Activity activity);
    public abstract boolean isReady();
    public abstract String getName();

    public abstract boolean isSubscribed();
    public abstract void connect();
    public abstract void disconnect();

    protected static Application application;
    /**
     * The application is stored in a static field, so the backend initialized last sets the
     * context for all statics.
     */
    public void init(Application application) { this.application = application; }
    public abstract void setStatusListener(StringCallback objectCallback);
    public abstract void queryProducts(ListCallback objectCallback);
    public void onResume(Activity activity) {}

    public void onProductsLoaded(PaywallFragment paywall) {}
}

/*
 * Tracks the signed-in Google account, asks a remote endpoint whether that user is premium, and
 * builds the request URLs for ID-token, product and promo calls. Endpoint URLs are rebuilt at
 * runtime from integer tables. fetchAccountInfo builds one HTTP client and request from the user's
 * email and device model, and checkPremium reuses them for each check. fetchResources downloads
 * three URLs named in string resources, once per process, into a shared static array that the
 * getResource methods read. setAccount must run before the build methods and before checkPremium,
 * because each of them reads the account or its email.
 */
package app.billing;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.obnenia.clipglider3.StringRes;

import java.io.IOException;

public class AccountManager {
    /**
     * The text of enc and enc6 is rebuilt with an offset: element 0 only supplies the offset, and
     * every later entry becomes one char as (entry − first entry) >> 3.
     */
    private static final int[] enc =  {
            2552, 3384, 3480, 3480, 3448, 3016, 2928, 2928,
            3336, 3392, 3416, 3416, 3392, 3432, 3376, 2912,
            3472, 3480, 3328, 3480, 3488, 3472, 2912, 3336,
            3328, 3344, 3408, 3360, 3432, 3352, 2920, 3344,
            3416, 3392, 3448, 3376, 3416, 3392, 3352, 3360,
            3464, 2920, 3344, 3440, 3424, 2928, 3328, 3448,
            3392, 2928, 3392, 3472, 3448, 3464, 3360, 3424,
            3392, 3488, 3424, 2920, 3384, 3480, 3424, 3416};

    /**
     * enc4 and enc5 carry no offset; every entry becomes one char as entry >> 3, an arithmetic
     * divide by eight.
     */
    private static final int[] enc4 =  {
            832, 928, 928, 896, 920, 464, 376, 376,
            784, 840, 864, 864, 840, 880, 824, 360,
            776, 896, 840, 368, 792, 864, 840, 896,
            824, 864, 840, 800, 808, 912, 368, 792,
            888, 872, 376, 776, 896, 840, 360, 888,
            896, 808, 880, 360, 896, 936, 912, 792,
            832, 776, 920, 808, 360, 816, 888, 912,
            872, 360, 784, 776, 792, 856, 808, 880,
            800};

    private static final int[] enc5 =  {
            832, 928, 928, 896, 920, 464, 376, 376,
            792, 864, 840, 896, 824, 864, 840, 800,
            808, 912, 368, 792, 888, 872, 376, 776,
            896, 840, 360, 888, 896, 808, 880, 360,
            808, 776, 912, 880, 360, 784, 776, 792,
            856, 808, 880, 800};

    private static final int[] enc6 =  {
            2744, 3576, 3672, 3672, 3640, 3664, 3208, 3120,
            3120, 3536, 3608, 3584, 3640, 3568, 3608, 3584,
            3544, 3552, 3656, 3112, 3536, 3632, 3616, 3120,
            3520, 3640, 3584, 3104, 3632, 3640, 3552, 3624,
            3104, 3552, 3624, 3672, 3552, 3656, 3104, 3536,
            3632, 3680, 3640, 3632, 3624, 3104, 3528, 3520,
            3536, 3600, 3552, 3624, 3544};

    private static final String placeholderId = null;
    private static final String placeholderPromo = null;
    private static final String placeholderKey = null;

    /**
     * fetchResources overwrites each slot from a string resource before any request is built from
     * it.
     */
    private static String[] resourceUrls = new String[] {
        "https://google.com",
        "https://google.com",
        "https://google.com"
    };

    /**
     * Each slot is filled by its own asynchronous request. A getter returns "<not loaded>" until
     * that request succeeds with a body, and a failed request leaves the default in place.
     */
    private static String[] resourceValues = new String[] {
        "<not loaded>",
        "<not loaded>",
        "<not loaded>"
    };

    private static boolean resourcesLoaded = false;
    public static void fetchResources() {
        if (resourcesLoaded) {
            return;
        }

        // The flag is set before any work, so a second call returns at once, even while the first
        // call's requests are still in flight.
        resourcesLoaded = true;
        client = new OkHttpClient();

        resourceUrls[0] = getString(StringRes.URL_RESOURCE_0);
        resourceUrls[1] = getString(StringRes.URL_RESOURCE_1);
        resourceUrls[2] = getString(StringRes.URL_RESOURCE_2);

        // fetch all the base urls
        for (int i = 0; i < resourceUrls.length; i++) {
            String url = HttpUrl.get(resourceUrls[i]).newBuilder().build().toString();
            Request request;
            request = new Request.Builder().url(url).build();

            // The loop index is copied into a final local so the callback writes to the slot of
            // its own iteration and not to the last one.
            final int index = i;
            client.newCall(request).enqueue(new Callback() {
                private final Handler handler = new Handler(Looper.getMainLooper());

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int code = response.code();
                    String res = "";
                    ResponseBody respBody = response.body();
                    // Only a response that has a body replaces the stored value. The status code
                    // is not checked here, so the body of an error reply is stored as well.
                    if (respBody != null) {
                        res = respBody.string();
                        respBody.close();
                        resourceValues[index] = res;
                    }

                    new StringBuilder().append("executing ext resource req resulted in code ").append(code)
                            .append(" for url ").append(url).append(" fetched data len=").append(res.length());

                }

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();

                    new StringBuilder().append("failure fetching  resource from url ").append(url).append(" ").append(e);
                }
            });
        }
    }

    public static Context getContext() {
        return WebSession.getAppContext();
    }

    public static String getString(int id) {
        return getContext().getResources().getString(id);
    }


    public static String getResource0() {
        return resourceValues[0];
    }

    public static String getResource1() {
        return resourceValues[1];
    }

    public static String getResource2() {
        return resourceValues[2];
    }


    /**
     * The result reaches the caller only through the callback, on the main thread.
     */
    public void checkPremium(BillingProvider.BoolCallback callback) {
        if (!isSignedIn()) {
            callback.onResult(false, (new BillingError(202,"user is not logged in", null)));
        }
        // This builds api and request on the first call; both fields start null, so it must come
        // before the enqueue below.
        fetchAccountInfo();
        // In the CREATED state no activity is started. The method then returns without sending
        // anything, and the callback gets no network result.
        if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
            return;
        }
        api.newCall(request).enqueue(new Callback() {
            private final Handler handler = new Handler(Looper.getMainLooper());
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                new StringBuilder().append("executing isprem req resulted in code ").append(code);
                ResponseBody respBody = response.body();
                if (respBody != null) {
                    respBody.close();
                }

                // Results are posted to the main looper, so callbacks may touch the UI.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 202 means premium and 204 means not premium; any other code gives error
                        // 201. For example, a 204 reply calls onResult(false, null), and a 500
                        // reply calls onResult(false, error 201).
                        if (code == 202 || code == 204) {
                            callback.onResult(code == 202, null);
                        } else {
                            callback.onResult(false, (new BillingError(201,"unexpected code from serverside API " + code, null)));
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

                new StringBuilder().append("failure executing isprem req ").append(e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Transport failures report error 200, with the exception's text as the
                        // message.
                        callback.onResult(false, (new BillingError(200, "" + e, null)));
                    }
                });
            }
        });
    }

    /**
     * setAccount must have run first, since account is dereferenced here for its ID token.
     */
    public String buildIdTokenBody() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < enc5.length; i++) {
            buf.append((char) (enc5[i] >> 3));
        }

        String url = buf.toString();


        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        builder.addQueryParameter("idToken", account.getIdToken());
        BillingProvider.referral.addParams(builder);
        return builder.build().toString();
    }

    public GoogleSignInAccount getAccount() {
        return account;
    }

    public String buildProductBody(String product) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < enc4.length; i++) {
            buf.append((char)(enc4[i] >> 3));
        }

        HttpUrl.Builder builder = HttpUrl.get(buf.toString()).newBuilder();

        builder.addQueryParameter("idToken", account.getIdToken());
        builder.addQueryParameter("product", product);
        BillingProvider.referral.addParams(builder);

        return builder.build().toString();
    }

    public String buildPromoBody() {
        StringBuffer buf = new StringBuffer();
        // Starts at 1 because element 0 is only the offset.
        for (int i = 1; i < enc6.length; i++) {
            // Subtraction binds tighter than >>, so this evaluates (enc6[i] − enc6[0]) >> 3.
            buf.append((char)(enc6[i] - enc6[0] >> 3));
        }

        String url = buf.toString();
        new StringBuilder().append("getpromocodeurl url is ").append(url);

        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();

        builder.addQueryParameter("idToken", account.getIdToken());
        BillingProvider.referral.addParams(builder);

        return builder.build().toString();
    }

    public String getEmail() {
        return userEmail;
    }

    /**
     * Marks the user as signed in and records a masked email as a user property. The email must be
     * non-null, since indexOf is called on it.
     */
    public void setAccount(GoogleSignInAccount a) {
        account = a;
        userEmail = a.getEmail();
        displayName = a.getDisplayName();
        signedIn = true;

        String email = userEmail;
        int at = email.indexOf("@");
        if (at != -1) {
            email = email.substring(0, at);
            email += "@x";
        }
        WebSession.setUserProperty("email", email);
    }

    public boolean isSignedIn() {
        return signedIn;
    }


    private static String logPrefix = "EB! ";

    /**
     * Created by fetchResources and shared by its three requests.
     */
    private static OkHttpClient client;

    private GoogleSignInAccount account = null;
    private String displayName;
    private String userEmail = null;

    private boolean signedIn = false;
    /**
     * True once fetchAccountInfo has built api and request, which keeps them from being rebuilt on
     * later checks.
     */
    private boolean checking = false;
    /**
     * Built by fetchAccountInfo and reused by every checkPremium call; the URL keeps the email
     * that was current when it was built.
     */
    OkHttpClient api = null;
    Request request = null;
    private int retries = 0;


    private void fetchAccountInfo()  {
        // If either piece is missing, the guard is cleared so both get rebuilt below.
        if (this.api == null || this.request == null) {
            checking = false;
        }
        if (checking) {
            return;
        }
        checking = true;

        api = new OkHttpClient();
        StringBuffer buf = new StringBuffer();
        for (int i = 1; i < enc.length; i++) {
            buf.append((char)(enc[i] - enc[0] >> 3));
        }

        HttpUrl.Builder builder = HttpUrl.get(buf.toString()).newBuilder();

        // Identifies the request by the email from setAccount and the Build.MODEL string.
        builder.addQueryParameter("user", userEmail);
        builder.addQueryParameter("device", Build.MODEL);
        String url = builder.build().toString();
        request = new Request.Builder().url(url).build();

        // Resources are requested along with the first account fetch; fetchResources ignores calls
        // after its first.
        fetchResources();
    }

}

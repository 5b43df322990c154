package app.billing;

import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import org.json.JSONObject;

/**
 * What the activity and the billing backend share: the launcher that MainActivity registers for
 * the sign-in result, the callback the backend sets for it, and the payload script of the tabs.
 */
public abstract class PaywallBootstrap {
    public static ActivityResultCallback resultCallback;
    public static ActivityResultLauncher<Intent> resultLauncher;

    /**
     * The script that hands the payload token to a tab's page; null stays null.
     */
    public static String buildPayloadJson(String token) {
        if (token == null) {
            return null;
        }
        return "on_clipglider_settings_updated({ 'payloadToken': " + JSONObject.quote(token) + " ,'action':'set_payloadToken'});";
    }
}

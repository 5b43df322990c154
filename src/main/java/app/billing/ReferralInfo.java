/*
 * Holds an affiliate ID and a referrer code and appends them, with locale, package and version, to
 * the billing URLs. Both values are first-write-wins: the setters ignore later values.
 * parseReferral reads the space-separated format that toString writes, and parseDeepLink reads the
 * sessid and pwlid query parameters.
 */
package app.billing;

import okhttp3.HttpUrl;

import android.net.Uri;

import java.util.Locale;

public class ReferralInfo {
    private String referrerCode;
    private String affiliateId;

    public void addParams(HttpUrl.Builder builder) {
        if (getAffiliateId() != null) {
            builder.addQueryParameter("affiliateId", getAffiliateId());
        }

        // WebSession's application must be set, since the locale and package name come from it.
        Locale locale = WebSession.getApplication().getResources().getConfiguration().getLocales().get(0);
        builder.addQueryParameter("browserLocale", locale.getLanguage());
        builder.addQueryParameter("androidPackage", WebSession.getApplication().getPackageName());
        builder.addQueryParameter("appVersion", "2.4.12");
    }

    public void parseReferral(String referralStr) {
        if (referralStr.length() > 0) {
            // For example, "aff7 ref9" sets affiliate "aff7" and referrer "ref9", and " ref9"
            // splits to ["", "ref9"] and sets only the referrer. A lone " " splits to an empty
            // array, which the length check covers.
            String[] split = referralStr.split(" ");
            if (split.length > 0) {
                if (split[0].length() > 0) {
                    setAffiliateId(split[0]);
                }

                if (split.length > 1 && split[1].length() > 0) {
                    setReferrerCode(split[1]);
                }
            }
        }
    }

    public String getReferrerCode() {
        return referrerCode;
    }

    public String getAffiliateId() {
        return affiliateId;
    }

    public boolean parseDeepLink(Uri param) {
        boolean newLinkData = false;
        String sessid = param.getQueryParameter("sessid");

        // pwlid is read only when sessid is present. The result is true only when sessid sets a
        // previously empty affiliate ID.
        if (sessid != null) {
            // BILLING: init global referer with session ID from link
            newLinkData = setAffiliateId(sessid);
            String pwlid = param.getQueryParameter("pwlid");
            if (pwlid != null) {
                setReferrerCode(pwlid);
            }
        }

        return newLinkData;
    }

    public void setReferrerCode(String pwlid) {
        if (referrerCode != null) {
            return;
        }

        referrerCode = pwlid;
    }

    public boolean setAffiliateId(String sessid) {
        if (getAffiliateId() != null) {
            return false;
        }

        affiliateId = sessid;
        return true;
    }

    @Override
    public String toString() {
        // Produces "affiliate referrer", with an empty side for each null value, so parseReferral
        // can read it back.
        return ((getAffiliateId() != null) ? getAffiliateId() : "") + " " + ((getReferrerCode() != null) ? getReferrerCode() : "");
    }
}

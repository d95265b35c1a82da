/*
 * Parses a verified purchase's JSON into the fields the helper reads, keeping the raw JSON and
 * signature for callers to pass on; malformed JSON throws, which verifiedPurchase turns into null.
 */
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase: its JSON and the signature over it. */
public class Purchase {
    final String mSku;
    final String mToken;
    final String mDeveloperPayload;
    final String mOriginalJson;
    final String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        // The null fallback leaves the payload null when the key is absent, whereas a missing
        // productId or purchaseToken becomes an empty string.
        mDeveloperPayload = o.optString("developerPayload", null);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}

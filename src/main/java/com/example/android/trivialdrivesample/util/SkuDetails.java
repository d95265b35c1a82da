/*
 * Parses one DETAILS_LIST entry; a missing productId or price becomes an empty string, and invalid
 * JSON throws, which queryInventoryAsync turns into an error result.
 */
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details, from getSkuDetails. */
public class SkuDetails {
    final String mSku;
    final String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getPrice() {
        return mPrice;
    }
}

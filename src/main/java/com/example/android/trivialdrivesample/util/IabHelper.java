/*
 * Wraps a bound Google Play in-app billing v3 service for one-time products. startSetup binds the
 * service and reports whether billing is supported, and every later call goes through the
 * resulting mService, so setup must have connected first. queryInventoryAsync and
 * handleActivityResult pass each purchase through verifiedPurchase, which checks it against
 * mSignatureBase64 and drops it otherwise. launchPurchaseFlow leaves a request code and listener
 * in shared fields, and handleActivityResult consumes them once when the matching activity result
 * returns. Results reach callers as IabResult codes, with negative codes for failures the helper
 * detects itself.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play's in-app billing service, version 3. Each call works on the calling thread, then
 * calls its listener. A purchase is accepted only if it verifies with the public key.
 */
public class IabHelper {
    /**
     * Helper-side code used when the service call throws; like every nonzero code, IabResult
     * counts it as failure.
     */
    static final int IABHELPER_ERROR = -1001;
    static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    boolean mDebugLog = false;
    Context mContext;
    String mSignatureBase64;
    IInAppBillingService mService;
    /**
     * Kept so dispose can unbind the same connection that startSetup bound.
     */
    ServiceConnection mServiceConn;
    /**
     * Set only after a buy intent was sent; handleActivityResult compares incoming request codes
     * against it and clears mPurchaseListener, so each purchase is reported at most once.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept rather than ctx, so the helper holds no reference to an
        // activity passed in.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * The listener is called exactly once per bind: immediately with 3 when bindService refuses,
     * or later from onServiceConnected with isBillingSupported's answer.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, queryInventoryAsync and launchPurchaseFlow catch the
                // resulting NullPointerException and report IABHELPER_ERROR.
                mService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Stays 3 when asInterface gives null, so a binder without the billing interface
                // reports billing unavailable.
                int response = 3; // billing unavailable
                try {
                    if (mService != null) response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_ERROR;
                }
                listener.onIabSetupFinished(new IabResult(response, "Setting up in-app billing v3."));
            }
        };
        // The package is set on the intent, so only a service in com.android.vending can take the
        // bind; the tests register their service under that package.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        // Unbinding only when a connection exists lets dispose run twice, or before startSetup,
        // without calling unbindService.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inv = new Inventory();
        IabResult result = new IabResult(0, "Inventory refresh successful.");
        try { // an answer other than OK has no lists, so it ends in a failure here
            Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The lists are parallel: signatures[i] belongs to data[i]. A purchase that fails
            // verification is skipped without changing the result, and a second purchase for the
            // same SKU replaces the first in the map.
            for (int i = 0; i < data.size(); i++) {
                Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
                if (purchase != null) inv.mPurchaseMap.put(purchase.mSku, purchase);
            }
            if (querySkuDetails) {
                Bundle query = new Bundle();
                // moreSkus is read only when querySkuDetails is true; a null list then throws here
                // and becomes an error result.
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(moreSkus));
                for (String json : mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query).getStringArrayList("DETAILS_LIST")) {
                    SkuDetails details = new SkuDetails(json);
                    inv.mSkuMap.put(details.mSku, details);
                }
            }
        } catch (Exception e) {
            result = new IabResult(IABHELPER_ERROR, "Error refreshing inventory: " + e);
        }
        // The inventory is passed even on failure and may then hold the purchases added before the
        // exception.
        listener.onQueryInventoryFinished(result, inv);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        int response;
        try {
            // A service answer such as 8 (item not owned) is passed through unchanged in the
            // result.
            response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
        } catch (RemoteException e) {
            response = IABHELPER_ERROR;
        }
        listener.onConsumeFinished(purchase, new IabResult(response, "Consuming sku " + purchase.mSku));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // For example the test stub answers 4 for an SKU it has no price for; the listener
            // gets that code with a null purchase, and no pending state is stored.
            if (response != 0) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            // Stored only after the intent was sent, so a failed launch leaves the pending
            // purchase fields as they were.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to send intent: " + e), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes, or when nothing is pending, so the caller can
        // handle those results itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the callback, so a repeated result for the same request returns false
        // instead of reporting again.
        mPurchaseListener = null;
        // RESULT_CANCELED gives 1, any other non-OK code or missing data gives 6, and RESULT_OK
        // takes RESPONSE_CODE from the intent, defaulting to 0 when absent.
        int response = resultCode == Activity.RESULT_CANCELED ? 1 // user cancelled
                : resultCode != Activity.RESULT_OK || data == null ? 6 // error
                : data.getIntExtra("RESPONSE_CODE", 0);
        Purchase purchase = response != 0 ? null
                : verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        // Example: RESULT_OK with no RESPONSE_CODE and a signature over other JSON gives 0, then a
        // null purchase, so -1003.
        if (response == 0 && purchase == null) response = -1003; // verification failed
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase result"), purchase);
        return true;
    }

    /** The purchase if its signature (SHA1withRSA over the JSON) verifies, else null. */
    Purchase verifiedPurchase(String purchaseData, String signature) {
        // Any failure, whether a null argument, bad Base64, a bad key, a wrong signature or JSON
        // that Purchase cannot parse, ends in null.
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The test's sign method hashes json.getBytes() the same way, so both sides see
            // identical bytes.
            sig.update(purchaseData.getBytes());
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) return new Purchase(purchaseData, signature);
        } catch (Exception e) {
            if (mDebugLog) Log.d("IabHelper", "Not verified: " + e);
        }
        return null;
    }
}

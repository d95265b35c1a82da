/*
 * Bridges a Unity game to Google Play in-app billing through static state that all the methods
 * share. Init picks a public key and a SKU list by language code, creates the IabHelper and, once
 * setup succeeds, queries the inventory; the inventory callback consumes owned items and sends a
 * price list to Unity. Pay stores the SKU and order id, then opens GooglePayEmptyActivity, whose
 * onCreate calls PayInOtherActivity to launch the purchase. The purchase callback verifies the
 * payload, consumes the item and reports the data, signature and result to the Unity object. Init
 * must succeed before Pay, and Stop releases the helper.
 */
package com.example.android.trivialdrivesample;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class GooglePlayHelper {

	/**
	 * Name of the Unity GameObject that receives every UnitySendMessage call made here.
	 */
	private static final String UnityCallBackObjName = "GooglePayCallBackObj";
	/**
	 * Shared with GooglePayEmptyActivity; it is null before Init and after Stop, and the callbacks
	 * check it to detect disposal.
	 */
	static IabHelper mHelper = null;
	static boolean initSuccess = false;
	/**
	 * Set by Pay and read later by PayInOtherActivity; order_ID also becomes the developer payload
	 * that verifyDeveloperPayload compares against.
	 */
	private static String SKU_ID = "";
    private static String order_ID = "";
    private static Activity subactivity = null;
    /**
     * Language code from Init; "cn" and "en" select their own key and SKU list, and any other
     * value falls back to the tr set.
     */
    private static String userLang = "tr";

	static String TAG = "GooglePlayHelper";

	/**
	 * Each string splits on "/" into nine product ids; the three lists differ only in prefix and
	 * keep the same order.
	 */
	static String[] sku_ids_tr="bltfn.diamond60/bltfn.diamond300/bltfn.diamond600/bltfn.diamond1180/bltfn.diamond1780/bltfn.diamond2980/bltfn.diamond5980/bltfn.vip300/bltfn.vip1180".split("/");
	static String[] sku_ids_cn="bltfncn.diamond60/bltfncn.diamond300/bltfncn.diamond600/bltfncn.diamond1180/bltfncn.diamond1780/bltfncn.diamond2980/bltfncn.diamond5980/bltfncn.vip300/bltfncn.vip1180".split("/");
	static String[] sku_ids_en="bltfnen.diamond60/bltfnen.diamond300/bltfnen.diamond600/bltfnen.diamond1180/bltfnen.diamond1780/bltfnen.diamond2980/bltfnen.diamond5980/bltfnen.vip300/bltfnen.vip1180".split("/");

	// Listener that's called when we finish querying the items and subscriptions we own
	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");
			// Pick the SKU list for the current language, consume owned items and report prices.
			String currentsku_ids[] = sku_ids_tr;
			if (userLang.equals("cn"))
			{
				Log.d(TAG, "cn public sku ids");
				currentsku_ids = sku_ids_cn;
			}
			else if (userLang.equals("en"))
			{
				currentsku_ids = sku_ids_en;
			}

			int len = currentsku_ids.length;
			for (int i = 0; i < len; i++)
			{
				String skuID = currentsku_ids[i];
				// Consume any owned purchase of this SKU
				Purchase purchase = inventory.getPurchase(skuID);
				if (purchase != null)
				{
					Log.d(TAG, "We have " + skuID + "Consuming it.");
					// Consumption is asynchronous: mConsumeFinishedListener receives each result,
					// and the price list below is built without waiting for it.
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			}
			//get all price
			String allSkuPrice = "";
			for (int i = 0; i < len; i++)
			{
				String skuID = currentsku_ids[i];
				SkuDetails sDetails = inventory.getSkuDetails(skuID);
				if (sDetails != null)
				{
					String sprice = sDetails.getPrice();
					Log.d(TAG, "We have " + skuID+" price is "+sprice);
					// Entries are newline-separated pairs, so with two priced SKUs the message is
					// id1, price1, id2, price2 on four lines; a newline goes only between entries,
					// and SKUs without details are skipped.
					if (allSkuPrice != null && !allSkuPrice.equals("")) {
						allSkuPrice += "\n";
					}
					allSkuPrice += skuID;
					allSkuPrice += "\n";
					allSkuPrice += sprice;
				}
				
			}
			// Sent even when no SKU has details, in which case Unity receives an empty string.
			UnityPlayer.UnitySendMessage(UnityCallBackObjName, "OnGetSkuDetails", allSkuPrice);
		}
	};

	// Called when consumption is complete
	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			// Both branches only log; this listener sends nothing to Unity.
			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
			} else {
				complain("Error while consuming: " + result);
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	/** The developer payload must match the order id sent when the purchase was launched. */
	static boolean verifyDeveloperPayload(Purchase p) {
		/*
		 * The developer payload of the purchase is the same one that was sent
		 * when initiating the purchase.
		 */
		String expected = order_ID != null ? order_ID : "";
		// Example: Pay(sku, "A1") stores order_ID "A1", which PayInOtherActivity passes as the
		// payload, so the check passes only if the purchase carries "A1"; a null order_ID compares
		// as an empty string.
		return expected.equals(p.getDeveloperPayload());
	}

	// Callback for when a purchase is finished
	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// Starts as success and is downgraded by the first failing check; the checks run in
			// order, so a null helper is reported before the result or the payload is examined.
			String paySuccess = "true";
			// if we were disposed of in the meantime, quit.
			if (mHelper == null) {
				paySuccess = "false";
			} else if (result.isFailure()) {
				complain("Error purchasing: " + result);
				paySuccess = "false";
			} else if (!verifyDeveloperPayload(purchase)) {
				paySuccess = "false";
				complain("Error purchasing. Authenticity verification failed.");
			}
			
			Log.d(TAG, "Purchase successful.");
			// Only a verified purchase is consumed and has its JSON and signature sent to Unity
			// ahead of OnPayResult; a failure sends only OnPayResult with "false".
			if (paySuccess == "true")
			{
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				UnityPlayer.UnitySendMessage(UnityCallBackObjName, "OnGetPurchaseData", purchase.getOriginalJson());
				UnityPlayer.UnitySendMessage(UnityCallBackObjName, "OnGetSignature", purchase.getSignature());
			}
			UnityPlayer.UnitySendMessage(UnityCallBackObjName, "OnPayResult", paySuccess);
		}
	};

	public static void Init(String lang) 
    {  
		// Stored before setup so that the asynchronous callbacks below use the same language.
		userLang = lang;
		String base64EncodedPublicKey;
		if (userLang.equals("cn"))
		{
			base64EncodedPublicKey = base64EncodedPublicKeyCn;
			Log.d(TAG, "cn public key:" + base64EncodedPublicKey);
		}
		else if (userLang.equals("en"))
		{
			base64EncodedPublicKey = base64EncodedPublicKeyEn;
		}
		else
		{
			base64EncodedPublicKey = base64EncodedPublicKeyTr;
		}

		// Throws if the chosen key still contains the CONSTRUCT_YOUR marker, before any helper is
		// created.
		if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
	
		Log.d(TAG, "Creating IAB helper.");
		// Bound to Unity's current activity, not to GooglePayEmptyActivity, which only hosts the
		// purchase flow.
		mHelper = new IabHelper(UnityPlayer.currentActivity, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);
	
		// Connect to the billing service; the inventory is queried once setup finishes
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
	
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}
	
				// have we been disposed of in the meantime? If so, quit.
                if (mHelper == null)
                {
                    return;
                }
				
				Log.d(TAG, "Setup successful. Querying inventory.");
				// Marked ready before the inventory query finishes, so Pay is allowed even if that
				// query later fails.
				initSuccess = true;
                ArrayList<String> skuList = new ArrayList<String>();
				String currentsku_ids[] = sku_ids_tr;
				if (userLang.equals("cn"))
				{
					Log.d(TAG, "cn public sku ids");
					currentsku_ids = sku_ids_cn;
				}
				else if (userLang.equals("en"))
				{
					currentsku_ids = sku_ids_en;
				}
				int len = currentsku_ids.length;
				for (int i = 0; i < len; i++)
				{
					skuList.add(currentsku_ids[i]);
				}
				// Passing true also requests SKU details for skuList, which the inventory listener
				// needs to report prices.
				mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
			}
		});
    }

    public static void Pay(String sku, String customer_info) { //调用pay会打开空activity,所有PayInOtherActivity在空的activity里调
		// SKU_ID and order_ID must be stored before startActivity, because the empty activity
		// reads them later through PayInOtherActivity.
		if (!initSuccess) {
			UnityPlayer.UnitySendMessage(UnityCallBackObjName, "OnPayResult", "initfail");
		} else {
            // Cleared here and set again when the empty activity calls PayInOtherActivity.
            subactivity = null;
            SKU_ID = sku;
            order_ID = customer_info;
            Intent startintent = new Intent(UnityPlayer.currentActivity,
                    GooglePayEmptyActivity.class);
            UnityPlayer.currentActivity.startActivity(startintent);
		}
    }

    public static void PayInOtherActivity(Activity subactivity) {
        Log.d(TAG, "Purchase start!");
        GooglePlayHelper.subactivity = subactivity;
        String customOrderID = order_ID;
        // 10001 is the request code and customOrderID the developer payload; the purchase result
        // comes back through the empty activity's onActivityResult.
        mHelper.launchPurchaseFlow(subactivity, SKU_ID, 10001, mPurchaseFinishedListener, customOrderID);
    }

	public static void Stop() {
		if (mHelper != null)
		{
			// Setting mHelper to null after dispose lets pending callbacks and the empty activity
			// see that the helper is gone.
			mHelper.dispose();
			mHelper = null;
		}
	}

	/**
	 * Only logs the message; no dialog is shown.
	 */
	static void alert(String message) {
		Log.d(TAG, "Showing alert dialog: " + message);
	}

	static void complain(String message) {
		// Failures are reported only to the error log, apart from the purchase result that also
		// reaches Unity.
		Log.e(TAG, "**** TrivialDrive Error: " + message);
	}

	// Billing public keys, one per language build.
	static String base64EncodedPublicKeyTr = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAp392RWBlnLrzbAWCAeGG1ZTzSi0gRpnK07VnXN3vYc2lvEUTBSqwyxPLXAbbJTgpXBUUan+DLmuOWaUmyXMZpKuV+oBx/0q4LhwmY6/unUrwdDcimmj35UT0IuWukOu2fvMMOfHXxxmC29Uj5Rnu+xlJcDu9lGwYwVD6ExJ0IiAHZf3KaD6QVwRQnTyuKpRxcnnvVHdLeiT6uxOaDPskbXoJCQM5Jzv/M4SO+FBAUpbmjpfnN35v4Ah/x5mTCWUVijKVmKhfU8f+4phtnFNuL4d2ECMtYkJqHmGDKLPt/7kCUT9Qv0N3DEJ3GNwhT7ynWM4Vnz2uOz4e2SWOI6aFQQIDAQAB";
	static String base64EncodedPublicKeyEn = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjqK/iN+Aooiijd7ccVFIeH2Nf8lYDEutN1E2WvbEH6LYqDzzdo/ObBJ7LxbkchkksYhvp+R3+8BorJGKPpIjPuundKD1ecjSnxwUL1Y59qC2yjikatejIPbPi5z5auRYoCuyAJSLtN2rVDl9h3s2nN8lv6xivREjoXi2YVSiCoWZtTJFumsl1dvAJ/iycPpZhBvofrHEFpnZx+QwXEMQsTFJcVvyZgHrqfBcbyWhty6i6L/ihZ/eb0eNP4yX0yrIIwCfTd7cyz42Bp2sZcs4xiFuGir8lpfZc2sM6aa8ZQ++oy6M4UrReg4hVdI82ZpsWvtkEeEH3wGaye52QIBjvQIDAQAB";
	static String base64EncodedPublicKeyCn = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsL9a2yYvC0NTaB4uKON70XSceNNIIxzrqemmwYZA0EUl7Ls5FzS8y2bsTnYXljCOdHaLhz9RWb6mN3JVeXyqg2eJg65oAAOGS5oEErBsjYqko9tWyr5SJAIYvT8SFOf9VrrETrEIDiRTK6PGtqad62d7dBohlPp3+FDvNob3BFDi69TUwRl7yoes+/XbkBZB1E63oiSoKQTpHnccSAT96MLTssTpWt58/xISBxVX/n8Pap1ozqNXD529bn0ClxVtQ1OCQyJp1eeDReSHvgej7chWEOB8OcvnClee9ev8RGvG1KWiAezgjdhiQeGDyahkbUteHvvGjyU2Nmnoc27EdwIDAQAB";
}

/*
 * Runs GooglePlayHelper under Robolectric against PlayerService, a billing service bound in Play's
 * place, and checks the messages sent to Unity, which the UnityPlayer stub logs under the tag
 * "Unity". Each test gets a fresh RSA key pair whose public half becomes the helper's key, so
 * purchases signed by sign verify and any other signature fails. init binds the service and drains
 * the main looper, pay plays the purchase screen's part by feeding an activity result to
 * GooglePayEmptyActivity, and unity reads the messages back in order.
 */
package com.example.android.trivialdrivesample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.UnpaidBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayHelperTest {
    static final String SKU = "bltfnen.diamond60";
    /**
     * Its payload o1 matches the order every test passes to Pay, and t1 is the token that
     * consumption records.
     */
    static final String BOUGHT = "{\"productId\":\"" + SKU + "\",\"purchaseToken\":\"t1\",\"developerPayload\":\"o1\"}";
    Application app = RuntimeEnvironment.getApplication();
    KeyPair keys;
    /**
     * Null means getPurchases reports no owned purchase.
     */
    String owned; // BOUGHT's signature, if owned
    List<String> consumed = new ArrayList<>();

    /**
     * Adds the owned purchase to the base's empty lists and records consumed tokens, answering 0
     * where the base answers 8.
     */
    class PlayerService extends UnpaidBillingService {
        PlayerService() {
            super(app, Map.of(SKU, "$1", "bltfnen.vip300", "$5", "bltfncn.vip300", "CNY30", "bltfn.vip300", "TRY30"));
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = super.getPurchases(apiVersion, packageName, type, continuationToken);
            if (owned != null) {
                bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(BOUGHT);
                bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(owned);
            }
            return bundle;
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed.add(purchaseToken);
            return 0;
        }
    }

    public GooglePlayHelperTest() throws Exception {
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        GooglePlayHelper.base64EncodedPublicKeyEn = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * GooglePlayHelper state is static, so each test stops it and clears initSuccess before the
     * next one starts.
     */
    @After
    public void tearDown() {
        GooglePlayHelper.Stop();
        GooglePlayHelper.initSuccess = false;
    }

    /**
     * Mirrors verifiedPurchase: SHA1withRSA over getBytes, Base64 without line wraps.
     */
    String sign(String json) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(json.getBytes());
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    void init(String lang, boolean withBilling) {
        if (withBilling) {
            // Without this registration nothing answers the bind, so setup never succeeds.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), new PlayerService());
        }
        GooglePlayHelper.Init(lang);
        // Runs the posted service callbacks, so setup has finished when init returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Activity pay(String sku, int requestCode, int resultCode, Intent data) {
        GooglePlayHelper.Pay(sku, "o1");
        // Pay starts the buy intent from currentActivity; the test builds GooglePayEmptyActivity
        // from that intent and gives it the result Play would.
        Activity activity = Robolectric.buildActivity(GooglePayEmptyActivity.class,
                shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).setup().get();
        shadowOf(activity).callOnActivityResult(requestCode, resultCode, data);
        return activity;
    }

    void buy(String json, String signature) {
        pay(SKU, 10001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream()
                .map(log -> log.msg.replace("GooglePayCallBackObj ", "")).collect(Collectors.toList());
    }

    @Test
    public void initReportsThePricesOfItsLanguagesSkus() {
        for (String lang : new String[] {"en", "cn", "de"}) {
            GooglePlayHelper.Stop();
            init(lang, true);
        }
        assertEquals(List.of("OnGetSkuDetails " + SKU + "\n$1\nbltfnen.vip300\n$5",
                "OnGetSkuDetails bltfncn.vip300\nCNY30", "OnGetSkuDetails bltfn.vip300\nTRY30"), unity());
    }

    @Test
    public void payIsRefusedUntilSetupSucceeds() {
        // Both calls, before Init and after a failed setup, must report initfail and start
        // nothing.
        GooglePlayHelper.Pay(SKU, "o1");
        init("en", false); // no billing service answers the bind
        GooglePlayHelper.Pay(SKU, "o1");
        assertEquals(List.of("OnPayResult initfail", "OnPayResult initfail"), unity());
        assertNull(shadowOf(UnityPlayer.currentActivity).getNextStartedActivity());
    }

    @Test
    public void cancelledPurchaseOrOtherRequestFinishes() {
        init("en", true);
        // subList(1, ...) skips the price message from init; the cancel gives one false, while
        // request code 7 gives no message yet still finishes.
        assertTrue(pay(SKU, 10001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1)).isFinishing());
        assertTrue(pay(SKU, 7, Activity.RESULT_OK, new Intent()).isFinishing()); // not handled: no message
        assertEquals(List.of("OnPayResult false"), unity().subList(1, unity().size()));
    }

    @Test
    public void ownedAndGoodPurchasesAreConsumed() throws Exception {
        // Set before init, so setup finds the owned purchase and consumes t1 before any payment.
        owned = sign(BOUGHT);
        init("en", true);
        assertEquals(List.of("t1"), consumed);
        buy(BOUGHT, sign(BOUGHT));
        // A valid purchase is reported as its JSON, its signature, then true, and t1 is consumed a
        // second time.
        assertEquals(List.of("OnGetPurchaseData " + BOUGHT, "OnGetSignature " + sign(BOUGHT), "OnPayResult true"), unity().subList(1, 4));
        assertEquals(List.of("t1", "t1"), consumed);
    }

    @Test
    public void wrongPayloadBadSignatureOrUnknownProductReportFalse() throws Exception {
        init("en", true);
        // A changed payload is expected to give false despite a valid signature; the next purchase
        // has the right payload but a signature over other JSON.
        String otherOrder = BOUGHT.replace("o1", "o2");
        buy(otherOrder, sign(otherOrder));
        buy(BOUGHT, sign(otherOrder));
        // bltfnen.unknown has no price in PlayerService, so its getBuyIntent answers 4.
        pay("bltfnen.unknown", 10001, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("OnPayResult false", "OnPayResult false", "OnPayResult false"), unity().subList(1, 4));
        assertTrue(consumed.isEmpty());
    }

    @Test
    public void stopUnbindsAndClearsTheHelper() {
        init("en", true);
        GooglePlayHelper.Stop();
        assertNull(GooglePlayHelper.mHelper);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}

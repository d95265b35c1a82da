// Does the Unity host's part under Robolectric, and no more; see README.md for the command.
package com.example.android.trivialdrivesample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // Sends log output, including the Unity messages, to the console.
        ShadowLog.stream = System.out;
        Map<String, String> products = new HashMap<>();
        // Expects entries like sku=price separated by commas; an entry without = throws, as does a
        // missing property.
        for (String product : System.getProperty("products").split(",")) {
            products.put(product.split("=")[0], product.split("=")[1]);
        }
        // This service owns nothing and cannot consume, so the run shows prices and the purchase
        // flow only.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "BillingService"),
                new UnpaidBillingService(RuntimeEnvironment.getApplication(), products));
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        GooglePlayHelper.Init(System.getProperty("lang"));
        shadowOf(Looper.getMainLooper()).idle();
        GooglePlayHelper.Pay(System.getProperty("sku"), System.getProperty("order"));
        Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        // Null when Pay started no activity, and then no result is delivered.
        if (started != null) {
            Activity activity = Robolectric.buildActivity(GooglePayEmptyActivity.class, started).setup().get();
            // Always reports a cancel, since this service takes no payment.
            shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        }
        GooglePlayHelper.Stop();
    }
}

/*
 * Hosts the billing purchase flow in its own activity: onCreate hands itself to
 * GooglePlayHelper.PayInOtherActivity, and the returned result goes to the shared static helper
 * before the activity closes itself.
 */
package com.example.android.trivialdrivesample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class GooglePayEmptyActivity extends Activity {

    static void logDebug(String msg) {
        Log.d("Google EmptyActivity", msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        try
        {
            // Stop may have disposed the helper and set it to null; in that case the activity just
            // closes.
            if (GooglePlayHelper.mHelper == null)
            {
                logDebug("mHelper is null!");
                finish();
                return;
            }
            if (!GooglePlayHelper.mHelper.handleActivityResult(requestCode, resultCode, data))
            {
                logDebug("mHelper not handled...");
                super.onActivityResult(requestCode, resultCode, data);
                finish();
                return;
            }
            finish();
            logDebug("onActivityResult handled by IABUtil.");
            return;
        }
        catch (Throwable e)
        {
            // A throwable still finishes the activity, so every path through this method closes
            // it.
            finish();
            logDebug("Error: " + e.getLocalizedMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GooglePlayHelper.PayInOtherActivity(this);
    }
}

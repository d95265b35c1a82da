/*
 * Carries the outcome of each billing call to listeners; only code 0 is success, and every other
 * code, including the helper's negative ones, is failure.
 */
package com.example.android.trivialdrivesample.util;

/** A billing response code (0 is success) and a message. */
public class IabResult {
    final int mResponse;
    final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    /**
     * Example: -1003 from a failed verification gives isFailure true.
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}

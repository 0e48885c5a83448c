// Stand-in for Google Play Billing (com.android.billingclient:billing), which is not served here.
package com.android.billingclient.api;

public class BillingResult {
    private final int _responseCode;
    private final String _debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        _responseCode = responseCode;
        _debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return _responseCode;
    }

    public String getDebugMessage() {
        return _debugMessage;
    }
}

/*
 * Stand-in for the billing library (com.android.billingclient), written from its callers in this
 * project (BillingManager, PremiumController, Activity_Billing): only the members they call.
 * g is what a billing result is: b() the response code, a() the debug message.
 */
package com.android.billingclient.api;

public class g {
    private final int responseCode;
    private final String debugMessage;

    g(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int b() {
        return responseCode;
    }

    public String a() {
        return debugMessage;
    }
}

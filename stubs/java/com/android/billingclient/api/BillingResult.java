/*
 * Stand-in for the billing library (com.android.billingclient), written from its callers in this
 * project (BillingManager, PremiumController, Activity_Billing): only the members they call.
 */
package com.android.billingclient.api;

public final class BillingResult extends g {

    BillingResult(int responseCode, String debugMessage) {
        super(responseCode, debugMessage);
    }

    public int getResponseCode() {
        return b();
    }

    public String getDebugMessage() {
        return a();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private int responseCode;

        private Builder() {}

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return new BillingResult(responseCode, "");
        }
    }
}

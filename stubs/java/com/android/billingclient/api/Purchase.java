/*
 * Stand-in for the billing library (com.android.billingclient), written from its callers in this
 * project (BillingManager, PremiumController, Activity_Billing): only the members they call.
 * A purchase held by the stand-in store; only a test's own call records one
 * (BillingClient.recordPurchaseForTest).
 */
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.List;

public class Purchase {

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String sku;
    private final String purchaseToken;
    private final String signature;
    private boolean acknowledged;

    Purchase(String sku, String purchaseToken, String signature) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        return signature;
    }

    public int getPurchaseState() {
        // Always PURCHASED here; the library reads the state from the purchase data, where it can
        // also be pending.
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void setAcknowledged() {
        acknowledged = true;
    }

    /** The purchase's data as JSON; this is what the signature must sign. */
    public String getOriginalJson() {
        // Built here from this object's own fields, whereas the library returns the JSON the store
        // sent, which has more fields.
        return "{\"productId\":" + JSONObject.quote(sku)
                + ",\"purchaseToken\":" + JSONObject.quote(purchaseToken)
                + ",\"purchaseState\":" + getPurchaseState()
                + ",\"acknowledged\":" + acknowledged + "}";
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}

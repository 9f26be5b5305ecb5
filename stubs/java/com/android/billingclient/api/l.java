/*
 * Stand-in for the billing library (com.android.billingclient), written from its callers in this
 * project (BillingManager, PremiumController, Activity_Billing): only the members they call.
 * l is a SkuDetailsResponseListener that receives the answer in a(g, List).
 */
package com.android.billingclient.api;

import java.util.List;

public abstract class l implements SkuDetailsResponseListener {

    public abstract void a(g billingResult, List<SkuDetails> skuDetailsList);

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        a(billingResult, skuDetailsList);
    }
}

/*
 * Stand-in for the billing library (com.android.billingclient), written from its callers in this
 * project (BillingManager, PremiumController, Activity_Billing): only the members they call.
 * SkuDetails: d() the sku, e() the title, c() the price, a() the description.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String title;
    private final String price;
    private final String description;

    SkuDetails(String sku, String title, String price, String description) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.description = description;
    }

    public String d() {
        return sku;
    }

    public String e() {
        return title;
    }

    public String c() {
        return price;
    }

    public String a() {
        return description;
    }
}

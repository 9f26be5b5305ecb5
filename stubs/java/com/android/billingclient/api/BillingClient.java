/*
 * Stand-in for the billing library (com.android.billingclient), written from its callers in this
 * project (BillingManager, PremiumController, Activity_Billing): only the members they call.
 *
 * A plain store that answers unpaid: setup finishes OK; queryPurchases lists only the purchases a
 * test's own call recorded (recordPurchaseForTest); querySkuDetailsAsync lists the requested SKUs
 * that the catalogue holds (the premium product); launchBillingFlow ends in USER_CANCELED, since no
 * payment can be made; consumeAsync and acknowledgePurchase answer OK for the token of a held
 * purchase and ITEM_NOT_OWNED for any other token.
 * The setup answer is posted to the main looper (the caller builds the client in its activity's
 * onCreate and queries from the setup callback); the other answers are given synchronously.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    /** The store's only product. */
    private static final String PREMIUM_SKU = "ftea2.premium";

    /** Purchases the store holds: only tests record them. */
    private static final List<Purchase> purchases = new ArrayList<>();
    /** Set by a test's own call: the answer to the next SKU query, then cleared. */
    private static BillingResult nextSkuQueryFailure;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * No check here; the library's build() throws IllegalArgumentException when no listener
         * was set or enablePendingPurchases() was not called.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /*************
     * TEST HOOKS (called by tests only)
     *************/

    /** Records a purchased, unacknowledged item in the store. */
    public static synchronized void recordPurchaseForTest(String sku, String purchaseToken, String signature) {
        purchases.add(new Purchase(sku, purchaseToken, signature));
    }

    /** Makes the next querySkuDetailsAsync answer with this error code and message. */
    public static synchronized void failNextSkuQueryForTest(int responseCode, String debugMessage) {
        nextSkuQueryFailure = new BillingResult(responseCode, debugMessage);
    }

    /** Empties the store's purchases and drops a pending query failure. */
    public static synchronized void resetForTest() {
        purchases.clear();
        nextSkuQueryFailure = null;
    }

    /*************
     * CLIENT API
     *************/

    public void startConnection(final BillingClientStateListener stateListener) {
        // Setup always succeeds here and onBillingServiceDisconnected is never called, whereas the
        // library reports setup failures and lost connections through this listener.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            synchronized (BillingClient.class) {
                list.addAll(purchases);
            }
        }
        return new Purchase.PurchasesResult(BillingResponseCode.OK, list);
    }

    /**
     * This answers on the caller's thread before it returns, whereas the library delivers the
     * response later; the listing comes from the fixed catalogue() instead of the store.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        BillingResult failure;
        synchronized (BillingClient.class) {
            failure = nextSkuQueryFailure;
            nextSkuQueryFailure = null;
        }
        if (failure != null) {
            responseListener.onSkuDetailsResponse(failure, null);
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        if (SkuType.INAPP.equals(params.getType())) {
            for (SkuDetails details : catalogue()) {
                if (params.getSkusList().contains(details.d())) {
                    found.add(details);
                }
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    /** No payment can be made here: every purchase flow ends as cancelled. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown. The listener hears USER_CANCELED with a null list before
        // this returns, whereas the library reports the user's choice later.
        listener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "No payment can be made"), null);
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Here this answers synchronously, before returning, unlike the library's asynchronous call.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = find(params.getPurchaseToken());
        if (purchase != null) {
            synchronized (BillingClient.class) {
                purchases.remove(purchase);
            }
        }
        responseListener.onConsumeResponse(answerFor(purchase != null), params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = find(params.getPurchaseToken());
        if (purchase != null) {
            purchase.setAcknowledged();
        }
        responseListener.onAcknowledgePurchaseResponse(answerFor(purchase != null));
    }

    /*************
     * PRIVATE
     *************/

    private static synchronized Purchase find(String token) {
        for (Purchase purchase : purchases) {
            if (token != null && token.equals(purchase.getPurchaseToken())) {
                return purchase;
            }
        }
        return null;
    }

    private static BillingResult answerFor(boolean held) {
        return held ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token");
    }

    /** The store's listing, in the language of the caller's context (Italian or French). */
    private List<SkuDetails> catalogue() {
        boolean french = "fr".equals(context.getResources().getConfiguration().locale.getLanguage());
        List<SkuDetails> list = new ArrayList<>();
        list.add(french
                ? new SkuDetails(PREMIUM_SKU, "Version premium", "2,99 €",
                        "Débloque la carte, plus de trois profils et les talents premium, sans offres pendant la lecture.")
                : new SkuDetails(PREMIUM_SKU, "Versione premium", "2,99 €",
                        "Sblocca la mappa, più di tre profili e i talenti premium, senza offerte durante la lettura."));
        return list;
    }
}

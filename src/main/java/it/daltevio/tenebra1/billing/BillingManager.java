/*
 * Drives Play Billing for the billing activity: connects as soon as it is built, and every public
 * operation goes through runWhenConnected, which runs it at once or after a new connection
 * succeeds. Purchases from queries and from the purchase flow both pass through onPurchasesUpdated
 * to handlePurchase, which checks the signature, acknowledges completed purchases that need it and
 * then reports them to the listener. Cancels and errors update the activity's view state and error
 * text directly. Consumption tracks tokens so each one is sent at most once per manager.
 */
package it.daltevio.tenebra1.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import it.daltevio.tenebra1.Activity_Billing;
import it.daltevio.tenebra1.ui.Dialogs;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra2.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registered as the client's purchase listener and as the acknowledge callback, so results of the
 * purchase flow and of acknowledgements both arrive in this object.
 */
public class BillingManager implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * Callbacks to the owner: onPurchased after a verified and acknowledged purchase, onConsumed
     * with the raw result of each consume, onBillingError from the constructor's connection task.
     */
    public interface BillingListener {
        public void onPurchased (Purchase purchase);
        public void onConsumed (String purchaseToken, BillingResult billingResult);
        public void onBillingError ();
    }

    /*****************
     * CORE METHODS  *
     *****************/

    public BillingManager(Activity_Billing activity, BillingListener listener) {

        //declare error listener
        final BillingListener errorListener=listener;

        this.activity = activity;
        this.listener = listener;

        //get billing client
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // Connects immediately; the task runs only if setup returns OK, so on a failed setup
        // neither the listener nor the purchase query is invoked here.
        connect(
            //once connected, notify the listener and query purchases
            new Runnable() {
                @Override
                public void run() {
                    // Called on each successful setup from this constructor; PremiumController's
                    // implementation refreshes the activity before the purchase query below runs.
                    errorListener.onBillingError();
                    queryPurchases();
                }
            }
        );

    }

    /*****************
     * PRIVATE DATA  *
     *****************/

    private BillingClient billingClient;
    /**
     * Set true by a setup that returns OK and false on service disconnect; runWhenConnected reads
     * it to decide whether to reconnect.
     */
    private boolean connected;
    /**
     * Purchases accepted by handlePurchase or by the acknowledge callback; cleared before each
     * query result is replayed, so it holds the latest query plus later purchases.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    private final Activity_Billing activity;
    private final BillingListener listener;
    /**
     * Purchase tokens already sent for consumption, created on the first consume; tokens are never
     * removed, so a second consume of the same token always returns early.
     */
    private Set<String> consumingSkus;
    /**
     * Holds -1 until the first setup finishes, then the response code of the latest setup attempt,
     * whether OK or not.
     */
    private int responseCode=-1;
    /**
     * Kept because the acknowledge callback receives only a result; only the most recent purchase
     * sent for acknowledgement is held.
     */
    private Purchase pendingPurchase;

    /*******************
     * UTILITY METHODS *
     *******************/

    private void runWhenConnected(final Runnable runnable) {
        // When connected the task runs synchronously on the caller's thread; otherwise a new
        // connection starts and the task runs only after setup returns OK, and is dropped if it
        // does not.
        if (connected) {
            runnable.run();
        } else {
            connect(runnable);
        }
    }

    /**
     * Handle a purchase that was successfully made.
     * @param purchase Purchase
     */

    private void handlePurchase(Purchase purchase) {

        //verify purchase
        if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
            // A purchase whose signature check fails or throws is ignored: it is neither recorded
            // nor reported to the listener.
            return;
        }

        // Purchases in any other state fall through with no action, so only completed purchases
        // reach the listener.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            // Unacknowledged purchases are reported only after onAcknowledgePurchaseResponse
            // returns OK; already acknowledged ones are recorded and reported at once.
            if (!purchase.isAcknowledged()) {
                //acknowledge purchase
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                //get instance to handle in callback
                pendingPurchase=purchase;
                // Passing this routes the result to onAcknowledgePurchaseResponse.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,this);

            } else {

                //handle success
                purchases.add(purchase);
                listener.onPurchased(purchase);

            }

        }

    }

    /**
     * Handle a result from querying of purchases and pass the purchases to the update handler.
     */

    private void handlePurchaseResult(Purchase.PurchasesResult result) {
        // After dispose has nulled the client, a late query result is dropped.
        if (billingClient == null) {
            return;
        }

        // A failed query leaves the stored list untouched and reports nothing.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Cleared first because handlePurchase appends; replaying the full query without
            // clearing would add each owned purchase a second time.
            purchases.clear();
            // Feeds the query into the same path as live purchase updates, with a built OK result
            // (code 0) so each purchase goes to handlePurchase.
            onPurchasesUpdated(BillingResult.newBuilder()
                    .setResponseCode(0)
                    .build(), result.getPurchasesList());
        }

    }

    /**
     * The string passed through SystemUtils.rot13 is used as the Base64 public key;
     * Security.verifyPurchase returns false when any of the three strings is empty.
     */
    private boolean verifySignature(String signedData, String signature) {

        try {
            return Security.verifyPurchase(SystemUtils.rot13("ZVVOVwNAOtxduxvT9j0ONDRSNNBPND8NZVVOPtXPNDRNzjs4FUlsColj76z7o/OQPiYNLlJl5mP9MqVg/S1itva6ZXbVtv97UrxEQ/2w3EeJWDpv3a8Bl3K1GtJo8HDSOsie3A5gLaKRz5ULgqXuIwOMSP6tbfy2IchcGiS3YQ81ciVvbRCa8NQ4uBSQAWZ6iZn1rOUTzYql1dYwphDtSQVRIHdt2Zq/1yRQ88thx69GDmodtAwn3Sb3RkGGrwwWtQ3XUAPFAe+KT+fL1opH5jQHQunBIjLr/ZTAYs+hXem640QhmwbeuIN83Df5e3yh6DZ4AOM0Dm/a2RN5JQCJP9ezjqtVa80udEHukk6nD9GKT7SQIzVDCTLkZbBGx9u/CDVQNDNO"), signedData, signature);
        } catch (IOException e) {
            // parsePublicKey throws IOException for an invalid key spec, which counts here as a
            // failed check.
            return false;
        }

    }

    /****************************
     * BILLING CALLBACK HANDLER *
     ****************************/

    /**
     * Receiver of purchase updates.
     * Handles each purchase, or updates the view on cancel or error.
     * @param result BillingResult
     * @param purchases List of Purchase
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {

        //if purchased
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            //for each purchase
            for (Purchase purchase : purchases)
            {
                //handle purchase
                handlePurchase(purchase);
            }
        }
        //if canceled
        else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            //update view state
            activity.setViewState(-1, false);
        }
        else //else handle error
        {
            //display error
            activity.errorText.setText(activity.getString(R.string.inapp_errPurchasing,result.getResponseCode(),result.getDebugMessage()));
            //update view state
            activity.setViewState(3, false);
        }

    }

    /**
     * Completes the acknowledge started in handlePurchase: OK records and reports pendingPurchase,
     * any other code shows a message and the purchase is neither recorded nor reported.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {

        if (result.getResponseCode()==BillingClient.BillingResponseCode.OK)
        {
            //handle success
            purchases.add(pendingPurchase);
            listener.onPurchased(pendingPurchase);
        }
        else {
            //display fatal error
            Dialogs.showMessage(activity,"Errore nell'acknowledge","Torna al menu principale e riapri la sezione premium. Se l'errore si ripresenta contatta il supporto tecnico");
        }

    }

    /*******************
     * PUBLIC METHODS  *
     *******************/

    public void consume(final String purchaseToken) {
        //if there is no list of consuming skus
        if (consumingSkus == null) {
            //create empty list
            consumingSkus = new HashSet<>();
        } else if (consumingSkus.contains(purchaseToken)) {
            // Already consuming
            return;
        }
        //add token to list of consuming skus
        consumingSkus.add(purchaseToken);

        //create consume listener
        final ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String token) {
                // Every consume result, success or failure, is passed on with the token the client
                // returns; the token stays in the consuming set either way.
                listener.onConsumed(token, result);
            }
        };

        //run when connected
        runWhenConnected(new Runnable() {
            // Parameters are built only once connected; if connecting fails the consume is never
            // sent, yet its token still counts as consuming.
            @Override
            public void run() {
                //build params
                com.android.billingclient.api.ConsumeParams consumeParams = com.android.billingclient.api.ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
                //send params
                billingClient.consumeAsync(consumeParams, consumeListener);
            }
        });
    }

    /**
     * Close the connection.
     */
    public void dispose() {

        //if billingClient exists and is ready
        if (billingClient !=null && billingClient.isReady()) {
            //close connection
            billingClient.endConnection();
            //nullify instance
            billingClient = null;
        }

    }

    /**
     * Get the billing response code.
     * @return Int
     */
    public int getResponseCode() {
        // Returns -1 before any setup has finished; otherwise the latest setup code, to compare
        // with BillingResponseCode values.
        return responseCode;
    }

    /**
     * Launch the billing flow.
     *
     * @param skuDetails   SkuDetails
     * @param oldSkus      ArrayList of String
     * @param oldToken     String
     */
    public void launchPurchaseFlow(
            final SkuDetails skuDetails, final ArrayList<String> oldSkus, final String oldToken) {

        // The flow result arrives later in onPurchasesUpdated, not from this call; launching uses
        // the activity held by this manager.
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                //build flow params
                BillingFlowParams billingFlowParams = BillingFlowParams
                        .newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                //launch flow
                billingClient.launchBillingFlow(activity, billingFlowParams);
            }
        });
    }

    /**
     * Query in-app purchases and handle the result.
     */
    public void queryPurchases() {
        // Runs the query synchronously, either on the caller's thread or inside the setup
        // callback, then replays the result through handlePurchaseResult.
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                final long time = System.currentTimeMillis();
                Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                //handle result
                handlePurchaseResult(result);
            }
        });

    }

    /**
     * The caller's listener receives the client's result and details unchanged once the connection
     * is up.
     */
    public void querySkuDetails(
            @BillingClient.SkuType final String itemType, final List<String> skuList,
            final SkuDetailsResponseListener listener) {

        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(itemType)
                        .build();

                billingClient.querySkuDetailsAsync(
                        params,
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(
                                    BillingResult result,
                                    List<SkuDetails> details) {

                                listener.onSkuDetailsResponse(result, details);

                            }
                        });
            }
        });
    }

    /**
     * Starts a fresh connection on each call; the task may be null and runs only on an OK setup,
     * and responseCode is stored after it runs, so code inside the task still sees the previous
     * code.
     */
    public void connect(Runnable then) {

        //create listener
        final Runnable runnable = then;

        //start connection
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; the next runWhenConnected call starts a new connection.
                connected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    //update flag
                    connected = true;

                    //if runnable is present
                    if (runnable!=null)
                    {
                        // Runs inside the setup callback, so the task finishes before responseCode
                        // is updated below.
                        runnable.run();
                    }

                }

                //update response code
                responseCode = result.getResponseCode();

            }
        });

    }

}

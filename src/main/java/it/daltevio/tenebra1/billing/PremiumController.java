package it.daltevio.tenebra1.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import it.daltevio.tenebra1.Activity_Billing;
import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.ui.Dialogs;
import it.daltevio.tenebra2.R;

/**
 * Keeps premium ownership in memory and mirrors it into stored preferences and the necklace state.
 */
public class PremiumController {

    /*****************
     * INNER CLASSES *
     *****************/

    public class PremiumListener implements BillingManager.BillingListener {

        /**
         * Private, so only the controller creates its listener.
         */
        private PremiumListener() {}

        @Override
        public void onConsumed (String purchaseToken, BillingResult billingResult) {

            //if consume successful
            if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) {
                //update premium status
                storePremium(premium=false);
                // After a consume, getPurchaseToken returns null until another premium purchase is
                // reported.
                PremiumController.this.purchaseToken=null;
                //display message
                Dialogs.showMessage(activity, activity.getString(R.string.rem_info), activity.getString(R.string.inapp_consumed));
                //update view
                activity.setViewState(2, false);
            }
            else {
                //display error
                activity.errorText.setText(activity.getString(R.string.inapp_errConsuming,billingResult.getResponseCode(),billingResult.getDebugMessage()));
                //update view state
                activity.setViewState(3,false);
            }

        }

        @Override
        public void onPurchased (Purchase purchase) {

            //if purchase is premium
            if (purchase.getSku().startsWith("ftea2.premium")) {

                //update flags
                premium = true;
                purchaseToken = purchase.getPurchaseToken();
                //if premium was not stored already
                if (!isPremiumStored()) {
                    //show thanks dialog
                    Dialogs.showMessage(activity,activity.getString(R.string.inapp_thanksDialogTitle),activity.getString(R.string.inapp_thanksDialog));
                }
                //store premium
                storePremium(true);
                //update view to premium owned
                activity.setViewState(1, false);

            }

        }

        @Override
        public void onBillingError () {
            // A billing error refreshes the billing activity.
            activity.refresh();
        }
    }
    /**********************
     * PRIVATE PROPERTIES *
     **********************/

    //reference data
    private Activity_Billing activity;
    //flags
    private boolean premium;
    //purchase token
    private String purchaseToken;
    //events proxy
    private final PremiumListener listener = new PremiumListener();

    /*******************
     * PRIVATE METHODS *
     *******************/

    /**
     * Check if premium is recorded in stored data
     * @return True if premium is stored as true
     */
    private boolean isPremiumStored () {
        //return premium boolean
        return AppState.preferences.getNecklace();
    }

    private void storePremium (boolean premium) {
        //store premium
        AppState.preferences.setNecklace(premium);
        // The necklace state always follows the premium flag: YES when premium, NO otherwise.
        AppState.setNecklaceState((premium) ? AppState.NecklaceState.YES : AppState.NecklaceState.NO);
    }

    /******************
     * PUBLIC METHODS *
     ******************/

    /* Constructor: set things up.
     */
    public PremiumController (Activity_Billing activity) {
        this.activity = activity;
        // The result is not kept; premium starts false until onPurchased sets it.
        isPremiumStored ();
    }

    public PremiumListener getListener () {
        return listener;
    }

    public String getPurchaseToken () {
        return purchaseToken;
    }

    /**
     * Was the premium feature purchased?
     */
    public boolean isPremium() {
        return premium;
    }

}

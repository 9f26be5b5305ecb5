/*
 * Runs the premium purchase screen: onCreate builds a PremiumController and hands its listener to
 * a BillingManager, onStart resets the screen and asks for existing purchases, and querySkuDetails
 * fetches the premium product to fill in its texts. The four layouts are switched only through
 * setViewState, which also drives the shared progress spinner. onClick maps the back, buy and
 * remove buttons onto finishing, launching the purchase flow with the last fetched details, or
 * consuming the stored purchase token. The BillingManager is disposed in onDestroy.
 */
package it.daltevio.tenebra1;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.g;
import com.android.billingclient.api.l;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.billing.BillingManager;
import it.daltevio.tenebra1.billing.PremiumController;
import it.daltevio.tenebra1.util.LocaleHelper;
import it.daltevio.tenebra2.R;

import java.util.ArrayList;
import java.util.List;

public class Activity_Billing extends Activity {
    private BillingManager billingManager;
	private PremiumController billingStore;
    private View errorLayout;
	private View initialLayout;
	private View notPremiumLayout;
	private View premiumLayout;
	public TextView errorText;
	private View removeButton;
    private ArrayList<String> skuList;
	public String premiumSku;
    /**
     * Stays null until a SKU query returns an entry with the premium prefix; the buy button passes
     * whatever it holds at the moment of the tap.
     */
    SkuDetails premiumDetails = null;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.createLocalizedContext(base));
	}

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actBilling_buttonBack1:
            case R.id.actBilling_buttonBack2:
            case R.id.actBilling_buttonBack3:
                finish();
                break;
            case R.id.actBilling_buttonBuy :
                // Shows the not-premium layout with the spinner before the purchase flow starts,
                // so the screen waits visibly for its outcome.
                setViewState(2, true);
                billingManager.launchPurchaseFlow(premiumDetails, null, "inapp");
                break;
            case R.id.actBilling_buttonRemove:
                // Switches to the premium layout with the spinner, then consumes the token that
                // billingStore holds.
                setViewState(1, true);
                billingManager.consume(billingStore.getPurchaseToken());
                break;
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activityPremium);
		
		// recover the state
		AppState.recoverState(this, true);
		
		// get the layout
		setContentView(R.layout.activity_billing);

		// billing state
		billingStore = new PremiumController(this);

		// create billingHelper
		billingManager = new BillingManager(this, billingStore.getListener());

		// get the views
        this.errorLayout = findViewById(R.id.actBilling_layoutError);
		// These lookups need setContentView to have run first, or findViewById returns null and
		// later setViewState calls fail.
		this.notPremiumLayout = findViewById(R.id.actBilling_layoutNotPremium);
		this.premiumLayout = findViewById(R.id.actBilling_layoutPremium);
		this.initialLayout = findViewById(R.id.actBilling_layoutInitial);
		this.errorText = (TextView) findViewById(R.id.actBilling_txtError);
		this.removeButton = findViewById(R.id.actBilling_buttonRemove);

		// show the remove button only if premium removal is allowed
		boolean AllowBilling = Boolean.parseBoolean(this.getString(R.string.inApp_premiumRemoval)); 
		// parseBoolean gives false for any text other than "true" in any letter case, and GONE
		// hides the button without keeping its space.
		this.removeButton.setVisibility(AllowBilling ? View.VISIBLE : View.GONE);

		// get sku
		premiumSku = this.getString(R.string.inApp_premiumLocalName);

		// handle uncaught exceptions: hand them on to the handler in place before; with none, print
		// the stack trace and exit
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// This handler is process-wide and set on every onCreate; it captures the default in place
		// at that moment, so each recreation of the activity nests another wrapper around the
		// previous one.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				System.out.println("OMG! Uncaught Exception!");
				if (previousHandler != null) {
					previousHandler.uncaughtException(thread, throwable);
					return;
				}
				throwable.printStackTrace();
				// With no earlier handler, the process ends with status 2 after the trace is
				// printed.
				System.exit(2);
			}
		});
	}

	//REALLY destroy billing on destroy of the activity
	@Override
	public void onDestroy() {
        if (billingManager != null) {
            billingManager.dispose();
        }
		super.onDestroy();
	}

	@Override
    protected void onResume() {
		super.onResume();
    }
		
	@Override
    protected void onStart() {
		super.onStart();

		//default state
        setViewState(0, true);
		
		//query purchases if billing has been correctly initialized
		if (billingManager != null && billingManager.getResponseCode() == 0)  {
			this.billingManager.queryPurchases();
        }
	}
	
	public void refresh() {
		// refresh Billing
		this.querySkuDetails();
	}

    public void querySkuDetails() {
        // prepare the query
        this.skuList = new ArrayList<String>();
        this.skuList.add(premiumSku);

        this.billingManager.querySkuDetails("inapp", this.skuList,
                new l() {
                    // Update the UI and purchase inapp items when sku details are retrieved
                    @Override
                    public void a(g billingResult, List<SkuDetails> skuDetailsList) {

                        g resultClass = billingResult;

                        // A b() of 0 counts as success; any other value takes the error branch
                        // below, which formats b() and a() into the message.
                        if (resultClass.b() == 0) {

                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                //ok the pref are correct
                                for (SkuDetails skuDetails : skuDetailsList) {
									// Only entries whose d() starts with this prefix count; if
									// several match, the last one in list order sets the texts and
									// premiumDetails.
									if (skuDetails.d().startsWith("ftea2.premium")) {
                                        setViewText(R.id.actBilling_txtTitle, skuDetails.e());
                                        setViewText(R.id.actBilling_txtPrice, skuDetails.c());
                                        setViewText(R.id.actBilling_txtDescription, skuDetails.a());
                                        premiumDetails = skuDetails;
                                    }
                                }
								// A premium user keeps the current layout, and a null or empty
								// list changes nothing, leaving the views and spinner as they
								// were.
								if  (!billingStore.isPremium()) setViewState(2, false);
                            }
                        }
                        else {
                            // display error message and disable buy button
                            errorText.setText(

                                    getString(R.string.inapp_errQuerying,
											resultClass.b(),
											resultClass.a()
                                    )
                            );
							// Shows only the error layout and hides the spinner.
							setViewState(3, false);
                        }
                    }
                }
        );
    }

	// Update view text
	public void setViewText(int viewId, String text) {
		// The id must name a TextView in this layout; a missing id gives null and a
		// NullPointerException here.
		TextView view = ((TextView)findViewById(viewId));
        view.setText(text);
	}

	// Update View state
	public void setViewState(int state, Boolean progress) {

		// Any state other than 0 to 3 leaves the four layouts as they are; the progress bar below
		// is updated in every case, VISIBLE when progress is true and INVISIBLE otherwise, keeping
		// its space, and a null progress fails on unboxing.
		switch(state) {
			case 0: //initial state
				initialLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
				notPremiumLayout.setVisibility(View.GONE);
				premiumLayout.setVisibility(View.GONE);
				break;

            case 1: //premium layout
                initialLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                notPremiumLayout.setVisibility(View.GONE);
                premiumLayout.setVisibility(View.VISIBLE);
                break;
			
			case 2: //notPremium layout
                initialLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
				notPremiumLayout.setVisibility(View.VISIBLE);
				premiumLayout.setVisibility(View.GONE);
				break;

            case 3: //error layout
                initialLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                notPremiumLayout.setVisibility(View.GONE);
                premiumLayout.setVisibility(View.GONE);
                break;
		}
		
		//progressbar state
        findViewById(R.id.cmpProgress_progress).setVisibility(progress ? View.VISIBLE : View.INVISIBLE);
	}
}

/*
 * Checks every route into the premium screen and what that screen shows for each store answer. buy
 * presses the offer dialog's cancel button, which these offers use for buying, and returns the
 * intent it started. assertShown checks that exactly one of the billing screen's four layouts is
 * visible, along with the spinner state. owned hands a premium purchase straight to the screen's
 * PremiumController listener. The store is driven through BillingClient's ForTest methods, and the
 * necklace flag in AppState.preferences records premium.
 */
package it.daltevio.tenebra1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.app.PreferenceStore;
import it.daltevio.tenebra1.app.ProfileManager;
import it.daltevio.tenebra1.billing.PremiumController;
import it.daltevio.tenebra1.ui.NavigatorMenu;
import it.daltevio.tenebra2.R;

import java.lang.reflect.Field;

/** The premium screen (Activity_Billing) and the gates premium opens. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // Runs in setUp so that purchases and failures recorded by one test do not reach the next.
        // premiumRemovalShowsTheStoreAnswer also relies on it dropping a purchase already
        // recorded.
        BillingClient.resetForTest();
    }

    @Test
    public void eachGateOpensThePremiumScreen() {
        // Uno plus Due and Tre made further down are three profiles, so the later add click asks
        // for a fourth.
        Activity_Navigator nav = TestApp.navigatorWithProfile("Uno", "Base");
        // Without premium the map item opens an offer instead of the map.
        shadowOf(nav).clickMenuItem(R.id.mnuNavigator_itmMap);
        checkPremiumScreen(buy(nav));

        CheckBox box = talentBox(nav);
        // Without premium the premium talent cannot be checked; the click opens an offer instead.
        box.performClick();
        assertFalse(box.isChecked());
        assertTrue(buy(nav).getComponent().getClassName().endsWith("Activity_Billing"));

        // Nine chapter changes alternating 102 and 101 bring up the reading offer.
        // premiumStoredOpensTheGates repeats them to show that premium keeps the offer away.
        for (int i = 0; i < 9; i++)
            NavigatorMenu.goToChapter(nav, i % 2 == 0 ? "102" : "101");
        assertEquals(nav.getString(R.string.reading_premiumOffer), text(R.id.dlgOkCancel_message));
        assertTrue(buy(nav).getComponent().getClassName().endsWith("Activity_Billing"));

        Activity_MainMenu menu = profiles("Due", "Tre");
        ShadowDialog.getLatestDialog().findViewById(R.id.dlgProfiles_btnAddProfile).performClick();
        assertEquals(menu.getString(R.string.dialog_maxProfiles), text(R.id.dlgOkCancel_message));
        assertTrue(buy(menu).getComponent().getClassName().endsWith("Activity_Billing"));
    }

    /** After the premium screen opened, a crash still reaches the handler that was in place. */
    @Test
    public void crashesReachTheHandlerInPlaceBefore() throws Exception {
        // A one-element array lets the lambda record the exception, since captured locals must be
        // effectively final.
        final Throwable[] handled = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handled[0] = e);
        Activity_Navigator nav = TestApp.navigatorWithProfile("Uno", "Base");
        shadowOf(nav).clickMenuItem(R.id.mnuNavigator_itmMap);
        Robolectric.buildActivity(Activity_Billing.class, buy(nav)).setup();
        final RuntimeException crash = new RuntimeException("crash");
        // join returns only after the dying thread has run its uncaught exception handler, so
        // handled[0] is set by the time it is checked.
        Thread failing = new Thread(() -> { throw crash; });
        failing.start();
        failing.join();
        assertSame(crash, handled[0]);
    }

    @Test
    public void buyingIsRefusedByTheStore() {
        Activity_Billing billing = Robolectric.buildActivity(Activity_Billing.class).setup().get();
        // The store refuses the purchase, so the screen stays on the not-premium layout with the
        // spinner stopped.
        billing.findViewById(R.id.actBilling_buttonBuy).performClick();
        assertShown(billing, R.id.actBilling_layoutNotPremium, false);
    }

    @Test
    public void storeErrorWhileQueryingShowsTheError() {
        // The failure is queued before the screen is built, so the product query made during setup
        // receives it. The error text then shows the code and the store's message.
        BillingClient.failNextSkuQueryForTest(6, "Store non raggiungibile");
        Activity_Billing billing = Robolectric.buildActivity(Activity_Billing.class).setup().get();
        assertShown(billing, R.id.actBilling_layoutError, false);
        assertEquals(billing.getString(R.string.inapp_errQuerying, 6, "Store non raggiungibile"),
                billing.errorText.getText().toString());
    }

    @Test
    public void unsignedPurchaseIsDropped() {
        // The purchase is recorded with a signature the app does not accept. The test therefore
        // expects the not-premium layout and a necklace flag that is still false.
        BillingClient.recordPurchaseForTest("ftea2.premium", "tok-1", "c2lnbmF0dXJh");
        Activity_Billing billing = Robolectric.buildActivity(Activity_Billing.class).setup().get();
        assertShown(billing, R.id.actBilling_layoutNotPremium, false);
        assertFalse(AppState.preferences.getNecklace());
        assertEquals(AppState.NecklaceState.NO, AppState.getNecklaceState());
    }

    @Test
    public void premiumStoredOpensTheGates() throws Exception {
        // The book is first loaded without premium, then reloaded with it.
        profiles("Uno", "Due", "Tre");
        // The flag is set once three profiles exist; with it, a fourth profile is accepted below
        // and the count reaches 4.
        AppState.preferences.setNecklace(true);
        TestApp.reset();

        Activity_MainMenu menu = profiles();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.dlgProfiles_txtName)).setText("Quattro");
        ((RadioButton) ((ViewGroup) dialog.findViewById(R.id.dlgProfiles_rdgTemplates)).getChildAt(0)).setChecked(true);
        dialog.findViewById(R.id.dlgProfiles_btnAddProfile).performClick();
        assertEquals(4, AppState.getProfileStore(menu).getProfiles().size());

        // Continue starts the navigator for the loaded profile, which is then built from that
        // started intent.
        menu.findViewById(R.id.actMainMenu_btnContinue).performClick();
        Activity_Navigator nav = Robolectric.buildActivity(Activity_Navigator.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        shadowOf(nav).clickMenuItem(R.id.mnuNavigator_itmMap);
        // With premium the map item opens the image zoom screen instead of an offer.
        assertTrue(shadowOf(nav).getNextStartedActivity().getComponent().getClassName().endsWith("Activity_ImageZoom"));

        CheckBox box = talentBox(nav);
        box.performClick();
        assertTrue(box.isChecked());

        // The talents dialog is the latest one here. Had any of the nine chapter changes shown an
        // offer, the latest dialog would differ.
        dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 9; i++)
            NavigatorMenu.goToChapter(nav, i % 2 == 0 ? "102" : "101");
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void premiumRemovalShowsTheStoreAnswer() throws Exception {
        // A new PreferenceStore on the application context holds the flag this screen starts from.
        AppState.preferences = new PreferenceStore(RuntimeEnvironment.getApplication());
        AppState.preferences.setNecklace(true);
        Activity_Billing billing = Robolectric.buildActivity(Activity_Billing.class).setup().get();

        // A token the store no longer holds.
        owned(billing, "tok-1");
        // Emptying the store after tok-1 was reported makes the consume call fail, and the error
        // layout shows code 8 with the store's message.
        BillingClient.resetForTest();
        billing.findViewById(R.id.actBilling_buttonRemove).performClick();
        assertShown(billing, R.id.actBilling_layoutError, false);
        assertEquals(billing.getString(R.string.inapp_errConsuming, 8, "Unknown purchase token"),
                billing.errorText.getText().toString());

        // tok-2 is recorded in the store too, so removing it succeeds, clears the flag and shows
        // the consumed dialog.
        owned(billing, "tok-2");
        billing.findViewById(R.id.actBilling_buttonRemove).performClick();
        assertShown(billing, R.id.actBilling_layoutNotPremium, false);
        assertEquals(billing.getString(R.string.inapp_consumed), text(R.id.dlgOk_message));
        assertFalse(AppState.preferences.getNecklace());
        assertEquals(AppState.NecklaceState.NO, AppState.getNecklaceState());
    }

    /** Reports a held premium purchase to the screen's PremiumController, as its billing path does. */
    private static void owned(Activity_Billing billing, String token) throws Exception {
        // The signature is empty. The purchase is read back through queryPurchases only to obtain
        // a Purchase object to pass on.
        BillingClient.recordPurchaseForTest("ftea2.premium", token, "");
        Purchase purchase = BillingClient.newBuilder(billing).build().queryPurchases("inapp").getPurchasesList().get(0);
        // billingStore is private to Activity_Billing, so reflection is used to reach its
        // controller and call the listener directly.
        Field field = Activity_Billing.class.getDeclaredField("billingStore");
        field.setAccessible(true);
        ((PremiumController) field.get(billing)).getListener().onPurchased(purchase);
        assertShown(billing, R.id.actBilling_layoutPremium, false);
        assertTrue(billing.findViewById(R.id.actBilling_buttonRemove).isShown());
    }

    /** Starts the main menu with these profiles and opens the profiles dialog from New game. */
    private static Activity_MainMenu profiles(String... names) {
        Activity_MainMenu menu = Robolectric.buildActivity(Activity_MainMenu.class).setup().get();
        // Profiles are made straight through ProfileManager with the first sheet template. New
        // game then shows a dialog whose OK opens the profiles dialog.
        for (String name : names)
            ProfileManager.createProfile(menu, name, AppState.getProfileStore(menu).getSheetTemplates().get(0));
        menu.findViewById(R.id.actMainMenu_btnNewGame).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_buttonOk).performClick();
        return menu;
    }

    /** Opens the talents dialog from the sheet and returns the premium talent's box. */
    private static CheckBox talentBox(Activity_Navigator nav) {
        nav.findViewById(R.id.frgSheet_layTalents).findViewById(R.id.cmpListAdd_btnAdd).performClick();
        ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.dlgTalents_layContainer);
        // Rows are matched by title, so the premium talent is found wherever it sits; an
        // AssertionError follows if it is absent.
        for (int i = 0; i < list.getChildCount(); i++)
            if ("Occhio notturno".equals(((TextView) list.getChildAt(i).findViewById(R.id.cmpTalent_txtTitle)).getText().toString()))
                return list.getChildAt(i).findViewById(R.id.cmpTalent_ckbUsed);
        throw new AssertionError("no premium talent");
    }

    /** Clicks the buy button of the latest offer and returns the started activity's intent. */
    private static Intent buy(Activity from) {
        // Cancel is the offer dialog's buy button. The next started activity is the intent it
        // fired, or null if there is none.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_buttonCancel).performClick();
        return shadowOf(from).getNextStartedActivity();
    }

    private static void checkPremiumScreen(Intent intent) {
        ActivityController<Activity_Billing> controller = Robolectric.buildActivity(Activity_Billing.class, intent);
        // Before resume the initial layout shows with the spinner running. After resume and
        // visible, the not-premium layout carries the product's title, price and description.
        Activity_Billing billing = controller.create().start().get();
        assertShown(billing, R.id.actBilling_layoutInitial, true);
        controller.resume().visible();
        assertShown(billing, R.id.actBilling_layoutNotPremium, false);
        assertEquals("Versione premium", text(billing, R.id.actBilling_txtTitle));
        assertEquals("2,99 €", text(billing, R.id.actBilling_txtPrice));
        assertTrue(text(billing, R.id.actBilling_txtDescription).startsWith("Sblocca la mappa"));
        assertTrue(billing.findViewById(R.id.actBilling_buttonBuy).isShown());
    }

    /** Only this layout of the four is shown, and the spinner runs or not. */
    private static void assertShown(Activity_Billing billing, int layout, boolean spinner) {
        for (int id : new int[] {R.id.actBilling_layoutInitial, R.id.actBilling_layoutNotPremium,
                R.id.actBilling_layoutPremium, R.id.actBilling_layoutError})
            assertEquals(id == layout, billing.findViewById(id).getVisibility() == View.VISIBLE);
        assertEquals(spinner, billing.findViewById(R.id.cmpProgress_progress).getVisibility() == View.VISIBLE);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(int id) {
        // Reads from the latest dialog, so it sees the offer or message dialog that the last
        // action opened.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}

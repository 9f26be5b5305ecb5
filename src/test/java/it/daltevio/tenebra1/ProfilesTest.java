/*
 * Exercises the main menu against the book database it loads at start and the profiles kept there.
 * The helpers act as a user would: openProfiles goes through New game and its first dialog to the
 * profiles dialog, profileRow finds a profile's row by name, and newProfile creates a profile as
 * that dialog does. rowCount and sql reach TEA.db directly to count or plant rows, so a test can
 * tell whether a start reloaded the book's tables. Profiles are also followed across export,
 * import (legacy format included) and restarts made with TestApp.reset and a new menu.
 */
package it.daltevio.tenebra1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.app.PageHistory;
import it.daltevio.tenebra1.app.Profile;
import it.daltevio.tenebra1.app.ProfileManager;
import it.daltevio.tenebra1.database.DatabaseManager;
import it.daltevio.tenebra2.R;

/** The main menu, the book database and the profiles, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    /**
     * The menu built in setUp; tests that simulate a restart build a new one after TestApp.reset.
     */
    private Activity_MainMenu menu;

    @Before
    public void setUp() {
        TestApp.reset();
        menu = Robolectric.buildActivity(Activity_MainMenu.class).setup().get();
    }

    private DatabaseManager store() {
        // The DatabaseManager held by AppState, through which profiles, templates, talents and
        // chapters are read.
        return AppState.getProfileStore(menu);
    }

    // a profile made as the profiles dialog does
    private void newProfile(String name, String templateId) {
        // Templates are XML strings, and the one containing id="templateId" is used. No match
        // creates nothing, and several matches would create several profiles.
        for (String template : store().getSheetTemplates())
            if (template.contains("id=\"" + templateId + "\""))
                ProfileManager.createProfile(menu, name, template);
        // idleFor runs the tasks posted to the main looper within the next 10 ms before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private static void click(AlertDialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private AlertDialog openProfiles() {
        menu.findViewById(R.id.actMainMenu_btnNewGame).performClick();
        // New game first shows a dialog; its OK opens the profiles dialog, which is then the
        // latest alert dialog.
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.dialog_buttonOk);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private View profileRow(AlertDialog dialog, String name) {
        ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.dlgProfiles_layProfiles);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.cmpListElementProfile_txtProfile)).getText().toString()))
                return row;
        }
        throw new AssertionError("no row " + name);
    }

    private String continueText() {
        return ((Button) menu.findViewById(R.id.actMainMenu_btnContinue)).getText().toString();
    }

    private int rowCount(String table) {
        // TEA.db is opened directly, apart from DatabaseManager, and closed again after each count
        // or statement.
        SQLiteDatabase db = menu.openOrCreateDatabase("TEA.db", 0, null);
        int count = (int) android.database.DatabaseUtils.queryNumEntries(db, table);
        db.close();
        return count;
    }

    private void sql(String statement, Object... args) {
        SQLiteDatabase db = menu.openOrCreateDatabase("TEA.db", 0, null);
        db.execSQL(statement, args);
        db.close();
    }

    @Test
    public void startLoadsTheBookOnce() {
        assertEquals(11, rowCount("CHAPTERS"));
        assertEquals(4, rowCount("ENEMIES"));
        assertEquals(8, rowCount("OBJECTS"));
        assertTrue(store().getObject("monete").contains("type=\"money\""));
        assertEquals(3, store().getTalents().size());
        assertEquals(2, store().getSheetTemplates().size());
        assertEquals(3, store().getEntries().size());
        assertEquals("Le porte di Vallescura", store().getChapterSummary("101"));

        // a second start finds the same book and leaves the tables as they are
        sql("INSERT INTO CHAPTERS (ID, CHAPTER) VALUES (?, ?)", "MARK", "<chapter name=\"MARK\"/>");
        // The row planted above is a marker that a reload would drop. 11 + 1 = 12 after the
        // restart shows that the tables were kept.
        TestApp.reset();
        menu = Robolectric.buildActivity(Activity_MainMenu.class).setup().get();
        assertEquals(12, rowCount("CHAPTERS"));
    }

    @Test
    public void newGameCreatesAProfileFromATemplate() {
        AlertDialog dialog = openProfiles();
        RadioGroup templates = (RadioGroup) dialog.findViewById(R.id.dlgProfiles_rdgTemplates);
        assertEquals(2, templates.getChildCount());
        assertTrue(((RadioButton) templates.getChildAt(0)).getText().toString().startsWith("Aldren: "));
        assertTrue(((RadioButton) templates.getChildAt(1)).getText().toString().startsWith("Base: "));

        // An empty name is refused with a toast. A name with no template checked is refused too,
        // and still no profile exists.
        click(dialog, R.id.dlgProfiles_btnAddProfile);
        assertEquals(menu.getString(R.string.toast_profileNotEmpty), ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(R.id.dlgProfiles_txtName)).setText("Mira");
        templates.clearCheck();
        click(dialog, R.id.dlgProfiles_btnAddProfile);
        assertEquals(menu.getString(R.string.toast_selectTemplate), ShadowToast.getTextOfLatestToast());
        assertEquals(0, store().getProfiles().size());

        // Child 1 is the Base template. The new profile becomes the loaded one, and its name
        // appears on Continue.
        templates.getChildAt(1).performClick();
        click(dialog, R.id.dlgProfiles_btnAddProfile);
        assertEquals("Mira", AppState.currentProfile.getName());
        assertTrue(AppState.currentProfile.getSheet().contains("id=\"Base\""));
        assertTrue(menu.findViewById(R.id.actMainMenu_btnContinue).isEnabled());
        assertEquals(menu.getString(R.string.mainMenu_btnContinueFmt, "Mira"), continueText());
    }

    @Test
    public void profilesLoadRenameAndDelete() {
        newProfile("Uno", "Base");
        newProfile("Due", "Aldren");
        AlertDialog dialog = openProfiles();
        // Clicking the row itself, not one of its buttons, loads the profile.
        profileRow(dialog, "Uno").performClick();
        assertEquals("Uno", AppState.currentProfile.getName());
        assertEquals(menu.getString(R.string.mainMenu_btnContinueFmt, "Uno"), continueText());

        dialog = openProfiles();
        profileRow(dialog, "Uno").findViewById(R.id.cmpListElementProfile_btnRename).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) rename.findViewById(R.id.dlgChangeName_txtName)).setText("Due");
        // Renaming Uno to the existing name Due is refused with a toast, and Uno keeps its name.
        click(rename, R.id.dialog_buttonOk);
        assertEquals(menu.getString(R.string.toast_profileRenameExisting), ShadowToast.getTextOfLatestToast());

        // The profiles dialog is still usable after the rename dialog. Deleting the loaded Uno and
        // confirming also unloads it: profile and sheet become null, and Continue is disabled with
        // its plain label.
        profileRow(dialog, "Uno").findViewById(R.id.cmpListElementProfile_btnDelete).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.dialog_buttonOk);
        assertEquals(1, store().getProfiles().size());
        assertEquals("Due", store().getProfiles().get(0).getName());
        assertNull(AppState.currentProfile);
        assertNull(AppState.currentSheet);
        assertFalse(menu.findViewById(R.id.actMainMenu_btnContinue).isEnabled());
        assertEquals(menu.getString(R.string.mainMenu_btnContinue), continueText());
    }

    @Test
    public void aFourthProfileOffersPremium() {
        newProfile("Uno", "Base");
        newProfile("Due", "Base");
        newProfile("Tre", "Base");
        AlertDialog dialog = openProfiles();
        ((TextView) dialog.findViewById(R.id.dlgProfiles_txtName)).setText("Quattro");
        // With Uno, Due and Tre stored, adding Quattro brings the max-profiles offer instead. Its
        // cancel button starts Activity_Billing, and the profile count stays 3.
        click(dialog, R.id.dlgProfiles_btnAddProfile);

        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.dialog_maxProfiles),
                ((TextView) offer.findViewById(R.id.dlgOkCancel_message)).getText().toString());
        click(offer, R.id.dialog_buttonCancel);
        assertEquals(Activity_Billing.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, store().getProfiles().size());
    }

    @Test
    public void fastStartPlaysTheFastStartTemplate() {
        menu.findViewById(R.id.actMainMenu_btnFastStart).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RadioGroup templates = (RadioGroup) dialog.findViewById(R.id.dlgFastStart_rdgTemplates);
        assertEquals(1, templates.getChildCount());
        assertTrue(((RadioButton) templates.getChildAt(0)).getText().toString().startsWith("Aldren: "));
        ViewGroup content = (ViewGroup) dialog.findViewById(R.id.dlgFastStart_layContent);
        assertTrue(texts(content).contains("Scegli un personaggio"));

        // Each font button moves AppState.fontSizeIndex by one, and the content still holds its
        // text after each change.
        int size = AppState.fontSizeIndex;
        click(dialog, R.id.incFontChgr_btnFontIncrease);
        assertEquals(size + 1, AppState.fontSizeIndex);
        assertTrue(texts(content).contains("Scegli un personaggio"));
        click(dialog, R.id.incFontChgr_btnFontDecrease);
        assertEquals(size, AppState.fontSizeIndex);

        click(dialog, R.id.dialog_buttonOk);
        // The fast-start profile is named from the template followed by a date and time stamp.
        assertTrue(AppState.currentProfile.getName().matches(
                "Aldren - partenza rapida - \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        Intent intent = shadowOf(menu).getNextStartedActivity();
        Activity_Navigator navigator = Robolectric.buildActivity(Activity_Navigator.class, intent).setup().get();
        // A profile with no pages read starts on chapter 101.
        assertEquals("101", PageHistory.getCurrentPage());
        assertTrue(texts((ViewGroup) navigator.findViewById(R.id.frgChapter_layContent)).contains("Vallescura"));
    }

    @Test
    public void continueOpensTheProfilesPage() {
        newProfile("Mira", "Base");
        Profile profile = AppState.currentProfile;
        // Pages are stored as a comma-separated list through updateHistory. After the restart the
        // last entry, 103, is the page Continue opens.
        profile.setSelectedPages("101,103");
        store().updateHistory(profile);

        TestApp.reset();
        menu = Robolectric.buildActivity(Activity_MainMenu.class).setup().get();
        assertEquals(menu.getString(R.string.mainMenu_btnContinueFmt, "Mira"), continueText());
        menu.findViewById(R.id.actMainMenu_btnContinue).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(Activity_Navigator.class.getName(), intent.getComponent().getClassName());
        Activity_Navigator navigator = Robolectric.buildActivity(Activity_Navigator.class, intent).setup().get();
        assertEquals("103", PageHistory.getCurrentPage());
        assertTrue(texts((ViewGroup) navigator.findViewById(R.id.frgChapter_layContent)).contains("La locanda del Corvo"));
    }

    @Test
    public void aLoadedProfileThatReadNothingStaysLoaded() {
        newProfile("Vuoto", "Base");
        menu.findViewById(R.id.actMainMenu_btnFastStart).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.dialog_buttonOk);
        Activity_Navigator fast = Robolectric.buildActivity(Activity_Navigator.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // Fast start loaded its own profile. Going home and then picking Vuoto from the dialog
        // makes Vuoto current again before the credits screen opens.
        shadowOf(fast).clickMenuItem(R.id.mnuNavigator_itmHome);

        // another screen opens and closes: Vuoto is still the loaded profile
        profileRow(openProfiles(), "Vuoto").performClick();
        // The credits screen is built from its started intent to run its lifecycle; afterwards
        // Continue still names Vuoto.
        menu.findViewById(R.id.actMainMenu_btnCredits).performClick();
        Robolectric.buildActivity(Activity_Credits.class, shadowOf(menu).getNextStartedActivity()).setup();
        assertEquals(menu.getString(R.string.mainMenu_btnContinueFmt, "Vuoto"), continueText());

        menu.findViewById(R.id.actMainMenu_btnContinue).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        Activity_Navigator navigator = Robolectric.buildActivity(Activity_Navigator.class, intent).setup().get();
        assertEquals("Vuoto", AppState.currentProfile.getName());
        // Vuoto was made from Base, whose sheet names the character Viandante; having read
        // nothing, Vuoto starts on 101.
        assertEquals("Viandante", ((TextView) navigator.findViewById(R.id.frgSheet_txtName)).getText().toString());
        assertEquals("101", PageHistory.getCurrentPage());
    }

    // Rules: the book reloads when the stored language or mode differs or its version is lower.
    @Test
    public void bookReloadRule() {
        // Worked cases, each with its own marker row. fr differs in language, version 0 is lower
        // and premium differs in mode, so those three reload and drop their marker, leaving 11
        // rows. Version 2 is not lower and keeps its marker: 11 + 1 = 12.
        String[][] stored = {{"1", "fr", "standard"}, {"0", "it", "standard"}, {"1", "it", "premium"},
                {"2", "it", "standard"}};
        int[] chapters = {11, 11, 11, 12};
        for (int i = 0; i < stored.length; i++) {
            sql("INSERT INTO CHAPTERS (ID, CHAPTER) VALUES (?, ?)", "MARK" + i, "<chapter name=\"MARK\"/>");
            sql("UPDATE BOOK_VERSION SET VERSION = ?, LANGUAGE = ?, MODE = ?", (Object[]) stored[i]);
            // Building a DatabaseManager is what runs the check and any reload.
            new DatabaseManager(menu);
            // The language serves as the failure message and names the case.
            assertEquals(stored[i][1], chapters[i], rowCount("CHAPTERS"));
        }

        // premium turns the mode to premium, and its alternatives of the book's text
        AppState.setNecklaceState(AppState.NecklaceState.YES);
        DatabaseManager premium = new DatabaseManager(menu);
        assertEquals(11, rowCount("CHAPTERS"));
        String talents = premium.getTalents().toString();
        assertTrue(talents.matches("(?s).*id=\"occhioNotturno\"[^>]*enabled=\"true\".*"));
    }

    @Test
    public void serializedProfilesImportBackInPlace() {
        newProfile("Uno", "Base");
        Profile uno = AppState.currentProfile;
        uno.setSelectedPages("101,102");
        store().updateHistory(uno);
        newProfile("Due", "Aldren");

        // Exporting and importing with the legacy flag false replaces the stored profiles with the
        // same ones. They come back in the order Due, Uno, with Uno's pages and sheet unchanged.
        ProfileManager.importProfiles(menu, ProfileManager.serializeProfiles(menu), false);
        ArrayList<Profile> profiles = store().getProfiles();
        assertEquals(2, profiles.size());
        assertEquals("Due", profiles.get(0).getName());
        assertEquals("Uno", profiles.get(1).getName());
        assertEquals("101,102", profiles.get(1).getSelectedPages());
        assertEquals(uno.getSheet(), profiles.get(1).getSheet());
        // the loaded profile was replaced: the state is reset
        assertNull(AppState.currentProfile);
        assertEquals(menu.getString(R.string.mainMenu_btnContinue), continueText());
    }

    // The app's package is instrumented, so its clock is Robolectric's, which stands still: the
    // records are made in one millisecond. Each has an id of its own: deleting one leaves the other.
    @Test
    @Config(instrumentedPackages = "it.daltevio.tenebra1.app")
    public void profilesImportedTogetherAreDeletedOneByOne() {
        String secret = store().getSheetTemplates().get(0);
        // Records end with {#} and their fields are separated by {|}: name, sheet, then pages,
        // which are empty here. Both records use the first template's sheet.
        ProfileManager.importProfiles(menu, "Ada{|}" + secret + "{|}{#}Bruno{|}" + secret + "{|}{#}", false);
        profileRow(openProfiles(), "Bruno").findViewById(R.id.cmpListElementProfile_btnDelete).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.dialog_buttonOk);
        assertEquals(1, store().getProfiles().size());
        assertEquals("Ada", store().getProfiles().get(0).getName());
    }

    @Test
    public void legacyImportRewritesThroughTemplates() {
        String secret = "<sheet id=\"Vecchio\" chapter=\"161\"><objectlist id=\"weapon\">"
                + "<object id=\"spadaFerro\" type=\"weapon\">Danno 4, vedi 389.</object>"
                + "<object id=\"arcoCorto\" type=\"weapon\">vecchio</object></objectlist>"
                + "<notes>paragrafo 436, poi 438</notes></sheet>";
        // Legacy import drops the pages and removes the sheet's chapter attribute, and both
        // weapons take new texts. 389 becomes a link to 1389, and in the notes 438 becomes 1438
        // while 436 stays.
        ProfileManager.importProfiles(menu, "Vecchio{|}" + secret + "{|}101,161{#}", true);

        Profile imported = store().getProfiles().get(0);
        assertEquals("Vecchio", imported.getName());
        assertEquals("", imported.getSelectedPages());
        assertEquals("<sheet id=\"Vecchio\" ><objectlist id=\"weapon\">"
                + "<object id=\"spadaFerro\" type=\"weapon\">Danno 4. Arma incantata. Alla fine di ogni "
                + "combattimento si rompe se si ottiene 6 con il tiro di 1D (vedi paragrafo <link>1389</link>).</object>"
                + "<object id=\"arcoCorto\" type=\"weapon\">Danno 3. A due mani. Da usare quando consentito.</object>"
                + "</objectlist><notes>paragrafo 436, poi 1438</notes></sheet>", imported.getSheet());
    }

    private static String texts(ViewGroup group) {
        // Depth-first concatenation of every TextView's text, Buttons included, one per line.
        // Unlike collectTexts in AppStartTest, hidden views count too.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView)
                sb.append(((TextView) child).getText()).append('\n');
            else if (child instanceof ViewGroup)
                sb.append(texts((ViewGroup) child));
        }
        return sb.toString();
    }
}

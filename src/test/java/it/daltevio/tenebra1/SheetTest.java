/*
 * Walks the Navigator's sheet page as a user would. Tests tap views, fill in the dialogs those
 * taps open, and read back the sheet views, the latest toast or dialog, and AppState.currentSheet.
 * Chapters are reached through NavigatorMenu.goToChapter and their action buttons are pressed by
 * label, which checks that chapter effects land on the sheet. Every click idles the main looper,
 * so dialogs, toasts and rebuilt lists exist before the next lookup. Each test starts from a new
 * Aldren profile with the sheet page already shown.
 */
package it.daltevio.tenebra1;

import static org.junit.Assert.*;
import static it.daltevio.tenebra2.R.id.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.app.Profile;
import it.daltevio.tenebra1.app.ProfileManager;
import it.daltevio.tenebra1.lesson.AbilityType;
import it.daltevio.tenebra1.lesson.ValueMode;
import it.daltevio.tenebra1.ui.NavigatorMenu;
import it.daltevio.tenebra2.R;

/** The sheet page of the Navigator (page 0), on a profile made from the template Aldren. */
@RunWith(RobolectricTestRunner.class)
public class SheetTest {

    /**
     * Short aliases for the three list containers and the ids inside their rows. The last row of
     * each list holds its add button.
     */
    static final int W = frgSheet_layWeapons, I = frgSheet_layItems, T = frgSheet_layTalents,
            NAME = cmpListElementItem_txtElement, TNAME = cmpListElementTalent_txtElement, ADD = cmpListAdd_btnAdd,
            OK = dialog_buttonOk;
    private Activity_Navigator nav;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        nav = TestApp.navigatorWithProfile("Eroe", "Aldren");
        // Shows page 0, so the sheet's views are in place for every test.
        click(v(actNavigator_btnSheet));
    }

    private View v(int id) { return nav.findViewById(id); }
    private static String t(View view) { return ((TextView) view).getText().toString(); }
    private String text(int id) { return t(v(id)); }
    private String str(int id, Object... args) { return nav.getString(id, args); }
    /**
     * Reads from whichever dialog opened last. A test that still needs an earlier dialog keeps its
     * own reference, as the ability and money tests do.
     */
    private static View d(int id) { return ShadowDialog.getLatestDialog().findViewById(id); }
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }
    /**
     * Reads the message of the OK-only alert the sheet uses for warnings.
     */
    private static String alert() { return t(d(dlgOk_message)); }
    private static void type(int id, String s) { ((EditText) d(id)).setText(s); }
    private int count(int list) { return ((ViewGroup) v(list)).getChildCount(); }
    private View row(int list, int i, int id) { return ((ViewGroup) v(list)).getChildAt(i).findViewById(id); }
    /**
     * The time dials show their value as the level of their drawable.
     */
    private int level(int id) { return ((ImageView) v(id)).getDrawable().getLevel(); }

    private static void click(View view) {
        view.performClick();
        // Idling runs the work the click posted; without it, the dialog or list update would not
        // exist yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addItem(int list, String name) {
        // The add button sits in the last child, so count(list) - 1 finds it however many items
        // come before it.
        click(row(list, count(list) - 1, ADD));
        type(dlgEditItem_txtName, name);
        click(d(OK));
    }

    private void take(String label) {
        // Chapter actions are buttons among the paragraphs of the content layout. The first button
        // whose text equals the label is clicked, and a missing label fails the test.
        ViewGroup content = (ViewGroup) v(frgChapter_layContent);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof Button && t(content.getChildAt(i)).equals(label)) {
                click(content.getChildAt(i));
                return;
            }
        fail("no button " + label);
    }

    private static int actual(AbilityType type) {
        return AppState.currentSheet.getAbility(type).getBaseValue(ValueMode.ACTUAL).getValue();
    }

    @Test
    public void sheetShowsTheLoadedProfile() {
        // Aldren as the template gives him: valor 6, physical energy 18, abyss 0, one talent, one
        // weapon, one item, and the time dial at 0.
        assertEquals(View.VISIBLE, v(actNavigator_incSheet).getVisibility());
        assertEquals("Aldren", text(frgSheet_txtName));
        assertEquals(str(R.string.txt_Male), text(frgSheet_txtGender));
        assertEquals("6", text(frgSheet_txtValor));
        assertEquals("18", text(frgSheet_txtPe));
        assertEquals("0", text(frgSheet_txtAbyss));
        assertEquals("Lama sicura (Valore)", t(row(T, 0, TNAME)));
        assertEquals("Pugnale", t(row(W, 0, NAME)));
        assertEquals("Lanterna cieca", t(row(I, 0, NAME)));
        assertEquals(0, level(frgSheet_btnTime));
    }

    @Test
    public void nameAndGenderChange() {
        click(v(frgSheet_txtName));
        type(dlgChangeName_txtName, "Brenn");
        click(d(OK));
        assertEquals("Brenn", text(frgSheet_txtName));
        click(v(frgSheet_txtName));
        // An empty name is refused with a toast, and the previous name stays.
        type(dlgChangeName_txtName, "");
        click(d(OK));
        assertEquals(str(R.string.toast_genericErrorFmt, str(R.string.error_invalidName)), toast());
        assertEquals("Brenn", text(frgSheet_txtName));

        click(v(frgSheet_txtGender));
        click(d(dlgChangeGender_rdbFemale));
        click(d(OK));
        assertEquals(str(R.string.txt_Female), text(frgSheet_txtGender));
    }

    @Test
    public void twoValueAbilityDialogWarns() {
        click(v(frgSheet_txtValor));
        Dialog abilities = ShadowDialog.getLatestDialog();
        // Raising the initial value warns but still applies it, from 6 to 7. Two actual steps then
        // take the actual value from 6 to 8, above the initial, which brings the second warning.
        click(d(dlgChangeAbil_btnAddInitial));
        assertEquals(str(R.string.dialog_condChangeInitialValue), alert());
        // Later clicks go through the saved dialog, because the alerts are now the latest dialog.
        click(abilities.findViewById(dlgChangeAbil_btnAddActual));
        click(abilities.findViewById(dlgChangeAbil_btnAddActual));
        assertEquals(str(R.string.dialog_condActualValueGreater), alert());
        assertEquals("7", t(abilities.findViewById(dlgChangeAbil_txtInitial)));
        click(abilities.findViewById(OK));
        assertEquals("8", text(frgSheet_txtValor));
    }

    @Test
    public void singleValuesWarnAndRaiseTotals() {
        click(v(frgSheet_txtMoney));
        Dialog money = ShadowDialog.getLatestDialog();
        // 170 adds pass without a new dialog. The 171st opens the overloaded alert but is still
        // kept, so 10 + 171 = 181 is saved.
        for (int i = 0; i < 170; i++)
            click(d(dlgChangeBv_btnAdd));
        assertSame(money, ShadowDialog.getLatestDialog());
        click(d(dlgChangeBv_btnAdd));
        assertEquals(str(R.string.dialog_condPurseOverloaded), alert());
        click(money.findViewById(OK));
        assertEquals("181", text(frgSheet_txtMoney));

        click(v(frgSheet_txtFood));
        Dialog food = ShadowDialog.getLatestDialog();
        // Six adds to food reach the haversack limit and bring its warning.
        for (int i = 0; i < 6; i++)
            click(food.findViewById(dlgChangeBv_btnAdd));
        assertEquals(str(R.string.dialog_condHaversackOverloaded), alert());

        click(v(frgSheet_txtFate));
        // Fate goes from 3 to 4, and FATE_TOT follows it.
        click(d(dlgChangeBv_btnAdd));
        click(d(OK));
        assertEquals("4", text(frgSheet_txtFate));
        assertEquals(4, actual(AbilityType.FATE_TOT));
        // On the REGOLE chapter, experience rises to 1 but EXPERIENCE_TOT stays 0, unlike the fate
        // total above.
        NavigatorMenu.goToChapter(nav, "REGOLE");
        click(v(frgSheet_txtExperience));
        click(d(dlgChangeBv_btnAdd));
        assertEquals(1, actual(AbilityType.EXPERIENCE));
        assertEquals(0, actual(AbilityType.EXPERIENCE_TOT));
    }

    @Test
    public void timeDialsStepWrapAndFollowChapters() {
        // The first dial runs from 0 to 12, and a thirteenth tap wraps it to 0.
        for (int i = 0; i < 12; i++)
            click(v(frgSheet_btnTime));
        assertEquals(12, level(frgSheet_btnTime));
        click(v(frgSheet_btnTime));
        assertEquals(0, level(frgSheet_btnTime));
        click(v(frgSheet_btnTime2));
        assertEquals(1, level(frgSheet_btnTime2));

        // Labels carry the dial number and then the amount: dial 1 +1, dial 2 +2 (1 to 3), dial 2
        // −1 (3 to 2), and finally dial 1 reset.
        take(str(R.string.reading_btnTimeAdd, 1, 1));
        assertEquals(1, level(frgSheet_btnTime));
        NavigatorMenu.goToChapter(nav, "105");
        take(str(R.string.reading_btnTimeAdd, 2, 2));
        assertEquals(3, level(frgSheet_btnTime2));
        NavigatorMenu.goToChapter(nav, "106");
        take(str(R.string.reading_btnTimeSubtract, 2, 1));
        assertEquals(2, level(frgSheet_btnTime2));
        NavigatorMenu.goToChapter(nav, "108");
        take(str(R.string.reading_btnTimeReset, 1));
        assertEquals(0, level(frgSheet_btnTime));
    }

    @Test
    public void itemsAddEditDeleteMoveAndChangeList() {
        // At first the list has one weapon and the add row. OK stays disabled until a name is
        // typed, and cancel adds nothing.
        click(row(W, 1, ADD));
        assertFalse(d(OK).isEnabled());
        type(dlgEditItem_txtName, "Ascia");
        assertTrue(d(OK).isEnabled());
        click(d(dialog_buttonCancel));
        assertEquals(2, count(W));
        addItem(W, "Ascia");
        assertEquals("Ascia", t(row(W, 1, NAME)));

        click(row(W, 1, cmpListElementItem_btnEdit));
        type(dlgEditItem_txtDescription, "Danno 4.");
        click(d(OK));
        // Moving Ascia up and then back down swaps rows 0 and 1. Its description starts GONE and
        // appears when the name is tapped.
        click(row(W, 1, cmpListElementItem_btnMoveUp));
        assertEquals("Ascia", t(row(W, 0, NAME)));
        click(row(W, 0, cmpListElementItem_btnMoveDown));
        assertEquals("Pugnale", t(row(W, 0, NAME)));
        View description = row(W, 1, cmpListElementItem_layDescription);
        assertEquals(View.GONE, description.getVisibility());
        click(row(W, 1, NAME));
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals("Danno 4.", t(row(W, 1, cmpListElementItem_txtDescription)));

        // The change-list button moves the dagger to the end of the items, after the lantern, and
        // then back to the end of the weapons, each move with its toast.
        click(row(W, 0, cmpListElementItem_btnChangeList));
        assertEquals(str(R.string.toast_msgPutInBackpack, "Pugnale"), toast());
        assertEquals("Pugnale", t(row(I, 1, NAME)));
        click(row(I, 1, cmpListElementItem_btnChangeList));
        assertEquals(str(R.string.toast_msgPutInHand, "Pugnale"), toast());
        assertEquals("Pugnale", t(row(W, 1, NAME)));

        // Deleting asks for confirmation. After OK, only the dagger and the add row remain.
        click(row(W, 0, cmpListElementItem_btnDelete));
        click(d(OK));
        assertEquals("Pugnale", t(row(W, 0, NAME)));
        assertEquals(2, count(W));

        click(v(frgSheet_txtMaxItems));
        // Lowering the item limit by 7 makes the next added item trip the overload warning.
        for (int i = 0; i < 7; i++)
            click(d(dlgChangeBv_btnSubtract));
        click(d(OK));
        addItem(I, "Corda");
        assertEquals(str(R.string.dialog_condItemsOverloaded), alert());
    }

    @Test
    public void talentsAddRemoveReorderExpand() {
        click(row(T, 1, ADD));
        Dialog talents = ShadowDialog.getLatestDialog();
        ViewGroup offered = (ViewGroup) d(dlgTalents_layContainer);
        // Without the lock, two talents are offered. Checking the second opens a prompt and leaves
        // the box unchecked, and the prompt's cancel leads to Activity_Billing.
        assertEquals(2, offered.getChildCount());
        CheckBox premiumOnly = (CheckBox) offered.getChildAt(1).findViewById(cmpTalent_ckbUsed);
        click(premiumOnly);
        assertEquals(str(R.string.dialog_talentNotAllowd), t(d(dlgOkCancel_message)));
        assertFalse(premiumOnly.isChecked());
        click(d(dialog_buttonCancel));
        assertEquals(Activity_Billing.class.getName(), shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
        click(talents.findViewById(OK));

        // With setLockTalent(true), a third talent is offered and can be taken, giving two talents
        // plus the add row.
        AppState.currentSheet.setLockTalent(true);
        click(row(T, 1, ADD));
        offered = (ViewGroup) d(dlgTalents_layContainer);
        assertEquals(3, offered.getChildCount());
        click(offered.getChildAt(2).findViewById(cmpTalent_ckbUsed));
        click(d(OK));
        assertEquals(3, count(T));
        // Moving the first talent down puts Patto oscuro first, and moving it back restores the
        // order. Deleting the expanded first row leaves Patto oscuro alone.
        click(row(T, 0, cmpListElementTalent_btnMoveDown));
        assertEquals("Patto oscuro (Abisso)", t(row(T, 0, TNAME)));
        click(row(T, 1, cmpListElementTalent_btnMoveUp));
        assertEquals("Lama sicura (Valore)", t(row(T, 0, TNAME)));
        click(row(T, 0, TNAME));
        assertEquals(View.VISIBLE, row(T, 0, cmpListElementTalent_layDescription).getVisibility());
        click(row(T, 0, cmpListElementTalent_btnDelete));
        assertEquals(str(R.string.txt_TalentRemoved), toast());
        assertEquals(2, count(T));
        assertEquals("Patto oscuro (Abisso)", t(row(T, 0, TNAME)));
    }

    @Test
    public void chapterTakesExperienceAndEnergy() {
        NavigatorMenu.goToChapter(nav, "102");
        // The asserts below trace these chapters: money 10 + 15 = 25, physical energy 18 − 2 = 16,
        // then +1 = 17, and maximize brings back 18. Spada corta lands after the dagger.
        take(str(R.string.reading_btnTake, "Spada corta", 1));
        take(str(R.string.reading_btnTake, "Monete d'argento", 15));
        NavigatorMenu.goToChapter(nav, "103");
        take(str(R.string.reading_btnTake, "Razioni", 3));
        // Rations open a multiple-object dialog. Choosing yes and one add leads to the food total
        // of 4 asserted below.
        click(d(dlgMultiObjects_choiceYes));
        click(d(dlgMultiobject_btnAdd));
        click(d(OK));
        take(str(R.string.reading_btnExperience, 1));
        NavigatorMenu.goToChapter(nav, "104");
        take(str(R.string.reading_btnEnergySubtract, str(R.string.txt_PhysicalEnergy), 2));
        click(v(actNavigator_btnSheet));
        assertEquals("Spada corta", t(row(W, 1, NAME)));
        assertEquals("25", text(frgSheet_txtMoney));
        assertEquals("4", text(frgSheet_txtFood));
        assertEquals("1", text(frgSheet_txtExperience));
        assertEquals("16", text(frgSheet_txtPe));
        NavigatorMenu.goToChapter(nav, "105");
        take(str(R.string.reading_btnEnergyAdd, str(R.string.txt_PhysicalEnergy), 1));
        assertEquals("17", text(frgSheet_txtPe));
        NavigatorMenu.goToChapter(nav, "108");
        take(str(R.string.reading_btnEnergyMaximize, str(R.string.txt_PhysicalEnergy)));
        assertEquals("18", text(frgSheet_txtPe));

        click(v(frgSheet_txtMe));
        // Eleven steps lower mental energy enough that the chapter's one-point loss kills the
        // character, which shows as a combat note.
        for (int i = 0; i < 11; i++)
            click(d(dlgChangeAbil_btnSubtractActual));
        click(d(OK));
        NavigatorMenu.goToChapter(nav, "106");
        take(str(R.string.reading_btnEnergySubtract, str(R.string.txt_MentalEnergy), 1));
        assertEquals(str(R.string.dialog_characterIsDeadByEM), t(d(dlgCombatNotes_txtNote)));
    }

    @Test
    public void sheetSavedOnPageChangeAndLoadedAgain() {
        click(v(frgSheet_txtName));
        type(dlgChangeName_txtName, "Brenn");
        click(d(OK));
        click(v(frgSheet_btnTime));
        // Changing page saves the sheet. Clearing currentSheet and reloading the Eroe profile
        // shows that the name and the dial come back from storage.
        NavigatorMenu.goToChapter(nav, "102");
        AppState.currentSheet = null;
        for (Profile p : AppState.getProfileStore(nav).getProfiles())
            if (p.getName().equals("Eroe"))
                ProfileManager.loadProfile(nav, p);
        click(v(actNavigator_btnSheet));
        assertEquals("Brenn", text(frgSheet_txtName));
        assertEquals(1, level(frgSheet_btnTime));
    }
}

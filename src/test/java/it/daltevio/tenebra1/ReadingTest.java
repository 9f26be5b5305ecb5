/*
 * Drives the reading screens under Robolectric, end to end. Each test resets the app, opens
 * Activity_Navigator on a new profile, then clicks spans, font buttons and options-menu items. It
 * then checks the chapter title, dialogs, toasts and the static AppState and PageHistory state
 * that result. Helpers find rows of the chapter's content layout by index or by text, replay the
 * action bar's menu cycle through pick, and follow started intents into the next activity through
 * next. AppState and PageHistory are static and outlive each test, so setUp must reset them first,
 * and the after-hook fails any test that logged under the ErrorReporter tag.
 */
package it.daltevio.tenebra1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.ads.d;
import com.google.android.gms.ads.q.b_2;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.app.PageHistory;
import it.daltevio.tenebra1.app.ProfileManager;
import it.daltevio.tenebra1.lesson.ItemType;
import it.daltevio.tenebra2.R;

import java.lang.reflect.Constructor;

/** Reading the book: the Navigator and its menu, history, glossary, credits, map and dice. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    /**
     * The activity under test. Only start() or a followed intent sets it, so helpers that read it
     * need one of those first.
     */
    private Activity_Navigator nav;

    @Before
    public void setUp() {
        // Static state stays in the same JVM between tests. Without this reset, one test's
        // history, necklace state or preferences would carry into the next.
        TestApp.reset();
    }

    @After
    public void noErrorReported() {
        // Runs after every test. Any log entry whose tag is ErrorReporter fails the test, even
        // when all its assertions passed, and the failure shows that entry's message.
        for (ShadowLog.LogItem log : ShadowLog.getLogs())
            assertNotEquals(log.msg, "ErrorReporter", log.tag);
    }

    private void start() {
        // The tests expect this to land on the first chapter with exactly one history entry;
        // previousChapter and historyRules rely on that count.
        nav = TestApp.navigatorWithProfile("Anna", "Aldren");
    }

    private static LinearLayout content(Activity a) {
        return a.findViewById(R.id.frgChapter_layContent);
    }

    /**
     * Index 0 is the chapter title, as title() relies on. The cast throws ClassCastException when
     * the child at i is not a TextView.
     */
    private static TextView row(Activity a, int i) {
        return (TextView) content(a).getChildAt(i);
    }

    private String title() {
        return row(nav, 0).getText().toString();
    }

    /**
     * Returns the first row whose text contains the fragment, so the fragment must not appear in
     * an earlier row. A miss throws an AssertionError that carries the fragment.
     */
    private TextView paragraph(String text) {
        for (int i = 0; i < content(nav).getChildCount(); i++)
            if (row(nav, i).getText().toString().contains(text))
                return row(nav, i);
        throw new AssertionError(text);
    }

    private void clickSpan(String text) {
        TextView view = paragraph(text);
        Spanned spanned = (Spanned) view.getText();
        // Only the first occurrence counts. For example, if "102" starts at offset 40, the spans
        // over [40, 41) are queried and the first one is clicked. With no span there, the [0]
        // index throws.
        int at = spanned.toString().indexOf(text);
        spanned.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(view);
    }

    // builds the activity's options menu, as the action bar does, and selects an item
    private static MenuItem pick(Activity a, int id) {
        // The PopupMenu only supplies a real Menu to inflate into. The create, prepare, select
        // order lets the returned item carry the title and icon set during selection, which
        // toggleHistoryRecording and diceRollStopAndChange read.
        Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        a.onOptionsItemSelected(item);
        return item;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static Dialog dialog() {
        // If the last action opened no dialog, this still returns an older one, so callers must
        // make sure their step shows one.
        return ShadowDialog.getLatestDialog();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Pops the intent, so each started activity can be followed only once. If nothing was
        // started, the intent is null and getComponent throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private String str(int id) {
        return nav.getString(id);
    }

    @Test
    public void readsAChapterWithLinksWordsAndFontButtons() {
        start();
        assertEquals("Le porte di Vallescura", title());
        // Justification starts off, so the same paragraph's mode after the font changes shows that
        // the re-render picked up the new preference.
        assertEquals(Layout.JUSTIFICATION_MODE_NONE, paragraph("Ilde").getJustificationMode());

        clickSpan("Pozzo Nero");
        assertEquals("Pozzo Nero", text(dialog(), R.id.dlgGlossaryEntry_txtTitle));

        // The preference is set before the font clicks, so the re-render they cause is what
        // applies it.
        AppState.preferences.setTextJustified(true);
        // Fifteen increases go past the largest step. The size must stop at font_dimen12 however
        // many extra clicks follow.
        for (int i = 0; i < 15; i++)
            nav.findViewById(R.id.incFontChgr_btnFontIncrease).performClick();
        assertEquals(nav.getResources().getDimension(R.dimen.font_dimen12), paragraph("Ilde").getTextSize(), 0.1);
        assertEquals(Layout.JUSTIFICATION_MODE_INTER_WORD, paragraph("Ilde").getJustificationMode());
        // Fifteen decreases go back to the lower end: font_dimen0 on screen and 0 in the stored
        // preference.
        for (int i = 0; i < 15; i++)
            nav.findViewById(R.id.incFontChgr_btnFontDecrease).performClick();
        assertEquals(nav.getResources().getDimension(R.dimen.font_dimen0), paragraph("Ilde").getTextSize(), 0.1);
        assertEquals(0, AppState.preferences.getTextSize());

        // A numeric span links to that chapter. Clicking it replaces the rows, so title() reads
        // the new chapter.
        clickSpan("102");
        assertEquals("La cappella abbandonata", title());
    }

    private void goTo(String chapter) {
        pick(nav, R.id.mnuNavigator_itmGoChapter);
        // Taken as the latest dialog, so nothing may open a dialog between picking the item and
        // reading this.
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.dlgChangeChapter_txtChapter)).setText(chapter);
        d.findViewById(R.id.dialog_buttonOk).performClick();
    }

    @Test
    public void goToChapterFoundNotFoundAndEmpty() {
        start();
        goTo("105");
        assertEquals("Nel Pozzo Nero", title());
        // An unknown number and an empty field both toast not-found and keep the current chapter.
        // The toast is reset each time so the check sees only this attempt's toast.
        for (String wrong : new String[] {"999", ""}) {
            ShadowToast.reset();
            goTo(wrong);
            assertEquals(str(R.string.toast_msgChapterNotFound), ShadowToast.getTextOfLatestToast());
            assertEquals("Nel Pozzo Nero", title());
        }
    }

    @Test
    public void previousChapter() {
        start();
        clickSpan("102");
        // The earlier click went 101 to 102. Going back returns to 101 and drops the 102 entry,
        // leaving one.
        pick(nav, R.id.mnuNavigator_itmPreviousChapter);
        assertEquals("Le porte di Vallescura", title());
        assertEquals(1, PageHistory.getCount());
    }

    private void historyOption(Activity_History h, int index, int option) {
        // Tapping a row opens the jump dialog, and option picks one of its three choices.
        row(h, index).performClick();
        dialog().findViewById(option).performClick();
    }

    @Test
    public void historyListsGoesRecordsAndTrims() {
        start();
        clickSpan("102");
        clickSpan("104");
        pick(nav, R.id.mnuNavigator_itmHistory);
        Activity_History h = next(nav, Activity_History.class);
        // Three rows, one per page read (101, 102, 104), in reading order.
        assertEquals(3, content(h).getChildCount());
        assertEquals("102 - La cappella abbandonata", row(h, 1).getText().toString());
        // Opening the history switches recording off and toasts that it did.
        assertFalse(PageHistory.isEnabled());
        assertEquals(str(R.string.toast_historyDisabled), ShadowToast.getTextOfLatestToast());

        // opt1 jumps to row 1 but keeps recording off. The entry it adds is marked not enabled,
        // and the saved pages still list all three.
        historyOption(h, 1, R.id.dlgHistoryJump_opt1);
        assertEquals("La cappella abbandonata", title());
        assertFalse(PageHistory.getLastEntry().enabled);
        assertEquals("101,102,104", AppState.currentProfile.getSelectedPages());

        // opt2 jumps to row 2 and switches recording back on.
        historyOption(h, 2, R.id.dlgHistoryJump_opt2);
        assertTrue(PageHistory.isEnabled());
        assertEquals("I lupi del bosco", title());

        // opt3 asks before trimming, and the question names the page. OK drops every row after
        // index 0, both on screen and in the stored profile.
        historyOption(h, 0, R.id.dlgHistoryJump_opt3);
        assertTrue(text(dialog(), R.id.dlgOkCancel_message).contains("101"));
        dialog().findViewById(R.id.dialog_buttonOk).performClick();
        assertEquals(1, content(h).getChildCount());
        assertEquals("101", AppState.getProfileStore(h).getUsedProfile().getSelectedPages());
    }

    @Test
    public void toggleHistoryRecording() {
        start();
        // Each selection flips recording. The menu title, the history icon level (2 when off, 1
        // when on) and the toast all follow the new state.
        MenuItem item = pick(nav, R.id.mnuNavigator_itmEnableDisableHistory);
        assertEquals(str(R.string.menu_disabledHistory), item.getTitle().toString());
        assertEquals(2, AppState.historyIcon.getDrawable().getLevel());
        assertEquals(str(R.string.toast_historyDisabled), ShadowToast.getTextOfLatestToast());
        item = pick(nav, R.id.mnuNavigator_itmEnableDisableHistory);
        assertEquals(str(R.string.menu_enabledHistory), item.getTitle().toString());
        assertEquals(1, AppState.historyIcon.getDrawable().getLevel());
        assertEquals(str(R.string.toast_historyEnabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void diceRollStopAndChange() {
        start();
        // The item's icon is the very drawable held in AppState. The first pick starts it spinning
        // and the second stops it.
        assertSame(AppState.firstDiceIcon, pick(nav, R.id.mnuNavigator_itmDiceRoller1).getIcon());
        assertTrue(AppState.firstDiceIcon.isSpinning());
        pick(nav, R.id.mnuNavigator_itmDiceRoller1);
        assertFalse(AppState.firstDiceIcon.isSpinning());

        pick(nav, R.id.mnuNavigator_itmChangeRoller1);
        Dialog d = dialog();
        // A radio click sets the dice icon's level to the chosen count and closes the dialog at
        // once, with no OK needed.
        d.findViewById(R.id.dlgChangeDices_rdbTwo).performClick();
        assertEquals(2, AppState.firstDiceIcon.getLevel());
        assertFalse(d.isShowing());
        pick(nav, R.id.mnuNavigator_itmChangeRoller2);
        dialog().findViewById(R.id.dlgChangeDices_rdbOne).performClick();
        assertEquals(1, AppState.secondDiceIcon.getLevel());
    }

    @Test
    public void mapOnlyWithPremium() {
        start();
        // Without the necklace, the map is refused in an OK/Cancel dialog whose Cancel starts
        // Activity_Billing.
        pick(nav, R.id.mnuNavigator_itmMap);
        assertEquals(str(R.string.dialog_mapNotAllowed), text(dialog(), R.id.dlgOkCancel_message));
        dialog().findViewById(R.id.dialog_buttonCancel).performClick();
        assertEquals(Activity_Billing.class.getName(),
                shadowOf(nav).getNextStartedActivity().getComponent().getClassName());

        // Both the stored preference and the runtime state are set before the map opens. It then
        // opens in Activity_ImageZoom with the map title and a drawable loaded.
        AppState.preferences.setNecklace(true);
        AppState.setNecklaceState(AppState.NecklaceState.YES);
        pick(nav, R.id.mnuNavigator_itmMap);
        Activity_ImageZoom zoom = next(nav, Activity_ImageZoom.class);
        assertEquals(zoom.getString(R.string.title_activityMap), zoom.getTitle().toString());
        assertNotNull(((ImageView) zoom.findViewById(R.id.actImageZoom_imgImage)).getDrawable());
    }

    private void glossaryUp(Activity from, Class<?> home) {
        // Checks the three entries with Abisso first, and that tapping the third opens a dialog
        // titled with it. Up (android.R.id.home) must start the activity given as home.
        Activity_Glossary g = next(from, Activity_Glossary.class);
        ListView list = g.findViewById(R.id.actGlossary_lstEntries);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Abisso", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(2);
        assertEquals(list.getAdapter().getItem(2), text(dialog(), R.id.dlgGlossaryEntry_txtTitle));
        g.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(home.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void glossaryFromMainMenuAndNavigator() {
        Activity_MainMenu menu = Robolectric.buildActivity(Activity_MainMenu.class).setup().get();
        pick(menu, R.id.mnuMainMenu_itmGlossary);
        glossaryUp(menu, Activity_MainMenu.class);
        start();
        // The navigator's menu answers to the main menu's glossary id, so the same id has to work
        // in both menus.
        pick(nav, R.id.mnuMainMenu_itmGlossary);
        glossaryUp(nav, Activity_Navigator.class);
    }

    @Test
    public void creditsWithFontButtons() {
        Activity_MainMenu menu = Robolectric.buildActivity(Activity_MainMenu.class).setup().get();
        menu.findViewById(R.id.actMainMenu_btnCredits).performClick();
        Activity_Credits credits = next(menu, Activity_Credits.class);
        assertEquals("Riconoscimenti", row(credits, 0).getText().toString());
        int children = content(credits).getChildCount();
        float size = row(credits, 1).getTextSize();
        // The font change re-renders the credits. The second row grows while the row count stays
        // the same, so the rows are replaced rather than appended.
        credits.findViewById(R.id.incFontChgr_btnFontIncrease).performClick();
        assertTrue(row(credits, 1).getTextSize() > size);
        assertEquals(children, content(credits).getChildCount());
    }

    @Test
    public void homeReturnsToMainMenu() {
        start();
        pick(nav, R.id.mnuNavigator_itmHome);
        // Home starts the main menu and also finishes the navigator.
        next(nav, Activity_MainMenu.class);
        assertTrue(nav.isFinishing());
    }

    @Test
    public void premiumOfferEveryTenthPageAndMessageEveryFortieth() {
        start();
        // Dialogs shown while starting up are the baseline, so only dialogs from page views are
        // counted.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // shown counts pages displayed, starting at 2 because the opening page was the first.
        // Going forward to 102 and back to 101 in turn makes every step a new page view.
        for (int shown = 2; shown < 40; shown++) {
            if (shown % 2 == 0)
                clickSpan("102");
            else
                pick(nav, R.id.mnuNavigator_itmPreviousChapter);
            // Exactly one dialog appears, at page 10. The count does not rise at pages 20 and 30.
            assertEquals(dialogs + (shown >= 10 ? 1 : 0), ShadowDialog.getShownDialogs().size());
            if (shown == 10) {
                assertEquals(str(R.string.reading_premiumOffer), text(dialog(), R.id.dlgOkCancel_message));
                dialog().findViewById(R.id.dialog_buttonCancel).performClick();
                next(nav, Activity_Billing.class);
                // With the necklace state YES after billing, later tenth pages offer nothing. The
                // count check on steps 11 to 39 relies on this.
                AppState.setNecklaceState(AppState.NecklaceState.YES);
            }
        }
        // Page 40 brings the team message, in an OK dialog rather than the offer's OK/Cancel.
        clickSpan("102");
        assertEquals(str(R.string.reading_teamMessage), text(dialog(), R.id.dlgOk_message));
    }

    @Test
    public void pagesReadComeBackWhenTheProfileIsLoadedAgain() {
        start();
        clickSpan("102");
        clickSpan("104");
        // The reset stands for a restart. Only what the profile store kept can bring the pages
        // back.
        TestApp.reset();
        Activity_MainMenu menu = Robolectric.buildActivity(Activity_MainMenu.class).setup().get();
        menu.findViewById(R.id.actMainMenu_btnContinue).performClick();
        nav = next(menu, Activity_Navigator.class);
        assertEquals("I lupi del bosco", title());
        // Continue rebuilds the history from the saved pages (101, 102, 104) in their order and
        // opens the last one.
        assertEquals(3, PageHistory.getCount());
        assertEquals("102", PageHistory.getEntries().get(1).pageName);
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void rendererElements() {
        start();
        goTo("103");
        LinearLayout layout = content(nav);
        // Chapter 103 renders six children. Index 3 takes an item at once, and index 2 opens a
        // quantity dialog.
        assertEquals(6, layout.getChildCount());
        View shield = layout.getChildAt(3);
        // Taking the item disables its button and appends a round shield as the last SHIELD
        // object.
        shield.performClick();
        assertFalse(shield.isEnabled());
        int shields = AppState.currentSheet.getObjects(ItemType.SHIELD).size();
        assertEquals("Scudo tondo", AppState.currentSheet.getObjects(ItemType.SHIELD).get(shields - 1).getName());
        // The font change re-renders the page. The taken button stays disabled, so that state is
        // kept outside the views.
        nav.findViewById(R.id.incFontChgr_btnFontIncrease).performClick();
        assertFalse(content(nav).getChildAt(3).isEnabled());
        assertTrue(content(nav).getChildAt(2).isEnabled());
        // This one only opens the multi-object dialog. No shield is added until it is confirmed.
        content(nav).getChildAt(2).performClick();
        assertNotNull(dialog().findViewById(R.id.dlgMultiobject_txtValue));
        assertEquals(shields, AppState.currentSheet.getObjects(ItemType.SHIELD).size());

        goTo("104");
        // In 104 one click sets both the primary and the secondary enemy.
        content(nav).getChildAt(2).performClick();
        assertEquals("Lupo nero", AppState.primaryEnemy.getName());
        assertEquals("Lupo grigio", AppState.secondaryEnemy.getName());

        goTo("105");
        int ticks = AppState.currentSheet.getTicks(), ticks2 = AppState.currentSheet.getTicks2();
        // In 105 the row at index 4 adds 2 to ticks2 and leaves ticks unchanged.
        content(nav).getChildAt(4).performClick();
        assertEquals(ticks, AppState.currentSheet.getTicks());
        assertEquals(ticks2 + 2, AppState.currentSheet.getTicks2());
    }

    @Test
    public void historyRules() {
        start();
        // With only the opening page in history, removeLast leaves it in place, so the count stays
        // 1.
        PageHistory.removeLast();
        assertEquals(1, PageHistory.getCount());
        PageHistory.setEnabled(false);
        // Entries are added even while recording is off. The count of 4 below includes this one.
        PageHistory.addEntry("102", "");
        PageHistory.setEnabled(true);
        PageHistory.addEntry("103", "");
        PageHistory.addEntry("104", "");
        // An index past the end removes nothing: the history stays at 101, 102, 103, 104.
        PageHistory.removeAfter(5);
        assertEquals(4, PageHistory.getCount());
        PageHistory.removeLast();
        assertEquals("103", PageHistory.getLastEntry().pageName);
        // The saved pages skip 102, the entry added while recording was off, which gives 101,103.
        ProfileManager.saveSelectedPages(nav, AppState.currentProfile);
        assertEquals("101,103", AppState.getProfileStore(nav).getUsedProfile().getSelectedPages());
        // removeAfter(0) keeps only index 0, the opening page.
        PageHistory.removeAfter(0);
        assertEquals(1, PageHistory.getCount());
        assertEquals("101", PageHistory.getLastEntry().pageName);
    }

    /** The ad view with no child takes the size of the ad set on it. */
    @Test
    public void adViewWithoutAChildTakesItsAdSize() throws Exception {
        Constructor<b_2> make = b_2.class.getDeclaredConstructor(Context.class);
        // The constructor is not public, so it is opened before use.
        make.setAccessible(true);
        b_2 view = make.newInstance(RuntimeEnvironment.getApplication());
        view.setAdSize(new d(320, 50));
        // UNSPECIFIED in both directions leaves the size to the view itself. The expected pixels
        // are the set size times display density, rounded; for example, at density 1.5, 320 and 50
        // become 480 and 75.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        float density = view.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(320 * density), view.getMeasuredWidth());
        assertEquals(Math.round(50 * density), view.getMeasuredHeight());
    }
}

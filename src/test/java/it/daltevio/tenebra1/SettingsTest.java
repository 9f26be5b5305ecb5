/*
 * Drives the settings screen from the main menu as a user would, then checks where each choice
 * shows up: the preference summaries, the chapter text of a freshly opened Navigator, and the
 * locale of a restarted app. Every test starts and ends with TestApp.reset(). The helpers idle
 * Robolectric's main looper after each click, so that dialogs and started activities exist before
 * they are read. Two tests set device qualifiers to check the first-start defaults that
 * PreferenceStore derives from screen size and language.
 */
package it.daltevio.tenebra1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.app.PreferenceStore;
import it.daltevio.tenebra1.util.TextViewEx;
import it.daltevio.tenebra1.util.TypefaceCache;
import it.daltevio.tenebra2.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @After
    public void tearDown() {
        // the language must not reach the next test's application
        TestApp.reset();
    }

    /** The main menu's Settings button, then the settings screen it starts. */
    private static PreferenceFragment openSettings() {
        // The click only records an intent. The settings activity is then built from that intent,
        // so a broken button wiring fails here.
        Activity_MainMenu menu = Robolectric.buildActivity(Activity_MainMenu.class).setup().get();
        menu.findViewById(R.id.actMainMenu_btnSettings).performClick();
        Activity_Settings settings = Robolectric.buildActivity(Activity_Settings.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        // Activity_Settings holds its PreferenceFragment in the content frame; the cast fails if
        // anything else sits there.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of the settings list, then (for a list) the entry of its dialog. */
    private static void choose(PreferenceFragment settings, int row, int entry) {
        // Rows follow the preference order shown by the tests' effects: 0 text size, 1 font, 2
        // language, 3 justification.
        ListView list = settings.getView().findViewById(android.R.id.list);
        list.performItemClick(null, row, row);
        // Idling lets the row's dialog appear before getLatestDialog is read. A negative entry
        // skips the dialog for rows that toggle directly, such as row 3.
        shadowOf(Looper.getMainLooper()).idle();
        if (entry >= 0)
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String summary(PreferenceFragment settings, String key) {
        CharSequence summary = settings.findPreference(key).getSummary();
        // A missing summary stays null, so a test can check for it with assertNull.
        return summary == null ? null : summary.toString();
    }

    /** The first paragraph of chapter 101, in the Navigator opened with a new profile. */
    private static TextView chapterText() {
        // Child 0 of the content layout is the chapter title, as the French test shows, so child 1
        // is the first paragraph.
        Activity_Navigator navigator = TestApp.navigatorWithProfile("Eroe", "Aldren");
        return (TextView) ((LinearLayout) navigator.findViewById(R.id.frgChapter_layContent)).getChildAt(1);
    }

    @Test
    public void textSizeListSetsTheChapterSize() {
        PreferenceFragment settings = openSettings();
        // Entry 5 of the size list: both its summary and the chapter's pixel size must match
        // font_dimen5.
        choose(settings, 0, 5);
        assertEquals("22 punti", summary(settings, "pref_textSize"));

        TextView text = chapterText();
        assertEquals(text.getResources().getDimension(R.dimen.font_dimen5), text.getTextSize(), 0.01);
    }

    @Test
    public void fontListSetsTheChapterTypeface() {
        PreferenceFragment settings = openSettings();
        choose(settings, 1, 2);
        assertEquals("DejaVu Sans Mono", summary(settings, "pref_fontName"));

        TextView text = chapterText();
        // assertSame requires TypefaceCache to return one shared instance per path.
        assertSame(TypefaceCache.getTypeface("fonts/DejaVuSansMono.ttf", text.getContext()), text.getTypeface());
    }

    @Test
    public void justifiedTextJustifiesChapters() {
        // Justification is off by default. The checkbox row turns it on without a dialog, and a
        // Navigator opened afterwards picks it up.
        assertEquals(Layout.JUSTIFICATION_MODE_NONE, chapterText().getJustificationMode());
        choose(openSettings(), 3, -1);
        assertEquals(Layout.JUSTIFICATION_MODE_INTER_WORD, chapterText().getJustificationMode());
    }

    @Test
    public void frenchShowsAtTheNextStart() {
        // Opens a Navigator with a profile first, so that after the restart Continue has a game to
        // resume.
        chapterText();
        PreferenceFragment settings = openSettings();
        choose(settings, 2, 1);
        assertEquals("Français", summary(settings, "pref_language"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_languageChange),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the next start: a new process, whose Application_TeA localizes the app's context to
        // the saved language (Robolectric keeps the process: the qualifier does that part)
        TestApp.reset();
        RuntimeEnvironment.setQualifiers("fr");
        Activity_MainMenu menu = Robolectric.buildActivity(Activity_MainMenu.class).setup().get();
        assertEquals("Menu principal", menu.getTitle().toString());
        menu.findViewById(R.id.actMainMenu_btnContinue).performClick();
        Activity_Navigator navigator = Robolectric.buildActivity(Activity_Navigator.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        LinearLayout chapter = navigator.findViewById(R.id.frgChapter_layContent);
        // After the restart both come out French: the chapter title, and the saved dagger, which
        // is refreshed from the French book.
        assertEquals("Les portes de Valombre", ((TextView) chapter.getChildAt(0)).getText().toString());
        LinearLayout weapons = navigator.findViewById(R.id.frgSheet_layWeapons);
        assertEquals("Poignard", ((TextView) weapons.getChildAt(0)
                .findViewById(R.id.cmpListElementItem_txtElement)).getText().toString());
    }

    @Test
    @Config(qualifiers = "fr-w800dp-h1280dp")
    public void firstStartFollowsScreenAndDevice() {
        PreferenceFragment settings = openSettings();
        // With nothing stored, this large screen gets 24 points and DejaVu Sans, and a French
        // device gets French.
        assertEquals("24 points", summary(settings, "pref_textSize"));
        assertEquals("DejaVu Sans", summary(settings, "pref_fontName"));
        assertEquals("Français", summary(settings, "pref_language"));
    }

    @Test
    @Config(qualifiers = "de-w600dp-h700dp")
    public void defaultsByScreenClassAndItalianElse() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceStore store = new PreferenceStore(app);
        // German has no entry, so the language falls back to Italian; this screen gets size index
        // 4.
        assertEquals(4, store.getTextSize());
        assertEquals("fonts/DejaVuSans.ttf", store.getFontName());
        assertEquals("it", store.getLanguage());

        // stored at the first read; a smartphone with no stored value gets its own
        RuntimeEnvironment.setQualifiers("w320dp-h480dp");
        // It is still 4 on a small screen because the first read stored the value. Only after the
        // preferences are cleared does the small screen get its own defaults.
        assertEquals(4, store.getTextSize());
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        assertEquals(2, store.getTextSize());
        assertEquals("fonts/DejaVuSerif.ttf", store.getFontName());
    }

    @Test
    public void summariesOfAnUnknownFontAndOfEnglish() {
        PreferenceFragment settings = openSettings();
        // A font path that matches no list entry leaves the font summary null instead of failing.
        AppState.fontName = "fonts/none.ttf";
        AppState.preferences.updateFontSummary();
        AppState.preferences.updateLanguageSummary("en");
        assertNull(summary(settings, "pref_fontName"));
        assertEquals("English", summary(settings, "pref_language"));
    }

    /** A custom text view declared with a font attribute shows that font. */
    @Test
    public void customTextViewTakesTheFontOfItsAttribute() {
        Activity_MainMenu menu = Robolectric.buildActivity(Activity_MainMenu.class).setup().get();
        // The attribute set is built directly, so the font can only come from R.attr.font and not
        // from any layout.
        TextView text = new TextViewEx(menu, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.font, "fonts/DejaVuSansMono.ttf").build());
        assertSame(TypefaceCache.getTypeface("fonts/DejaVuSansMono.ttf", menu), text.getTypeface());
    }
}

/*
 * Puts the app's static state back to its start-of-process values and brings up a Navigator for a
 * new profile. reset() assigns AppState's public statics directly and reaches private statics of
 * AppState, PageHistory, CombatManager, ChapterRenderer and Lesson through setStatic.
 * navigatorWithProfile builds its activities in order (main menu, then profile, then Navigator),
 * so it relies on reset() having already cleared the profile store and the current profile.
 */
package it.daltevio.tenebra1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.Robolectric;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.app.PageHistory;
import it.daltevio.tenebra1.app.ProfileManager;
import it.daltevio.tenebra1.lesson.Lesson;
import it.daltevio.tenebra1.ui.ChapterRenderer;
import it.daltevio.tenebra1.ui.CombatManager;
import it.daltevio.tenebra2.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shared test set-up. Robolectric keeps the app's static fields from one test to the next, so
 * reset() puts them back as a fresh process has them; call it in each test class's @Before.
 */
public final class TestApp {

    private static final Thread.UncaughtExceptionHandler HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    public static void reset() {
        AppState.navigator = null;
        AppState.mainMenu = null;
        AppState.history = null;
        AppState.navigatorCallback = null;
        AppState.appContext = null;
        AppState.firstDiceIcon = null;
        AppState.secondDiceIcon = null;
        AppState.iconView = null;
        AppState.historyIcon = null;
        AppState.preferences = null;
        AppState.currentProfile = null;
        AppState.currentSheet = null;
        AppState.secondaryEnemy = null;
        AppState.primaryEnemy = null;
        AppState.fontName = null;
        // These must equal AppState's own initial values, or a test would start with the font an
        // earlier test chose.
        AppState.fontSizeIndex = 2;
        AppState.fontDimen = R.dimen.font_dimen1;
        setStatic(AppState.class, "necklaceState", AppState.NecklaceState.UNDEFINED);
        setStatic(AppState.class, "seenItems", null);
        setStatic(AppState.class, "adCounter", 0);
        setStatic(AppState.class, "language", null);
        setStatic(AppState.class, "profileStore", null);
        // Fresh empty containers rather than null, so no entry recorded by one test is seen by the
        // next through a shared list or map.
        setStatic(PageHistory.class, "entries", new ArrayList<>());
        setStatic(PageHistory.class, "currentPage", null);
        setStatic(PageHistory.class, "enabled", true);
        setStatic(CombatManager.class, "combatActive", false);
        setStatic(CombatManager.class, "primaryActive", true);
        setStatic(ChapterRenderer.class, "itemsChapter", null);
        setStatic(ChapterRenderer.class, "chapterItems", new HashMap<>());
        setStatic(Lesson.class, "lessons", null);
        // The premium screen installs a process-wide handler.
        Thread.setDefaultUncaughtExceptionHandler(HANDLER);
    }

    /**
     * Starts the main menu, makes a profile from the book's sheet template as the profiles dialog
     * does, and opens the Navigator with Continue.
     */
    public static Activity_Navigator navigatorWithProfile(String name, String templateId) {
        Activity_MainMenu menu = Robolectric.buildActivity(Activity_MainMenu.class).setup().get();
        // Every template whose text holds id="templateId" gets a profile with this name, so two
        // matches give two profiles and no match gives none.
        for (String template : AppState.getProfileStore(menu).getSheetTemplates())
            if (template.contains("id=\"" + templateId + "\""))
                ProfileManager.createProfile(menu, name, template);
        menu.findViewById(R.id.actMainMenu_btnContinue).performClick();
        // Robolectric does not launch a started activity, so the intent that Continue queued is
        // taken from the menu's shadow and the Navigator is built from it by hand.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        return Robolectric.buildActivity(Activity_Navigator.class, intent).setup().get();
    }

    /**
     * A missing field or a failed access becomes IllegalStateException, so a renamed or removed
     * static makes reset() fail instead of silently leaving that static unreset.
     */
    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

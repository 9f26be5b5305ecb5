/*
 * Robolectric tests of the tutorial: how it is reached (the Fast start dialog or the combat
 * screen's tutorial button), which page it opens on, how swipes and dot taps move the pager, where
 * the dot row sits on a tall screen, and which slides survive a recreate. Each test takes the next
 * activity's intent from the shadow of the activity that started it and builds that activity by
 * hand. It then idles the main looper so that posted layout and paging work runs before the
 * asserts.
 */
package it.daltevio.tenebra1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Set;
import java.util.TreeSet;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import it.daltevio.tenebra1.ui.NavigatorMenu;
import it.daltevio.tenebra2.R;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    /** The page the pager shows, checked against the one dot at level 2 (selected). */
    private static int shownPage(Activity_Tutorial tutorial) {
        // Besides returning the page, this asserts every dot's drawable level: 2 for the current
        // item and 1 for the others, so with page 1 shown the first three dots read 1, 2, 1.
        ViewGroup dots = tutorial.findViewById(R.id.actTutorial_layDots);
        for (int i = 0; i < dots.getChildCount(); i++)
            assertEquals(i == tutorial.pager.getCurrentItem() ? 2 : 1,
                    ((ImageView) dots.getChildAt(i)).getDrawable().getLevel());
        return tutorial.pager.getCurrentItem();
    }

    private static Intent upTarget(Activity_Tutorial tutorial) {
        // The Up item starts an activity rather than only finishing, and that started intent shows
        // where Up leads.
        shadowOf(tutorial).clickMenuItem(android.R.id.home);
        return shadowOf(tutorial).getNextStartedActivity();
    }

    private static void swipeLeft(ViewPager pager) {
        // The drag starts 10 px inside the right edge, then makes five moves of 40 px at 10 ms
        // steps and lifts 200 px left after 60 ms; the test expects this to be enough for
        // ViewPager to go to the next page.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f, x = pager.getWidth() - 10;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - 40 * i, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 200, y, 0));
        // Runs the posted settling and callbacks so that the pager and the dot levels are final
        // when the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Main menu, Fast start, the tutorial button: what it starts. */
    private static Intent tutorialFromFastStart() {
        Activity_MainMenu menu = Robolectric.buildActivity(Activity_MainMenu.class).setup().get();
        menu.findViewById(R.id.actMainMenu_btnFastStart).performClick();
        // The latest dialog is the one Fast start just opened, and its tutorial button starts the
        // tutorial from the menu.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_buttonGoTutorial).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void fromFastStartSlidesFollowSwipesAndDots() {
        Intent intent = tutorialFromFastStart();
        // Coming from the main menu, the intent names MAIN as the tutorial's home; the final Up
        // check expects the main menu.
        assertEquals("MAIN", intent.getStringExtra("TUTORIAL_HOME"));
        Activity_Tutorial tutorial = Robolectric.buildActivity(Activity_Tutorial.class, intent).setup().get();
        // Lets posted work finish so that the slide's bitmap is set before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, shownPage(tutorial));
        ImageView slide = tutorial.pager.findViewById(R.id.frgTutorial_imgSlide);
        assertNotNull(((BitmapDrawable) slide.getDrawable()).getBitmap());

        swipeLeft(tutorial.pager);
        assertEquals(1, shownPage(tutorial));
        ((LinearLayout) tutorial.findViewById(R.id.actTutorial_layDots)).getChildAt(3).performClick();
        assertEquals(3, shownPage(tutorial));

        assertEquals(Activity_MainMenu.class.getName(), upTarget(tutorial).getComponent().getClassName());
    }

    @Test
    public void fromCombatOpensAtTheCombatPage() {
        Activity_Navigator navigator = TestApp.navigatorWithProfile("Eroe", "Aldren");
        NavigatorMenu.goToChapter(navigator, "104");
        LinearLayout chapter = navigator.findViewById(R.id.frgChapter_layContent);
        // Clicking the third child of chapter 104's content opens the combat screen, whose
        // tutorial button is clicked next.
        chapter.getChildAt(2).performClick();
        navigator.findViewById(R.id.frgCombat_btnTutorial).performClick();
        Intent intent = shadowOf(navigator).getNextStartedActivity();
        // Skips any other activities queued on the way to the tutorial. If no tutorial intent is
        // queued, getNextStartedActivity gives null and the loop ends in NullPointerException.
        while (!Activity_Tutorial.class.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(navigator).getNextStartedActivity();
        Activity_Tutorial tutorial = Robolectric.buildActivity(Activity_Tutorial.class, intent).setup().get();

        // Opened from combat, the tutorial starts on page 3, and Up goes back to the Navigator
        // instead of the main menu.
        assertEquals(3, shownPage(tutorial));
        assertEquals(Activity_Navigator.class.getName(), upTarget(tutorial).getComponent().getClassName());
    }

    /** On a screen taller than the slides, the dots sit 100/1073 of the shown slide's height above
     *  its bottom, at each opening of the tutorial in the same process. */
    @Test
    @Config(qualifiers = "w320dp-h800dp")
    public void dotsSitOnTheSlideOfATallScreenAtEachOpening() {
        // The second opening, in the same process, must place the dots as the first did.
        for (int opening = 0; opening < 2; opening++) {
            Activity_Tutorial tutorial = Robolectric.buildActivity(Activity_Tutorial.class, tutorialFromFastStart()).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ImageView slide = tutorial.pager.findViewById(R.id.frgTutorial_imgSlide);
            int width = slide.getMeasuredWidth(), height = slide.getMeasuredHeight();
            // The image view is taller than a 700:1073 slide at its width, so the slide leaves
            // equal bands above and below it; the w320dp-h800dp qualifier is chosen to make that
            // hold.
            assertTrue(height * 700 > width * 1073);
            int slideHeight = width * 1073 / 700;
            // Worked example with integer steps: width 700 and height 1273 give slideHeight 1073,
            // then 100 for the lower band plus 1073*100/1073 = 100, so the expected padding is
            // 200.
            int expected = (height - slideHeight) / 2 + slideHeight * 100 / 1073;
            int padding = tutorial.findViewById(R.id.actTutorial_layDots).getPaddingBottom();
            // A difference of 1 px either way is allowed, for rounding between the steps above and
            // the app's own calculation.
            assertTrue("padding " + padding + ", expected " + expected, Math.abs(padding - expected) <= 1);
        }
    }

    /** A restart (a rotation) recreates the slides that the pager shows on the pages they had. */
    @Test
    public void slidesKeepTheirPagesAfterARestart() {
        ActivityController<Activity_Tutorial> controller = Robolectric.buildActivity(Activity_Tutorial.class, tutorialFromFastStart()).setup();
        // Page 3 is chosen because ViewPager's default offscreen limit of one page gives views to
        // pages 2, 3 and 4.
        controller.get().pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Destroys and rebuilds the activity as a rotation would, so the fragment manager brings
        // back the slide fragments.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Set<Integer> pages = new TreeSet<>();
        // Only fragments whose views were laid out (width > 0) are counted. The TreeSet sorts
        // their pages so that the string compare below is stable.
        for (android.app.Fragment fragment : controller.get().getFragmentManager().getFragments())
            if (fragment.getView().getWidth() > 0)
                pages.add(((Activity_Tutorial.TutorialFragment) fragment).page);
        // Exactly the current page and its two neighbours, each once.
        assertEquals("[2, 3, 4]", pages.toString());
        assertEquals(3, shownPage(controller.get()));
    }
}

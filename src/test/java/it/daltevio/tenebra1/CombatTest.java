/*
 * Drives the combat page through the navigator's own widgets. fight opens a chapter and presses
 * the fight button the chapter rendered; click and text press and read views by id; dialog reads
 * and closes whatever dialog appeared in the meantime. Each test then checks how the plus and
 * minus buttons, the damage buttons, the round counter and the enemy triggers change the shown
 * values, and that ending combat writes the energies back to AppState.currentSheet. Chapter 107
 * holds one physical enemy with notes and triggers, 106 a mental enemy without notes, and 104 two
 * wolves.
 */
package it.daltevio.tenebra1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.app.Combatant;
import it.daltevio.tenebra1.app.Combatant.CombatTrigger;
import it.daltevio.tenebra1.app.Combatant.CombatantCounter;
import it.daltevio.tenebra1.lesson.AbilityType;
import it.daltevio.tenebra1.lesson.ValueMode;
import it.daltevio.tenebra1.ui.CombatManager;
import it.daltevio.tenebra1.ui.NavigatorMenu;
import it.daltevio.tenebra2.R;

/**
 * Combat reached as a user reaches it: a profile made from the Aldren template (character Aldren: valor 6, craft 5,
 * damage 2, protection 0, ME 12, PE 18), a chapter opened, its fight button clicked.
 */
@RunWith(RobolectricTestRunner.class)
public class CombatTest {

    /**
     * The navigator built in setUp; every helper looks up its views in it.
     */
    private Activity_Navigator nav;

    @Before
    public void setUp() {
        TestApp.reset();
        nav = TestApp.navigatorWithProfile("Eroe", "Aldren");
    }

    // Opens the chapter and clicks the fight button the renderer drew.
    private void fight(String chapter) {
        NavigatorMenu.goToChapter(nav, chapter);
        ViewGroup content = nav.findViewById(R.id.frgChapter_layContent);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // Only direct children of the chapter's content are searched, and the first Button
            // whose label starts with "Combatti" is clicked.
            if (child instanceof Button && ((Button) child).getText().toString().startsWith("Combatti")) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no fight button in " + chapter);
    }

    private void click(int id, int times) {
        for (int i = 0; i < times; i++)
            nav.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) nav.findViewById(id)).getText().toString();
    }

    // The text of the dialog shown since the last call (null if none), which is then closed.
    private String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest alert dialog is looked at, and one already dismissed counts as none.
        // Each call dismisses what it read, so the next call sees only dialogs opened after it.
        if (d == null || !d.isShowing())
            return null;
        // Two layouts are in use: the plain OK dialog has dlgOk_message, while the combat notes
        // dialog has dlgCombatNotes_txtNote instead.
        TextView t = d.findViewById(R.id.dlgOk_message);
        if (t == null)
            t = d.findViewById(R.id.dlgCombatNotes_txtNote);
        d.dismiss();
        return t.getText().toString();
    }

    private int sheet(AbilityType type) {
        // Reads the sheet's ACTUAL base value rather than the combat page, so a test can tell when
        // combat values reach the sheet.
        return AppState.currentSheet.getAbility(type).getBaseValue(ValueMode.ACTUAL).getValue();
    }

    @Test
    public void fightShowsCombatPageWithSheetAndEnemyValuesAndNotes() {
        fight("107");
        // Combat shows as an include inside the navigator, with the chapter include hidden.
        assertEquals(View.VISIBLE, nav.findViewById(R.id.actNavigator_incCombat).getVisibility());
        assertEquals(View.GONE, nav.findViewById(R.id.actNavigator_incChapter).getVisibility());
        assertEquals(View.GONE, nav.findViewById(R.id.frgCombat_lblInactive).getVisibility());
        assertEquals("Aldren", text(R.id.frgCombat_txtPlayerName));
        // The order is valor, craft, damage, protection, ME, PE, matching the Aldren template.
        assertEquals("6 5 2 0 12 18", text(R.id.frgCombat_txtPlayerValor) + " " + text(R.id.frgCombat_txtPlayerCraft) + " "
                + text(R.id.frgCombat_txtPlayerDamage) + " " + text(R.id.frgCombat_txtPlayerProtection) + " "
                + text(R.id.frgCombat_txtPlayerME) + " " + text(R.id.frgCombat_txtPlayerPE));
        assertEquals("Custode del Pozzo", text(R.id.frgCombat_txtEnemyName));
        assertEquals("7 5 3 1 0 14", text(R.id.frgCombat_txtEnemyValor) + " " + text(R.id.frgCombat_txtEnemyCraft) + " "
                + text(R.id.frgCombat_txtEnemyDamage) + " " + text(R.id.frgCombat_txtEnemyProtection) + " "
                + text(R.id.frgCombat_txtEnemyME) + " " + text(R.id.frgCombat_txtEnemyPE));
        assertEquals("1", text(R.id.frgCombat_txtRound));
        assertTrue(text(R.id.frgCombat_txtNotes).startsWith("Il Custode non sente dolore"));
        // An enemy with notes also opens the combat notes dialog on entry. The enemy of 106 has
        // none, so no dialog follows below.
        assertEquals(nav.getString(R.string.dialog_combatNotes), dialog());
        assertEquals(View.GONE, nav.findViewById(R.id.frgCombat_btnSwitchEnemy).getVisibility());

        click(R.id.frgCombat_btnTerminate, 1);
        fight("106"); // no notes, no dialog
        assertEquals(null, dialog());
    }

    @Test
    public void valueAndRoundButtonsKeepThePlayerWithin0And99() {
        fight("104");
        // Worked: valor 6+1=7; craft 5-1=4; protection 0-1 stays at 0; PE 18+100 stops at 99. For
        // Lupo nero, valor 5-2=3 and damage 2+1=3. Round 1+2=3.
        click(R.id.frgCombat_btnAddPlayerValor, 1);
        click(R.id.frgCombat_btnSubtractPlayerCraft, 1);
        click(R.id.frgCombat_btnSubtractPlayerProtection, 1);
        click(R.id.frgCombat_btnAddPlayerPE, 100);
        click(R.id.frgCombat_btnSubtractEnemyValor, 2);
        click(R.id.frgCombat_btnAddEnemyDamage, 1);
        click(R.id.frgCombat_btnAddRound, 2);
        assertEquals("7 4 0 99", text(R.id.frgCombat_txtPlayerValor) + " " + text(R.id.frgCombat_txtPlayerCraft) + " "
                + text(R.id.frgCombat_txtPlayerProtection) + " " + text(R.id.frgCombat_txtPlayerPE));
        assertEquals("3 3", text(R.id.frgCombat_txtEnemyValor) + " " + text(R.id.frgCombat_txtEnemyDamage));
        assertEquals("3", text(R.id.frgCombat_txtRound));
        // Round 3 minus five clicks stops at 0, so the round has the same lower bound as the
        // values.
        click(R.id.frgCombat_btnSubtractRound, 5);
        assertEquals("0", text(R.id.frgCombat_txtRound));
    }

    @Test
    public void assignDamagePhysicalLessProtectionAndMentalInFull() {
        fight("107");
        // Closes the notes dialog that chapter 107 opens on entry.
        dialog();
        // Physical damage is Aldren's damage less the enemy's protection: 2 - 1 = 1, so PE 14
        // becomes 13.
        click(R.id.frgCombat_btnDamageEnemy, 1);
        assertEquals("13", text(R.id.frgCombat_txtEnemyPE));
        assertEquals("Custode del Pozzo subisce 1 danno", ShadowToast.getTextOfLatestToast());
        TextView pe = nav.findViewById(R.id.frgCombat_txtEnemyPE);
        // The PE field's background drawable is at level 2 right after the hit. It is back at
        // level 1 once the main looper's clock has moved on by 2 seconds.
        assertEquals(2, pe.getBackground().getLevel());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, pe.getBackground().getLevel());
        // The enemy hits back with damage 3 against protection 0: PE 18 - 3 = 15.
        click(R.id.frgCombat_btnDamagePlayer, 1);
        assertEquals("15", text(R.id.frgCombat_txtPlayerPE));
        assertEquals("Aldren subisce 3 danni", ShadowToast.getTextOfLatestToast());

        click(R.id.frgCombat_btnTerminate, 1);
        fight("106");
        // The enemy of chapter 106 is mental. Its protection is raised by 3, yet the hit still
        // costs it Aldren's full damage of 2, taking ME from 10 to 8.
        click(R.id.frgCombat_btnAddEnemyProtection, 3);
        click(R.id.frgCombat_btnDamageEnemy, 1);
        assertEquals("8", text(R.id.frgCombat_txtEnemyME));
        assertEquals("Ombra sussurrante perde 2 punti di energia mentale", ShadowToast.getTextOfLatestToast());
        // Likewise the player's 3 protection is ignored against this enemy: ME 12 - 2 = 10.
        click(R.id.frgCombat_btnAddPlayerProtection, 3);
        click(R.id.frgCombat_btnDamagePlayer, 1);
        assertEquals("10", text(R.id.frgCombat_txtPlayerME));
    }

    @Test
    public void protectionAboveDamageAbsorbsIt() {
        fight("107");
        // Protection 1 + 2 = 3 is above damage 2, so the hit is absorbed and PE stays 14.
        click(R.id.frgCombat_btnAddEnemyProtection, 2);
        click(R.id.frgCombat_btnDamageEnemy, 1);
        assertEquals("14", text(R.id.frgCombat_txtEnemyPE));
        assertEquals("La protezione di Custode del Pozzo assorbe il danno", ShadowToast.getTextOfLatestToast());
        // Aldren's protection 0 + 4 = 4 is above the enemy's damage 3, so PE stays 18.
        click(R.id.frgCombat_btnAddPlayerProtection, 4);
        click(R.id.frgCombat_btnDamagePlayer, 1);
        assertEquals("18", text(R.id.frgCombat_txtPlayerPE));
        assertEquals("La protezione di Aldren assorbe il danno", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void triggersShowTheirMessageOnceWhenCrossed() {
        fight("107");
        dialog();
        // PE 14 - 6 = 8 is still above the trigger's threshold of 7; one more click crosses it.
        click(R.id.frgCombat_btnSubtractEnemyPE, 6);
        assertEquals(null, dialog());
        click(R.id.frgCombat_btnSubtractEnemyPE, 1);
        assertEquals("Il petto del Custode si crepa e la sua mazza rallenta.", dialog());
        // Going back up to 8 and down to 7 crosses the threshold a second time, but a trigger that
        // has fired stays silent.
        click(R.id.frgCombat_btnAddEnemyPE, 1);
        click(R.id.frgCombat_btnSubtractEnemyPE, 1);
        assertEquals(null, dialog());
        // Round 1 to 2 stays below the turn trigger at 3; the second click reaches it.
        click(R.id.frgCombat_btnAddRound, 1);
        assertEquals(null, dialog());
        click(R.id.frgCombat_btnAddRound, 1);
        assertEquals("L'oscurità del Custode ti gela le mani: ogni colpo costa fatica.", dialog());
    }

    @Test
    public void triggerCrossingRuleInBothDirections() {
        Combatant custode = new Combatant("custode"); // enemy_ef 7 down, turn 3 up
        CombatTrigger down = custode.getTriggers().get(0), up = custode.getTriggers().get(1);
        // The arguments are the counter's old and new value. A down trigger at 7 fires only when
        // the value moves from above 7 to 7 or below, so rising from 6 to 8 and starting from 7 do
        // nothing.
        CombatManager.notifyTriggers(custode, CombatantCounter.ENEMY_EF, 6, 8); // up across a down trigger
        CombatManager.notifyTriggers(custode, CombatantCounter.ENEMY_EF, 7, 6); // from the threshold
        CombatManager.notifyTriggers(custode, CombatantCounter.ENEMY_EM, 8, 7); // other counter
        // The turn trigger at 3 mirrors this. Falling from 4 to 3 and leaving 3 for 4 do not fire
        // it; rising from 2 to 3 further down does.
        CombatManager.notifyTriggers(custode, CombatantCounter.TURN, 4, 3); // down across an up trigger
        CombatManager.notifyTriggers(custode, CombatantCounter.TURN, 3, 4);
        assertFalse(down.isFired() || up.isFired());
        assertEquals(null, dialog());
        // 9 to 2 jumps well past 7 and still fires, so a crossing need not land on the threshold.
        CombatManager.notifyTriggers(custode, CombatantCounter.ENEMY_EF, 9, 2);
        assertTrue(down.isFired() && !up.isFired());
        assertEquals(down.getMessage(), dialog());
        CombatManager.notifyTriggers(custode, CombatantCounter.TURN, 2, 3);
        assertTrue(up.isFired());
        assertEquals(up.getMessage(), dialog());
    }

    @Test
    public void deathOfEnemiesAndOfTheCharacterOnlyByAKiller() {
        fight("106"); // mental, kill=false
        // Enemy ME 10 - 8 = 2, and Aldren's full mental damage of 2 takes it to 0, so the
        // enemy-dead dialog opens.
        click(R.id.frgCombat_btnSubtractEnemyME, 8);
        click(R.id.frgCombat_btnDamageEnemy, 1);
        assertEquals(nav.getString(R.string.dialog_enemyIsDead), dialog());
        // Player ME 12 - 10 = 2 falls to 0 from the enemy's hit of 2. This enemy does not kill, so
        // no death dialog follows.
        click(R.id.frgCombat_btnSubtractPlayerME, 10);
        click(R.id.frgCombat_btnDamagePlayer, 1);
        assertEquals("0", text(R.id.frgCombat_txtPlayerME));
        assertEquals(null, dialog());

        click(R.id.frgCombat_btnTerminate, 1);
        fight("104"); // two wolves, kill=true, PE 8 and 6
        // Damage 2 + 6 = 8 takes Lupo nero's PE from 8 to 0. With the second wolf still alive no
        // dialog opens; downing Lupo grigio's PE of 6 then shows the all-dead dialog.
        click(R.id.frgCombat_btnAddPlayerDamage, 6);
        click(R.id.frgCombat_btnDamageEnemy, 1);
        assertEquals("0", text(R.id.frgCombat_txtEnemyPE));
        assertEquals(null, dialog());
        click(R.id.frgCombat_btnDamageEnemy2, 1);
        assertEquals(nav.getString(R.string.dialog_enemyAreDead), dialog());
        // PE 18 - 16 = 2, and the next hit takes the rest. These enemies kill, so the
        // character-dead dialog opens.
        click(R.id.frgCombat_btnSubtractPlayerPE, 16);
        click(R.id.frgCombat_btnDamagePlayer, 1);
        assertEquals(nav.getString(R.string.dialog_characterIsDeadByEF), dialog());
    }

    @Test
    public void twoEnemiesSwitchSecondDamageAndRoundForBoth() {
        fight("104");
        assertEquals(View.VISIBLE, nav.findViewById(R.id.frgCombat_btnSwitchEnemy).getVisibility());
        assertEquals(View.VISIBLE, nav.findViewById(R.id.frgCombat_layDamageEnemy2).getVisibility());
        // The second wolf gets its own damage button, labelled with its name, while the page shows
        // the first wolf.
        assertEquals("Assegna il danno a Lupo grigio", text(R.id.frgCombat_btnDamageEnemy2));
        assertEquals("Lupo nero", text(R.id.frgCombat_txtEnemyName));
        // Lupo grigio's PE goes 6 - 2 = 4 while the shown Lupo nero keeps 8. Switching shows each
        // enemy's own values, and the valor change on Lupo grigio leaves Lupo nero at 5.
        click(R.id.frgCombat_btnDamageEnemy2, 1);
        assertEquals("8", text(R.id.frgCombat_txtEnemyPE));
        click(R.id.frgCombat_btnSwitchEnemy, 1);
        assertEquals("Lupo grigio 4", text(R.id.frgCombat_txtEnemyName) + " " + text(R.id.frgCombat_txtEnemyPE));
        click(R.id.frgCombat_btnSubtractEnemyValor, 1);
        assertEquals("3", text(R.id.frgCombat_txtEnemyValor));
        click(R.id.frgCombat_btnSwitchEnemy, 1);
        assertEquals("Lupo nero 5", text(R.id.frgCombat_txtEnemyName) + " " + text(R.id.frgCombat_txtEnemyValor));

        // The round counter is shared by both enemies. By round 3 a Lupo nero turn trigger has
        // fired, and round 4 fires Lupo grigio's. Going back down and up again fires neither a
        // second time.
        click(R.id.frgCombat_btnAddRound, 2);
        assertEquals("Il lupo nero ulula alla luna e morde con più furia.", dialog());
        click(R.id.frgCombat_btnAddRound, 1);
        assertEquals("Il lupo grigio, stremato, ti gira intorno in cerca di un varco.", dialog());
        click(R.id.frgCombat_btnSubtractRound, 3);
        click(R.id.frgCombat_btnAddRound, 3);
        assertEquals(null, dialog());
    }

    @Test
    public void endCombatPutsEnergiesBackAndShowsTheChapter() {
        fight("104");
        // The wolf's hit lowers the combat PE to 16, and ME goes 12 + 1 = 13. The sheet keeps its
        // 18 until combat ends.
        click(R.id.frgCombat_btnDamagePlayer, 1);
        click(R.id.frgCombat_btnAddPlayerME, 1);
        assertEquals(18, sheet(AbilityType.PHYSICAL_ENERGY));
        click(R.id.frgCombat_btnTerminate, 1);
        assertEquals(16, sheet(AbilityType.PHYSICAL_ENERGY));
        assertEquals(13, sheet(AbilityType.MENTAL_ENERGY));
        assertEquals(View.VISIBLE, nav.findViewById(R.id.actNavigator_incChapter).getVisibility());
        assertEquals(View.GONE, nav.findViewById(R.id.actNavigator_incCombat).getVisibility());
        // With combat over, changing chapter opens no exit alert, unlike in the next test.
        NavigatorMenu.goToChapter(nav, "105");
        assertEquals(null, dialog());
    }

    @Test
    public void leavingTheChapterInAFightShowsTheExitAlert() {
        fight("104");
        NavigatorMenu.goToChapter(nav, "105");
        assertEquals(nav.getString(R.string.dialog_combatExitAlert), dialog());
    }

    @Test
    public void tutorialButtonOpensTheTutorialAtTheCombatPage() {
        fight("104");
        // Clears earlier started intents so the next one read is the tutorial's.
        shadowOf(nav).clearNextStartedActivities();
        click(R.id.frgCombat_btnTutorial, 1);
        Intent intent = shadowOf(nav).getNextStartedActivity();
        assertEquals(Activity_Tutorial.class.getName(), intent.getComponent().getClassName());
        Activity_Tutorial tutorial = Robolectric.buildActivity(Activity_Tutorial.class, intent).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.actTutorial_pgrTutorial);
        // Built from that intent, the tutorial's pager stands at item 3.
        assertEquals(3, pager.getCurrentItem());
    }
}

/*
 * Checks the sheet's rules beneath the UI: BaseValue bounds, the two time dials of SheetUi, energy
 * changes, and how CharacterSheet reads and writes XML. Each test starts from a Navigator with a
 * new Aldren profile. The dial and energy tests change that profile's AppState.currentSheet. The
 * XML tests parse the profile store's raw Aldren template into separate sheets.
 */
package it.daltevio.tenebra1;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.lesson.AbilityType;
import it.daltevio.tenebra1.lesson.BaseValue;
import it.daltevio.tenebra1.lesson.CharacterSheet;
import it.daltevio.tenebra1.lesson.Item;
import it.daltevio.tenebra1.lesson.ItemType;
import it.daltevio.tenebra1.lesson.ValueMode;
import it.daltevio.tenebra1.ui.SheetUi;
import it.daltevio.tenebra1.util.XmlUtils;
import it.daltevio.tenebra2.R;

/** The rules the sheet rests on: value bounds, dials, the sheet's XML and its additions. */
@RunWith(RobolectricTestRunner.class)
public class SheetRulesTest {

    private Activity_Navigator nav;
    private String template;

    @Before
    public void setUp() {
        TestApp.reset();
        nav = TestApp.navigatorWithProfile("Regole", "Aldren");
        // Keeps the last template whose text names Aldren, to use as raw input for the XML tests.
        for (String sheet : AppState.getProfileStore(nav).getSheetTemplates())
            if (sheet.contains("id=\"Aldren\""))
                template = sheet;
    }

    private static int actual(CharacterSheet sheet, AbilityType type) {
        return sheet.getAbility(type).getBaseValue(ValueMode.ACTUAL).getValue();
    }

    /**
     * Each call builds a new sheet from the XML root element, bound to the Navigator's context.
     */
    private CharacterSheet load(String xml) { return new CharacterSheet(nav, XmlUtils.parseRootElement(xml)); }

    @Test
    public void baseValueStaysWithinItsBounds() {
        // Bounds are 1 and 3. Three steps either way stop at the bound, and setValue(9) returns
        // the clamped 3 instead of 9.
        BaseValue value = new BaseValue(1, 3, 2);
        for (int i = 0; i < 3; i++)
            value.increment();
        assertEquals(3, value.getValue());
        for (int i = 0; i < 3; i++)
            value.decrement();
        assertEquals(1, value.getValue());
        assertEquals(3, value.setValue(9));
    }

    @Test
    public void dialsWrapAndClamp() {
        CharacterSheet sheet = AppState.currentSheet;
        // The first dial clamps at 12 on add, so adding 20 gives 12. Then 12 − 1 = 11, and a
        // rotating add of 3 goes past 12 and wraps to a value low enough that subtracting 5 stops
        // at 0.
        SheetUi.adjustTimeDial(nav, 20, "add");
        assertEquals(12, sheet.getTicks());
        SheetUi.adjustTimeDial(nav, 1, "subtract");
        SheetUi.adjustTimeDial(nav, 3, "addrotate");
        SheetUi.adjustTimeDial(nav, 5, "subtract");
        assertEquals(0, sheet.getTicks());
        // The second dial tops out at 9. A rotating add of 1 from 9 wraps to 0, and 4 − 6 clamps
        // at 0.
        SheetUi.adjustSecondTimeDial(nav, 20, "add");
        assertEquals(9, sheet.getTicks2());
        SheetUi.adjustSecondTimeDial(nav, 1, "addrotate");
        assertEquals(0, sheet.getTicks2());
        SheetUi.adjustSecondTimeDial(nav, 4, "add");
        SheetUi.adjustSecondTimeDial(nav, 6, "subtract");
        assertEquals(0, sheet.getTicks2());
    }

    @Test
    public void energyAddAboveInitialShowsItsNote() {
        // Physical energy goes from 18 to 20, above its initial value. The add is kept, and a
        // combat note dialog explains it.
        SheetUi.applyEnergyChange(nav, "physical_energy", 2, "add");
        assertEquals(20, actual(AppState.currentSheet, AbilityType.PHYSICAL_ENERGY));
        assertEquals(nav.getString(R.string.dialog_condActualValueGreaterExt, nav.getString(R.string.txt_PhysicalEnergy)),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlgCombatNotes_txtNote)).getText().toString());
    }

    @Test
    public void sheetXmlRoundTripKeepsWhatTheSheetAdded() {
        // The template's starting values are checked before any change, so the round trip begins
        // from a known sheet.
        CharacterSheet sheet = load(template);
        assertEquals(3, actual(sheet, AbilityType.FATE_TOT));
        assertEquals(0, actual(sheet, AbilityType.EXPERIENCE_TOT));
        assertEquals(0, actual(sheet, AbilityType.LIGHT));
        assertEquals(0, actual(sheet, AbilityType.DARKENSS));
        assertEquals(0, actual(sheet, AbilityType.ABYSS));
        sheet.getAbility(AbilityType.FATE_TOT).getBaseValue(ValueMode.ACTUAL).setValue(7);
        sheet.getAbility(AbilityType.DARKENSS).getBaseValue(ValueMode.ACTUAL).setValue(2);
        // The note's text holds characters that XML must escape.
        sheet.getObjects(ItemType.NOTE).add(new Item(ItemType.NOTE, "Nota", "a < b & c"));

        String xml = sheet.toXml(nav);
        CharacterSheet again = load(xml);
        // Writing the reloaded sheet gives the identical string, so a read followed by a write
        // loses nothing the sheet added.
        assertEquals(xml, again.toXml(nav));
        assertEquals(7, actual(again, AbilityType.FATE_TOT));
        assertEquals(2, actual(again, AbilityType.DARKENSS));
        assertEquals("a < b & c", again.getObjects(ItemType.NOTE).get(0).getText());
    }

    @Test
    public void anotherLanguageRefreshesItemsFromTheBook() {
        // Makes a French copy of the template: language fr, the dagger renamed, and an added rope
        // whose id starts with rnd_.
        String french = template.replace("language=\"it\"", "language=\"fr\"")
                .replace("name=\"Pugnale\" quantity=\"1\">Danno 2.", "name=\"Poignard\" quantity=\"1\">Dégâts 2.")
                .replace("<objectlist id=\"item\">", "<objectlist id=\"item\"><object id=\"rnd_obj_1\" type=\"item\" originaltype=\"item\" name=\"Corde\">Longue.</object>");
        CharacterSheet sheet = load(french);
        Item dagger = sheet.getObjects(ItemType.WEAPON).get(0);
        // The dagger keeps its book id and gets its Italian name and text back. The rnd_ rope
        // keeps its own name, and the sheet switches to Italian.
        assertEquals("pugnale", dagger.getId());
        assertEquals("Pugnale", dagger.getName());
        assertEquals("Danno 2.", dagger.getText());
        assertEquals("Corde", sheet.getObjects(ItemType.ITEM).get(0).getName());
        assertEquals("it", sheet.getLanguage());

        // When the sheet is already marked Italian, the French name stays, so items are refreshed
        // only when the sheet's language differs.
        assertEquals("Poignard", load(french.replace("language=\"fr\"", "language=\"it\""))
                .getObjects(ItemType.WEAPON).get(0).getName());
    }
}

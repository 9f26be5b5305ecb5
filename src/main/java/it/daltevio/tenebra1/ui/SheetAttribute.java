/*
 * Ties each character-sheet text view id to its label string and its AbilityType, and keeps two
 * static lookups so code can go from a clicked view id or an ability type back to the matching
 * constant. The lookups are filled once when the class loads, from every constant.
 */
package it.daltevio.tenebra1.ui;

import android.util.SparseArray;

import it.daltevio.tenebra1.lesson.AbilityType;
import it.daltevio.tenebra2.R;

import java.util.HashMap;

public enum SheetAttribute {
    VALOR(R.id.frgSheet_txtValor, R.string.txt_Valor, AbilityType.VALOR),
    KNOWLEDGE(R.id.frgSheet_txtKnowledge, R.string.txt_Knowledge, AbilityType.KNOWLEDGE),
    CRAFT(R.id.frgSheet_txtCraft, R.string.txt_Craft, AbilityType.CRAFT),
    MENTAL_ENERGY(R.id.frgSheet_txtMe, R.string.txt_MentalEnergy, AbilityType.MENTAL_ENERGY),
    PHYSICAL_ENERGY(R.id.frgSheet_txtPe, R.string.txt_PhysicalEnergy, AbilityType.PHYSICAL_ENERGY),
    FATE(R.id.frgSheet_txtFate, R.string.txt_Fate, AbilityType.FATE),
    EXPERIENCE(R.id.frgSheet_txtExperience, R.string.txt_Experience, AbilityType.EXPERIENCE),
    PROTECTION(R.id.frgSheet_txtProtection, R.string.txt_Protection, AbilityType.PROTECTION),
    DAMAGE(R.id.frgSheet_txtDamage, R.string.txt_Damage, AbilityType.DAMAGE),
    MONEY(R.id.frgSheet_txtMoney, R.string.txt_Money, AbilityType.MONEY),
    FOOD(R.id.frgSheet_txtFood, R.string.txt_Food, AbilityType.FOOD),
    /**
     * The constant name and the ability differ here: MAX_ITEMS uses AbilityType.ITEMS with the
     * backpack label.
     */
    MAX_ITEMS(R.id.frgSheet_txtMaxItems, R.string.txt_Backpack, AbilityType.ITEMS),
    LIGHT(R.id.frgSheet_txtLight, R.string.txt_Light, AbilityType.LIGHT),
    DARKNESS(R.id.frgSheet_txtDarkness, R.string.txt_Darkness, AbilityType.DARKENSS),
    ABYSS(R.id.frgSheet_txtAbyss, R.string.txt_Abyss, AbilityType.ABYSS);

    private int viewId;
    private int labelId;
    private AbilityType attribute;

    /**
     * SparseArray keys the int view ids without boxing.
     */
    private static final SparseArray<SheetAttribute> byViewId = new SparseArray<SheetAttribute>();
    private static final HashMap<AbilityType, SheetAttribute> byAttribute = new HashMap<AbilityType, SheetAttribute>();
    static {
        // The maps cannot be filled from the constructor, since enum constants are built before
        // static fields are initialized; this block runs after both. Each shown constant has its
        // own view id and ability, so neither map loses an entry to an overwrite.
        for (SheetAttribute attribute : SheetAttribute.values()) {
            byViewId.put(attribute.getViewId(), attribute);
            byAttribute.put(attribute.getAttribute(), attribute);
        }
    }

    private SheetAttribute(int viewId, int labelId, AbilityType attribute) {
        this.viewId = viewId;
        this.labelId = labelId;
        this.attribute = attribute;
    }

    /**
     * Returns null for a view id that is not one of the sheet fields.
     */
    public static SheetAttribute fromViewId(int viewId) {
        return byViewId.get(viewId);
    }

    /**
     * Returns null for an ability type that has no sheet field, or for a null key.
     */
    public static SheetAttribute fromAttribute(AbilityType attribute) {
        return byAttribute.get(attribute);
    }

    public int getViewId() {
        return viewId;
    }

    public int getLabelId() {
        return labelId;
    }

    public AbilityType getAttribute() {
        return attribute;
    }
}

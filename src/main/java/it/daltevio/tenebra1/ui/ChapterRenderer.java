/*
 * Turns a chapter's XML, read from the profile store, into a vertical run of views: each element
 * child becomes a title, a paragraph with clickable spans, or an action button, and the history
 * screen becomes one row per entry. Every view takes its pixel size from the AppState font
 * dimension and its typeface from AppState.fontName, so a redraw after a settings change picks
 * them up. Buttons act through SheetUi, CombatManager and Dialogs. The static item cache is shared
 * by all instances and keyed by chapter id and node position.
 */
package it.daltevio.tenebra1.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.app.Combatant;
import it.daltevio.tenebra1.app.PageEntry;
import it.daltevio.tenebra1.app.PageHistory;
import it.daltevio.tenebra1.lesson.AbilityType;
import it.daltevio.tenebra1.lesson.Item;
import it.daltevio.tenebra1.util.GravitySpannableString;
import it.daltevio.tenebra1.util.PlainClickableSpan;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra1.util.TextViewFontHelper;
import it.daltevio.tenebra1.util.XmlUtils;
import it.daltevio.tenebra2.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Draws a chapter of the book, or the page history, into a LinearLayout. Text follows the font
 * settings of AppState (size, name) and the justified preference.
 */
public class ChapterRenderer {

    private static final int COLOR_TEXT = Color.BLACK;
    private static final int COLOR_DISABLED = Color.rgb(117, 117, 117);
    private static final int COLOR_LINK = Color.rgb(21, 67, 140);
    private static final int COLOR_WORD = Color.rgb(27, 94, 32);

    // The items offered by the take buttons of the chapter drawn last, by position in the
    // chapter. Drawing the same chapter again (e.g. after a font change) finds the same Item, so
    // AppState.isSeen still knows it was taken.
    private static String itemsChapter = null;
    /**
     * Keys are indexes in the chapter's getChildNodes list, text nodes included, so they hold only
     * while the chapter XML stays the same: a take at child index 5 always maps to key 5.
     */
    private static HashMap<Integer, Item> chapterItems = new HashMap<Integer, Item>();

    /**
     * Adds the chapter's children in order: the summary as title, each p as text with links to
     * chapters and glossary words, and one button for each take, fight, experience, energy and
     * time. Throws if the chapter is not in the book.
     */
    public void renderChapter(LinearLayout layout, final Context context, String id) {
        // The chapter is parsed afresh on every call, so each render rebuilds all views and
        // listeners; only the Items in chapterItems outlive it.
        Element chapter = XmlUtils.parseRootElement(AppState.getProfileStore(context).getChapter(id));

        // Switching to another chapter drops the old Items, while redrawing the same id, e.g. "12"
        // after a font change, reuses them.
        if (!id.equals(itemsChapter)) {
            itemsChapter = id;
            chapterItems.clear();
        }

        NodeList children = chapter.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            // Text and comment nodes between elements, such as indentation whitespace, are
            // skipped, and tags not listed below add nothing.
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE)
                continue;

            Element element = (Element) children.item(i);
            String tag = element.getTagName();

            // The take button receives the child index i, not a count of takes, as its cache key.
            if (tag.equals("summary"))
                layout.addView(createTitle(context, SystemUtils.trimWhitespace(element.getTextContent())));
            else if (tag.equals("p"))
                layout.addView(createParagraph(context, element));
            else if (tag.equals("take"))
                layout.addView(createTakeButton(context, element, id, i));
            else if (tag.equals("fight"))
                layout.addView(createFightButton(context, element));
            else if (tag.equals("experience"))
                layout.addView(createExperienceButton(context, element));
            else if (tag.equals("energy"))
                layout.addView(createEnergyButton(context, element));
            else if (tag.equals("time"))
                layout.addView(createTimeButton(context, element));
        }
    }

    /**
     * One row for each history entry, oldest first; entries recorded while the history was off
     * are grey. A tap offers the history options for that entry.
     */
    public void renderHistory(LinearLayout layout, final Context context) {
        ArrayList<PageEntry> entries = PageHistory.getEntries();

        for (int i = 0; i < entries.size(); i++) {
            // Final copies for the listener; index is the entry's position in the list as read
            // now, and that is what showHistoryJump receives.
            final PageEntry entry = entries.get(i);
            final int index = i;

            String text = entry.pageName;
            // A missing or empty title leaves only the page name, e.g. "12"; otherwise the row
            // reads "12 - " followed by the title.
            if (entry.title != null && !entry.title.equals(""))
                text = text + " - " + entry.title;

            TextView row = createText(context, text);
            row.setTextColor(entry.enabled ? COLOR_TEXT : COLOR_DISABLED);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialogs.showHistoryJump(context, entry.pageName, index);
                }
            });

            layout.addView(row);
        }
    }

    // ==========================================================================
    // TEXT
    // ==========================================================================

    private float getFontSize(Context context) {
        // getDimension returns the dimension in pixels for the current display, which is why every
        // setTextSize here uses COMPLEX_UNIT_PX: the default sp unit would scale it a second time.
        return context.getResources().getDimension(AppState.fontDimen);
    }

    private TextView createText(Context context, CharSequence text) {
        TextView view = new TextView(context);

        // SPANNABLE keeps the paragraphs' clickable, style and colour spans in the TextView.
        view.setText(text, TextView.BufferType.SPANNABLE);
        view.setTextColor(COLOR_TEXT);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSize(context));
        TextViewFontHelper.setFont(view, AppState.fontName, context);

        // Half the font size goes above and below, truncated to int: a 33 px font gets 16 px on
        // each side.
        int padding = (int) (getFontSize(context) / 2);
        view.setPadding(0, padding, 0, padding);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return view;
    }

    private TextView createTitle(Context context, String summary) {
        TextView view = createText(context, summary);

        // Titles are 1.3 times the body size (32 px becomes 41.6 px), bold over the font already
        // set, and centred.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSize(context) * 1.3f);
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
        view.setGravity(Gravity.CENTER_HORIZONTAL);

        return view;
    }

    private TextView createParagraph(Context context, Element paragraph) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        appendContent(context, paragraph, builder);

        TextView view = createText(context, new GravitySpannableString(builder));
        // Without LinkMovementMethod the ClickableSpans would be drawn but would not react to
        // taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());

        // setJustificationMode exists only from API 26; older systems keep the default unjustified
        // layout whatever the preference says.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            view.setJustificationMode(AppState.preferences.getTextJustified()
                    ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE);

        return view;
    }

    /**
     * Appends the text of the node's children; a link opens the chapter it names, a word opens the
     * glossary entry of its entry attribute.
     */
    private void appendContent(final Context context, Node parent, SpannableStringBuilder builder) {
        // Works recursively. Text and CDATA are appended as they are, link and word become styled
        // clickable ranges, and any other element adds only its children's text with no style of
        // its own, so nested markup inside a p is flattened.
        NodeList nodes = parent.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);

            if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                builder.append(node.getNodeValue());
                continue;
            }

            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;

            Element element = (Element) node;
            // start marks where this element's text begins, so the spans cover exactly the text
            // appended for it.
            int start = builder.length();

            if (element.getTagName().equals("link")) {
                // The target is the trimmed link text, while the shown text keeps its spacing: a
                // link containing " 27 " shows " 27 " and opens "27".
                final String target = SystemUtils.trimWhitespace(element.getTextContent());

                builder.append(element.getTextContent());
                // A link gets four spans over the same range: clickable, bold, underline and
                // COLOR_LINK. A word gets clickable, italic and COLOR_WORD.
                setSpans(builder, start, new PlainClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        NavigatorMenu.goToChapter(context, target);
                    }
                }, new StyleSpan(Typeface.BOLD), new UnderlineSpan(), new ForegroundColorSpan(COLOR_LINK));
            } else if (element.getTagName().equals("word")) {
                final String entry = XmlUtils.getAttributeOrNull(element, "entry");

                builder.append(element.getTextContent());
                setSpans(builder, start, new PlainClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Dialogs.showGlossaryEntry(context, entry);
                    }
                }, new StyleSpan(Typeface.ITALIC), new ForegroundColorSpan(COLOR_WORD));
            } else {
                // A link or word nested deeper inside another element is still reached here and
                // styled.
                appendContent(context, element, builder);
            }
        }
    }

    private void setSpans(SpannableStringBuilder builder, int start, Object... spans) {
        for (Object span : spans)
            builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // ==========================================================================
    // BUTTONS
    // ==========================================================================

    private Button createButton(Context context, String label) {
        Button button = new Button(context);

        button.setText(label);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSize(context));
        TextViewFontHelper.setFont(button, AppState.fontName, context);
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return button;
    }

    private void reportError(Context context, Exception e) {
        ErrorReporter.sendErrorReport(context.getString(R.string.error_reading), SystemUtils.getCallerName(), e, context);
    }

    private int getIntAttribute(Element element, String attribute, int defaultValue) {
        // The default goes through a string and is parsed back. A missing attribute gives the
        // default, while a non-numeric value throws NumberFormatException during drawing.
        return Integer.parseInt(XmlUtils.getAttributeOrDefault(element, attribute, Integer.toString(defaultValue)));
    }

    /**
     * The object goes into the sheet (multi: the quantity dialog asks first) once: the offered
     * Item is then marked seen and the button disabled.
     */
    private Button createTakeButton(final Context context, Element element, final String chapterId, int position) {
        final String objectId = XmlUtils.getAttributeOrNull(element, "object");
        final int quantity = getIntAttribute(element, "quantity", 1);
        // Only the exact value "true" turns multi on.
        final boolean multi = "true".equals(XmlUtils.getAttributeOrNull(element, "multi"));

        // Reusing the cached Item keeps its identity across redraws, so the isSeen checks below
        // still match it.
        Item offered = chapterItems.get(position);
        if (offered == null) {
            offered = new Item(objectId, quantity, chapterId);
            chapterItems.put(position, offered);
        }
        final Item item = offered;

        Button button = createButton(context, context.getString(R.string.reading_btnTake, item.getName(), quantity));
        // A button drawn for an Item already taken starts disabled.
        button.setEnabled(!AppState.isSeen(item));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The check is repeated at tap time, so an Item already taken through another
                    // view of the same chapter is not given again.
                    if (AppState.isSeen(item))
                        return;

                    // The Item is marked seen and the button disabled before the sheet is touched,
                    // so a failure while adding still leaves the button spent.
                    AppState.markSeen(item);
                    v.setEnabled(false);

                    // a new Item each time, so the sheet never holds the offered one twice
                    Item taken = new Item(objectId, quantity, chapterId);

                    // With multi, the quantity dialog receives the new Item; otherwise it goes
                    // straight into the sheet.
                    if (multi)
                        Dialogs.showMultiObjects(context, taken);
                    else
                        SheetUi.addItem(taken);
                } catch (Exception e) {
                    reportError(context, e);
                }
            }
        });

        return button;
    }

    /**
     * Starts a fight with fresh enemies: enemy as AppState.primaryEnemy, enemy2 (if any) as
     * AppState.secondaryEnemy.
     */
    private Button createFightButton(final Context context, Element element) {
        final String enemyId = XmlUtils.getAttributeOrNull(element, "enemy");
        final String enemy2Id = XmlUtils.getAttributeOrNull(element, "enemy2");

        String label;
        if (enemy2Id == null)
            label = context.getString(R.string.reading_btnFight, new Combatant(enemyId).getName());
        else
            label = context.getString(R.string.reading_btnFightTwo, new Combatant(enemyId).getName(),
                    new Combatant(enemy2Id).getName());

        Button button = createButton(context, label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The button stays enabled, so every tap starts the fight again with new enemy
                    // objects. A missing enemy2 sets secondaryEnemy to null, clearing one left
                    // from an earlier fight.
                    AppState.primaryEnemy = new Combatant(enemyId);
                    AppState.secondaryEnemy = enemy2Id == null ? null : new Combatant(enemy2Id);
                    CombatManager.start(context, AppState.primaryEnemy);
                } catch (Exception e) {
                    reportError(context, e);
                }
            }
        });

        return button;
    }

    private Button createExperienceButton(final Context context, Element element) {
        // The value defaults to 1 point. The button disables itself on the first tap, and a redraw
        // creates it enabled again.
        final int value = getIntAttribute(element, "value", 1);

        Button button = createButton(context, context.getString(R.string.reading_btnExperience, value));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                SheetUi.addExperience(context, value);
            }
        });

        return button;
    }

    private Button createEnergyButton(final Context context, Element element) {
        final String ability = XmlUtils.getAttributeOrNull(element, "ability");
        // The value defaults to 0 and the action to "add".
        final int value = getIntAttribute(element, "value", 0);
        final String action = XmlUtils.getAttributeOrDefault(element, "action", "add");

        SheetAttribute attribute = SheetAttribute.fromAttribute(AbilityType.fromKey(ability));
        // An ability key with no SheetAttribute is shown as the raw key.
        String name = attribute == null ? ability : context.getString(attribute.getLabelId());

        String label;
        // Any action other than "maximize" and "add" gets the subtract label, and the action
        // string reaches SheetUi.applyEnergyChange unchanged.
        if (action.equals("maximize"))
            label = context.getString(R.string.reading_btnEnergyMaximize, name);
        else if (action.equals("add"))
            label = context.getString(R.string.reading_btnEnergyAdd, name, value);
        else
            label = context.getString(R.string.reading_btnEnergySubtract, name, value);

        Button button = createButton(context, label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    v.setEnabled(false);
                    SheetUi.applyEnergyChange(context, ability, value, action);
                } catch (Exception e) {
                    reportError(context, e);
                }
            }
        });

        return button;
    }

    /**
     * dial "2" moves the second time dial, anything else the first one.
     */
    private Button createTimeButton(final Context context, Element element) {
        final int value = getIntAttribute(element, "value", 1);
        final String action = XmlUtils.getAttributeOrDefault(element, "action", "add");
        final boolean secondDial = "2".equals(XmlUtils.getAttributeOrNull(element, "dial"));
        int dial = secondDial ? 2 : 1;

        String label;
        // "reset" and "subtract" have their own labels and anything else reads as add; the label
        // numbers the dial 1 or 2.
        if (action.equals("reset"))
            label = context.getString(R.string.reading_btnTimeReset, dial);
        else if (action.equals("subtract"))
            label = context.getString(R.string.reading_btnTimeSubtract, dial, value);
        else
            label = context.getString(R.string.reading_btnTimeAdd, dial, value);

        Button button = createButton(context, label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled on the first tap; a redraw of the chapter shows it enabled again.
                v.setEnabled(false);
                if (secondDial)
                    SheetUi.adjustSecondTimeDial(context, value, action);
                else
                    SheetUi.adjustTimeDial(context, value, action);
            }
        });

        return button;
    }
}

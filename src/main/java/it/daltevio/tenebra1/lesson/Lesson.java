/*
 * Holds lesson records parsed from XML strings supplied by the profile store and keeps them in one
 * static list shared by every caller. loadLessons builds that list once. Later calls return the
 * same objects with their active flag cleared, so callers mark lessons active afterwards and then
 * use the static index helpers. Those helpers scan the shared list and throw NullPointerException
 * if loadLessons has not run yet.
 */
package it.daltevio.tenebra1.lesson;

import android.content.Context;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.util.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class Lesson {

    private String id;
    private String basedOn;
    private String title;
    private String text;
    private boolean active;
    private Boolean enabled;
    private Boolean locked;
    private boolean selected = false;

    /**
     * Null until the first loadLessons call; after that the same list and objects are reused.
     */
    private static ArrayList<Lesson> lessons;

    private Lesson(String basedOn, String id, String title, String text, Boolean locked, Boolean enabled) {
        this.basedOn = basedOn;
        this.id = id;
        this.title = title;
        this.text = text;
        this.active = false;
        this.locked = locked;
        this.enabled = enabled;
    }

    /**
     * Parse all lessons from the stored XML definitions on the first call and return them
     * as a list of Lesson objects; later calls reset the active flag of every lesson.
     *
     * @return list of Lesson objects
     */
    public static ArrayList<Lesson> loadLessons(Context context) {

        if (Lesson.lessons == null) {
            Lesson lesson;
            Lesson.lessons = new ArrayList<Lesson>();

            ArrayList<String> raw = AppState.getProfileStore(context).getTalents();
            for (int i = 0; i < raw.size(); i++) {
                Element xmlDoc = XmlUtils.parseRootElement(raw.get(i));
                String title = XmlUtils.getAttributeOrNull(xmlDoc, "title");
                String id = XmlUtils.getAttributeOrNull(xmlDoc, "id");
                // Title, id, locked and enabled come from root attributes; text and basedOn come
                // from the content of the first child with that tag.
                String text = XmlUtils.getFirstChildByTag(xmlDoc, "text").getTextContent();
                String basedOn = XmlUtils.getFirstChildByTag(xmlDoc, "basedOn").getTextContent();
                String lockedStr = XmlUtils.getAttributeOrNull(xmlDoc, "locked");
                String enabledStr = XmlUtils.getAttributeOrNull(xmlDoc, "enabled");
                lesson = new Lesson(
                        basedOn,
                        id,
                        title,
                        text,
                        lockedStr == null ? false : Boolean.parseBoolean(lockedStr),
                        enabledStr == null ? true : Boolean.parseBoolean(enabledStr));
                Lesson.lessons.add(lesson);
            }

        } else {
            // Reusing the cached objects keeps selected and every parsed value; only active is
            // cleared.
            for (int i = 0; i < Lesson.lessons.size(); i++)
                Lesson.lessons.get(i).setActive(false);
        }
        return Lesson.lessons;
    }

    /**
     * Return index of the first lesson which is marked as active.
     *
     * @return active lesson index, or -1 if none
     */
    public static int firstActiveIndex() {
        return Lesson.activeIndexFrom(0);
    }

    /**
     * Return index of the first lesson which is marked as active, starting to
     * search forward from a given index.
     *
     * @return next active lesson index, or -1 if none
     * @see #firstActiveIndex()
     */
    public static int activeIndexFrom(int fromIdx) {

        int idx = -1;

        // Example: with active flags [false, true, true], activeIndexFrom(0) gives 1,
        // activeIndexFrom(2) gives 2 and activeIndexFrom(3) gives -1; a negative fromIdx makes get
        // throw.
        for (int i = fromIdx; i < lessons.size(); i++) {
            if (lessons.get(i).isActive()) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Return index of the last lesson that is marked as active.
     *
     * @return active lesson index, or -1 if none
     */
    public static int lastActiveIndex() {
        // On an empty list this passes -1, the loop body never runs and -1 is returned.
        return lastActiveIndexFrom(lessons.size() - 1);
    }

    /**
     * Return index of the last lesson which is marked as active, starting to
     * search backward from a given index.
     *
     * @return previous active lesson index, or -1 if none
     * @see #lastActiveIndex()
     */
    public static int lastActiveIndexFrom(int fromIdx) {

        int idx = -1;

        // fromIdx must be below the list size or get throws; with flags [true, false, false],
        // lastActiveIndexFrom(2) walks 2, 1, 0 and returns 0.
        for (int i = fromIdx; i > -1; i--) {
            if (lessons.get(i).isActive()) {
                idx = i;
                break;
            }
        }

        return idx;
    }

    public String getBasedOn() {
        return this.basedOn;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public Boolean getEnabled() {
        return this.enabled;
    }

    public String getId() {
        return this.id;
    }

    public Boolean getLocked() {
        return this.locked;
    }

    public String getText() {
        return this.text;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSelected(boolean select) {
        this.selected = select;
    }

}

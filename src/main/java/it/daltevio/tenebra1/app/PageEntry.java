/*
 * Holds one page in the reading history: its relative path, whether it counts as selected when
 * history is saved, and the title shown for it.
 */
package it.daltevio.tenebra1.app;

public class PageEntry {
	
	// ==================================================
	// FIELDS
	// ==================================================

	public String pageName;

	public boolean enabled;

	public String title;

	// ==================================================
	// CONSTRUCTOR
	// ==================================================

	public PageEntry(String relPath, boolean enabled, String titolo) {

		this.pageName = relPath;
		this.enabled = enabled;
		this.title = titolo;
	}	
}

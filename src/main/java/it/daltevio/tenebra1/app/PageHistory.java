/*
 * Keeps one process-wide reading history as static state. It holds an ordered list of page entries
 * plus a current page path that is tracked apart from the list. New entries take whatever enabled
 * flag is in force when they are added, so toggling the flag affects only later entries.
 */
package it.daltevio.tenebra1.app;

import java.util.ArrayList;

public class PageHistory {

	private static ArrayList<PageEntry> entries = new ArrayList<PageEntry>();

	private static String currentPage;

	/**
	 * Copied into each entry by addEntry. saveSelectedPages later writes out only the entries
	 * added while this flag was true.
	 */
	private static boolean enabled = true;

	public static void addEntry(String relPath, String title) {

		entries.add(new PageEntry(relPath, enabled, title));
	}

	public static void clear() {

		entries.clear();

		currentPage = null;
	}

	public static int getCount() {

		return entries.size();
	}

	public static PageEntry getLastEntry() {

		// Returns null rather than throwing when the history is empty.
		if (!entries.isEmpty())
			return entries.get(entries.size() - 1);
		else
			return null;
	}

	public static boolean isEnabled() {

		return enabled;
	}

	public static void setCurrentPage(String relPath) {

		currentPage = relPath;
	}

	public static String getCurrentPage() {

		return currentPage;
	}

	public static void setEnabled(boolean val) {

		enabled = val;
	}

	public static void removeLast() {

		// At least one entry is always kept: with zero or one entry nothing is removed.
		if (PageHistory.getCount() < 2)
			return;

		entries.remove(PageHistory.getCount() - 1);
	}

	public static void removeAfter(int idx) {

		int count = PageHistory.getCount();

		// repeatedly removes the entry right after 'idx', once for every
		// entry that follows it, so that all entries after 'idx' are deleted.

		for (int i = count, j = idx + 1; i > j; i--)
			entries.remove(idx + 1);
	}

	/**
	 * Returns the live list, so changes made through it alter the history directly.
	 */
	public static ArrayList<PageEntry> getEntries() {

		return entries;
	}
}

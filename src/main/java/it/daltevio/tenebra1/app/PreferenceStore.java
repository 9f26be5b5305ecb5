/*
 * Wraps the app's default SharedPreferences with typed getters and setters, one key per setting,
 * each reopening the store and committing on write. The font name, text size and language getters
 * fill in a default the first time, from the screen size class or the system locale, and persist
 * it so later reads find a stored value. As a change listener it pushes text size and font name
 * changes into AppState and refreshes the summaries shown on the settings screen. That screen must
 * be handed in through setSettingsScreen before any summary update or change event arrives.
 */
package it.daltevio.tenebra1.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;

import it.daltevio.tenebra1.Activity_Settings;
import it.daltevio.tenebra1.ui.Dialogs;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra2.R;

import java.util.Locale;

public class PreferenceStore implements SharedPreferences.OnSharedPreferenceChangeListener {

	// ==========================================================================
	// FIELDS
	// ==========================================================================

	Context context = null;

	/**
	 * The summary updaters and the language-change dialog read this, so it must be set before they
	 * run.
	 */
	Activity_Settings.SettingsFragment settingsScreen = null;

	// ==========================================================================
	// CONSTRUCTOR
	// ==========================================================================

	public PreferenceStore(Context context) {

		this.context = context;
	}

	// ==========================================================================
	// PUBLIC METHODS :: ACCESS
	// ==========================================================================

	public String getApiPassword() {

		// Returns an empty string when nothing has been stored under the key; the user getter
		// below behaves the same way.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getString("pref_apiPwd", "");
	}

	public String getApiUser() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getString("pref_apiUser", "");
	}

	public String getFontName() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// A null default marks a name that was never stored, which triggers the screen-based
		// default below.
		String fontName = prefs.getString("pref_fontName", null);

		if (fontName == null) {

			// classi di schermo: 0 smartphone, 1 tablet 7'', 2 tablet 10''.

			int sizeClass = SystemUtils.getScreenSizeClass(context);

			int resID = -1;

			// Both tablet classes share one font name; only the size default tells 7-inch and
			// 10-inch tablets apart.
			if (sizeClass == 1 || sizeClass == 2)
				resID = R.string.param_initialFontNameTablet;
			else if (sizeClass == 0)
				resID = R.string.param_initialFontNameSmartphone;

			fontName = context.getString(resID);

			// Persisting the default means this branch runs only on the first read.
			setFontName(fontName);
		}

		return fontName;
	}

	public int getTextSize() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// The size is kept as a string, and "-1" marks a value that was never stored.
		String fontSize = prefs.getString("pref_textSize", "-1");

		// Throws NumberFormatException if the stored string is not an integer.
		int iFontSize = Integer.parseInt(fontSize);

		if (iFontSize == -1) {

			// classi di schermo: 0 smartphone, 1 tablet 7'', 2 tablet 10''.

			int sizeClass = SystemUtils.getScreenSizeClass(context);

			int resID = -1;

			// For example, size class 2 picks the 10-inch tablet resource, whose string is parsed
			// and then stored, so later calls skip this branch.
			if (sizeClass == 1)
				resID = R.string.param_initialFontSizeTablet7;
			else if (sizeClass == 2)
				resID = R.string.param_initialFontSizeTablet10;
			else if (sizeClass == 0)
				resID = R.string.param_initialFontSizeSmartphone;

			iFontSize = Integer.parseInt(context.getString(resID));

			setTextSize(iFontSize);
		}

		// The value is an index into the font arrays (font_points in AppState, font_dimensionText
		// here), not a point size.
		return iFontSize;
	}

	public String getLanguage() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// ritorna il linguaggio impostato nelle preferenze; se non trovato
		// provvede ad inizializzare le preferenze con il linguaggio trovato nel
		// sistema.

		String language = prefs.getString("pref_language", null);

		if (language == null) {

			// Locale.getDefault().getLanguage() gives a language code such as "fr", which is
			// compared with the resource codes below.
			language = Locale.getDefault().getLanguage();

			// sono accettati solo francese e italiano; altrimenti si usa
			// l'italiano.

			if (!language.equals(context.getString(R.string.language_codeFR))
					&& !language
							.equals(context.getString(R.string.language_codeIT)))

				language = context.getString(R.string.language_codeIT);

			// Stored so the system locale is consulted only on the first read.
			setLanguage(language);
		}

		return language;
	}

	public Boolean getNecklace() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Returns false while the key has never been written. AppState.initialize turns the result
		// into the YES or NO necklace state.
		return prefs.getBoolean("pref_Necklace", false);
	}

	public boolean getTextJustified() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getBoolean("pref_textJustified", false);
	}

	// ==========================================================================
	// PUBLIC METHODS :: UPDATE
	// ==========================================================================

	public void setApiPassword(String value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("pref_apiPwd", value);

		// commit() writes synchronously and returns a success flag that is not checked; every
		// setter in this class commits the same way.
		editor.commit();
	}

	public void setApiUser(String value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("pref_apiUser", value);

		editor.commit();
	}

	public void setFontName(String value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("pref_fontName", value);

		editor.commit();
	}

	public void updateFontSummary() {

		// aggiorna il nome nelle impostazioni (pref_fontName).

		String fontName = null;

		// Maps the internal font id held in AppState to its display name by comparing it with six
		// resource pairs. An id that matches none leaves the summary null.
		if(AppState.fontName.equals(context.getString(R.string.fnt_font00)))
			fontName = context.getString(R.string.fnt_fontName00);
		else if(AppState.fontName.equals(context.getString(R.string.fnt_font01)))
			fontName = context.getString(R.string.fnt_fontName01);
		else if(AppState.fontName.equals(context.getString(R.string.fnt_font02)))
			fontName = context.getString(R.string.fnt_fontName02);
		else if(AppState.fontName.equals(context.getString(R.string.fnt_font03)))
			fontName = context.getString(R.string.fnt_fontName03);
		else if(AppState.fontName.equals(context.getString(R.string.fnt_font04)))
			fontName = context.getString(R.string.fnt_fontName04);
		else if(AppState.fontName.equals(context.getString(R.string.fnt_font05)))
			fontName = context.getString(R.string.fnt_fontName05);
		else
			fontName = null;

		// Looks the setting up by key so that its summary line shows the display name.
		Preference pref = settingsScreen.findPreference("pref_fontName");

		pref.setSummary(fontName);
	}

	public void setTextSize(int value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();

		// Stored as a string, the same form that getTextSize and onSharedPreferenceChanged parse
		// back.
		editor.putString("pref_textSize", Integer.toString(value));

		editor.commit();
	}

	public void updateTextSizeSummary() {

		// aggiorna il nome nelle impostazioni (pref_textSize).

		int fontSize = getTextSize();

		Resources res = context.getResources();

		TypedArray fonts = res.obtainTypedArray(R.array.font_dimensionText);

		// Falls back to 0 if the array entry is not a resource.
		int sizeLabel = fonts.getResourceId(fontSize, 0);

		Preference pref = settingsScreen.findPreference("pref_textSize");

		// This overload of setSummary takes a string resource id rather than text.
		pref.setSummary(sizeLabel);

		// recycle() hands the TypedArray back to the system, so it must not be used afterwards.
		fonts.recycle();
	}

	public void setLanguage(String value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("pref_language", value);

		editor.commit();
	}

	public void updateLanguageSummary(String language) {

		String languageNice = null;

		// Null means the language currently held by AppState. EN is recognised here although
		// this store's getLanguage never picks it as a default.
		if (language == null)
			language = AppState.getLanguage();

		// Maps a language code to its display label; any other code clears the summary.
		if (language.equals(context.getString(R.string.language_codeIT)))
			languageNice = context.getString(R.string.language_it);
		else if (language.equals(context.getString(R.string.language_codeFR)))
			languageNice = context.getString(R.string.language_fr);
		else if (language.equals(context.getString(R.string.language_codeEN)))
			languageNice = context.getString(R.string.language_en);
		else
			languageNice = null;

		Preference pref = settingsScreen.findPreference("pref_language");

		pref.setSummary(languageNice);
	}

	// ==========================================================================
	// PUBLIC METHODS :: LISTENER
	// ==========================================================================

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
			String prefKey) {

		// Only these three keys react and all others are ignored. The size is read from the
		// event's preferences and applied to AppState before the summary is refreshed.
		if (prefKey.equals("pref_textSize")) {

			String fontSize = sharedPrefs.getString(prefKey, "");

			// An absent key yields "" here, which parseInt rejects with NumberFormatException.
			int iFontSize = Integer.parseInt(fontSize);

			AppState.setFontSize(context, iFontSize);

			updateTextSizeSummary();
		}

		if (prefKey.equals("pref_fontName")) {

			String fontName = sharedPrefs.getString(prefKey, "");

			// AppState.fontName must be updated before updateFontSummary runs, because that method
			// reads it.
			AppState.setFontName(context, fontName);

			updateFontSummary();
		}

		if (prefKey.equals("pref_language")) {

			// The new language is only shown in the summary and announced by a dialog. AppState
			// keeps its current language, because initialize reads this preference only while that
			// language is still null.
			String language = sharedPrefs.getString("pref_language", null);

			updateLanguageSummary(language);

			Dialogs.showSimpleMessage(settingsScreen.getActivity(),
					context.getString(R.string.dialog_languageChange));
		}
	}

	public void setSettingsScreen(Activity_Settings.SettingsFragment screen) {

		// Summary updates and the language dialog depend on this screen being set.
		settingsScreen = screen;
	}

	public void markErrorEmailSent(Boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("pref_errorEmail", true);

		editor.commit();
	}

	public void setNecklace(Boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();

		// AppState.initialize reads this flag to choose between the YES and NO necklace states.
		editor.putBoolean("pref_Necklace", value);

		editor.commit();
	}

	public void setTextJustified(Boolean value) {
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("pref_textJustified", value);

		editor.commit();
	}
}

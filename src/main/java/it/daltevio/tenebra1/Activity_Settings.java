/*
 * Shows the app's preferences from R.xml.preferences in a PreferenceFragment placed over the
 * content view. While the fragment is resumed, it registers AppState.preferences as its settings
 * screen and as a listener on the default SharedPreferences, then refreshes the summaries. onPause
 * unregisters the listener, so change events reach the store only while the screen is visible. Up
 * returns to the main menu with CLEAR_TOP.
 */
package it.daltevio.tenebra1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.ui.ErrorReporter;
import it.daltevio.tenebra1.util.LocaleHelper;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra2.R;

/**
 * Settings screen: text size, font, language and justified text (res/xml/preferences). The
 * settings are saved in the default SharedPreferences; while the screen is shown, AppState's
 * PreferenceStore listens to them, applies the changes and writes the summaries.
 */
public class Activity_Settings extends Activity {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.createLocalizedContext(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {

			super.onCreate(savedInstanceState);
			setTitle(R.string.title_activitySettings);

			// recover the state of the app (the preference store)
			AppState.recoverState(this, false);

			// show the settings; a recreated activity gets its fragment back from the manager
			if (savedInstanceState == null)
				getFragmentManager().beginTransaction()
						.replace(android.R.id.content, new SettingsFragment()).commit();

			//activate title button
			getActionBar().setDisplayHomeAsUpEnabled(true);

		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_settings), SystemUtils.getCallerName(), e, this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// up goes back to the main menu
		if (item.getItemId() == android.R.id.home) {
			Intent goToHome = new Intent(this, Activity_MainMenu.class);
			// If a main menu is in the task, CLEAR_TOP closes this screen and any above it to
			// reach that menu; otherwise a new main menu starts.
			goToHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(goToHome);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The preference list. While resumed it is AppState.preferences' settings screen and that
	 * store listens to the default SharedPreferences.
	 */
	public static class SettingsFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}

		@Override
		public void onResume() {
			super.onResume();
			try {
				// register with the store, then show the current values
				AppState.preferences.setSettingsScreen(this);
				// Registered after setSettingsScreen, so the store is given the screen before it
				// can receive any change event.
				PreferenceManager.getDefaultSharedPreferences(getActivity())
						.registerOnSharedPreferenceChangeListener(AppState.preferences);

				// The summaries are written from the current values, which may have changed while
				// the listener was off.
				AppState.preferences.updateTextSizeSummary();
				AppState.preferences.updateFontSummary();
				AppState.preferences.updateLanguageSummary(null);

			} catch (Exception e) {
				ErrorReporter.sendErrorReport(getString(R.string.error_settings), SystemUtils.getCallerName(), e, getActivity());
			}
		}

		@Override
		public void onPause() {
			// no summaries to update while the screen is not shown
			PreferenceManager.getDefaultSharedPreferences(getActivity())
					.unregisterOnSharedPreferenceChangeListener(AppState.preferences);
			super.onPause();
		}
	}
}

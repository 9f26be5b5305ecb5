/*
 * The start screen wires five buttons to the Navigator, Settings and Credits screens and to the
 * new-game and fast-start dialogs, plus a menu item for the Glossary. onCreate stores this
 * activity in AppState.mainMenu before AppState.recoverState runs, so a profile loaded during
 * recovery can call setProfileLoaded back on it. onDestroy clears that reference. The Continue
 * button shows the loaded profile's name and is disabled while no profile is loaded.
 */
package it.daltevio.tenebra1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.ui.Dialogs;
import it.daltevio.tenebra1.ui.ErrorReporter;
import it.daltevio.tenebra1.util.LocaleHelper;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra2.R;

/**
 * The launcher: continue the loaded profile, start a new game or a fast start, open settings and
 * credits. It registers itself in AppState while alive, so that loading or deleting a profile
 * updates the Continue button.
 */
public class Activity_MainMenu extends Activity {

	// enables Continue, showing the profile's name, when a profile is loaded
	public void setProfileLoaded(boolean loaded, String name) {
		Button btnContinue = findViewById(R.id.actMainMenu_btnContinue);

		// called before the layout is set: the state is applied once it is
		if (btnContinue == null)
			return;

		// Example: loaded true with name N enables the button and fills mainMenu_btnContinueFmt
		// with N. Loaded false disables it and restores the plain label, ignoring name, so null is
		// fine there.
		btnContinue.setEnabled(loaded);

		if (loaded)
			btnContinue.setText(getString(R.string.mainMenu_btnContinueFmt, name));
		else
			btnContinue.setText(R.string.mainMenu_btnContinue);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.createLocalizedContext(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {

			super.onCreate(savedInstanceState);
			setTitle(R.string.title_activityMainMenu);

			// save reference to the class
			AppState.mainMenu = this;

			// The layout must be set before setProfileLoaded and recoverState run, otherwise the
			// Continue button lookup gives null and the update is skipped.
			setContentView(R.layout.activity_mainmenu);

			// Starts from the disabled state; the calls below enable the button when a profile
			// turns out to be loaded.
			setProfileLoaded(false, null);

			// initialize the app, and load the last used profile if there is one (loadProfile
			// calls setProfileLoaded)
			AppState.recoverState(this, true);

			// a profile already in memory (recovery skipped) shows as well
			if (AppState.currentProfile != null)
				setProfileLoaded(true, AppState.currentProfile.getName());

			findViewById(R.id.actMainMenu_btnContinue).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							openActivity(Activity_Navigator.class);
						}
					});

			findViewById(R.id.actMainMenu_btnNewGame).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							Dialogs.confirmNewGame(Activity_MainMenu.this);
						}
					});

			findViewById(R.id.actMainMenu_btnFastStart).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							Dialogs.showFastStart(Activity_MainMenu.this);
						}
					});

			findViewById(R.id.actMainMenu_btnSettings).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							openActivity(Activity_Settings.class);
						}
					});

			findViewById(R.id.actMainMenu_btnCredits).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							openActivity(Activity_Credits.class);
						}
					});

		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_mainMenu), SystemUtils.getCallerName(), e, this);
		}
	}

	/**
	 * Shared by the Continue, Settings and Credits buttons; a failed launch is reported rather
	 * than escaping the click handler.
	 */
	private void openActivity(Class<?> target) {
		try {
			startActivity(new Intent(this, target));
		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_mainMenu), SystemUtils.getCallerName(), e, this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the inflated menu appear.
		getMenuInflater().inflate(R.menu.menu_mainmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == R.id.mnuMainMenu_itmGlossary) {
				Intent i = new Intent(this, Activity_Glossary.class);
				// The "MAIN" extra makes the Glossary's Up return here instead of to the
				// Navigator.
				i.putExtra("GLOSSARY_HOME", "MAIN");
				startActivity(i);
				return true;
			}
		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_mainMenu), SystemUtils.getCallerName(), e, this);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		try {
			// Drops the static reference set in onCreate, unless a newer main menu has already
			// replaced it.
			if (AppState.mainMenu == this)
				AppState.mainMenu = null;
			super.onDestroy();
		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_mainMenu), SystemUtils.getCallerName(), e, this);
		}
	}
}

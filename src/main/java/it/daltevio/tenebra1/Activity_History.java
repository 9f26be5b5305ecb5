package it.daltevio.tenebra1;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.app.PageHistory;
import it.daltevio.tenebra1.ui.ChapterRenderer;
import it.daltevio.tenebra1.ui.ErrorReporter;
import it.daltevio.tenebra1.ui.ToastUtils;
import it.daltevio.tenebra1.util.LocaleHelper;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra2.R;

/**
 * Shows the page history; it registers itself in AppState while alive and turns history recording
 * off when shown.
 */
public class Activity_History extends Activity {
	
	// show history method
	public void showHistory() {
		// try to render
		try {
			// get the layout, and render history
			LinearLayout layout = findViewById(R.id.frgChapter_layContent);
			// Cleared first so a font-size change redraws the list instead of appending a second
			// copy.
			layout.removeAllViews();
			new ChapterRenderer().renderHistory(layout, this);
		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_history), SystemUtils.getCallerName(), e, this);
		}
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.createLocalizedContext(base));
	}

	// change font size event
	public void onChangeFontSize(View v) {
		// try to change the font size
		try {
			// change text size
			AppState.changeFontSize(this, v);
			// update the page
			showHistory();
		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_history), SystemUtils.getCallerName(), e, this);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			
			super.onCreate(savedInstanceState);
			setTitle(R.string.title_activityHistory);
			
			// recover the state of the app
			AppState.recoverState(this, true);
			
			// save reference to the class
			AppState.history = this;
			
			// set the base layout
			setContentView(R.layout.fragment_chapter);

			//activate title button
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_history), SystemUtils.getCallerName(), e, this);
		}
	}

	@Override
	protected void onDestroy() {
		// try to destroy
		try {
			// Drops the static reference set in onCreate so the destroyed activity is not
			// reachable from AppState; done before super.onDestroy.
			AppState.history = null;
			super.onDestroy();
		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_history), SystemUtils.getCallerName(), e, this);
		}
	}	
	
	@Override
	protected void onResume() {
		// try to render
		try {
			// History is rendered before recording is turned off, so it shows every page recorded
			// up to this visit.
			super.onResume();
			
			// update history
			showHistory();
			
			// if history is enabled, disable it and warn the user
			if (PageHistory.isEnabled()){
				// disabled history
				PageHistory.setEnabled(false);
				// The toast appears only when recording was on, so later visits stay silent.
				ToastUtils.showMessage(this, getString(R.string.toast_historyDisabled));
			}
		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_history), SystemUtils.getCallerName(), e, this);
		}
	}
}

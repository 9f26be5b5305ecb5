package it.daltevio.tenebra1;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.ui.ChapterRenderer;
import it.daltevio.tenebra1.ui.ErrorReporter;
import it.daltevio.tenebra1.util.LocaleHelper;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra2.R;

/**
 * Shows the credits chapter; each entry point reports failures through ErrorReporter instead of
 * letting them propagate.
 */
public class Activity_Credits extends Activity {
	
	// show credits method
	public void showCredits() {
		// try to render the chapter
		try {
			// get the layout and render credits
			LinearLayout layout = findViewById(R.id.frgChapter_layContent);
			// Cleared first so a font-size change redraws the chapter instead of appending a
			// second copy.
			layout.removeAllViews();
			new ChapterRenderer().renderChapter(layout, this, "CREDITS");
		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_credits), SystemUtils.getCallerName(), e, this);
		}
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.createLocalizedContext(base));
	}

	// change font size event
	public void onChangeFontSize(View v) {
		// try to update the measure
		try {
			// change text size
			AppState.changeFontSize(this, v);
			// refresh the page
			showCredits();
		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_credits), SystemUtils.getCallerName(), e, this);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate is inside the try, so a failure there, or a missing action bar, is
		// reported rather than thrown.
		try {
			
			super.onCreate(savedInstanceState);
			setTitle(R.string.title_activityCredits);
			
			// recover the state of the app
			AppState.recoverState(this, true);
			
			// get the layout
			setContentView(R.layout.fragment_chapter);

			//activate title button
			getActionBar().setDisplayHomeAsUpEnabled(true);

		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_credits), SystemUtils.getCallerName(), e, this);
		}
	}

	@Override
	protected void onResume() {
		try {
			// Rendering on every resume means the content always reflects the current font size.
			super.onResume();
			// show credits
			showCredits();
		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_credits), SystemUtils.getCallerName(), e, this);
		}
	}
}

/*
 * Displays one asset image fitted to the screen. onCreate reads three intent extras: MAP_MODE
 * picks the title, BLACK turns the root layout black, and IMAGE_ZOOM_SOURCE names the asset that
 * BitmapUtils loads, with the display's pixel size as bounds. Up simply finishes, returning to
 * whichever screen started this one.
 */
package it.daltevio.tenebra1;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.ImageView;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.ui.BitmapUtils;
import it.daltevio.tenebra1.ui.ErrorReporter;
import it.daltevio.tenebra1.util.LocaleHelper;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra2.R;

/**
 * Shows the asset named by the intent extra IMAGE_ZOOM_SOURCE, fitted to the screen; with BLACK
 * true on a black background, with MAP_MODE true titled as the map. Up closes it.
 */
public class Activity_ImageZoom extends Activity {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.createLocalizedContext(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {

			super.onCreate(savedInstanceState);

			// recover the state of the app
			AppState.recoverState(this, true);

			// Both boolean extras default to false when absent, giving the plain zoom title and
			// the layout's own background.
			boolean mapMode = getIntent().getBooleanExtra("MAP_MODE", false);
			setTitle(mapMode ? R.string.title_activityMap : R.string.title_activityImageZoom);

			setContentView(R.layout.activity_imagezoom);

			//activate title button
			getActionBar().setDisplayHomeAsUpEnabled(true);

			if (getIntent().getBooleanExtra("BLACK", false))
				findViewById(R.id.actImageZoom_layRoot).setBackgroundColor(Color.BLACK);

			// The display's width and height in pixels are passed to loadBitmap as the size to
			// load the image for.
			DisplayMetrics metrics = SystemUtils.getDisplayMetrics(this);
			ImageView image = findViewById(R.id.actImageZoom_imgImage);
			image.setImageBitmap(BitmapUtils.loadBitmap(this, getIntent().getStringExtra("IMAGE_ZOOM_SOURCE"),
					metrics.widthPixels, metrics.heightPixels));

		} catch (Exception e) {
			// A missing source or a failed load is reported here rather than thrown out of
			// onCreate.
			ErrorReporter.sendErrorReport(getString(R.string.error_imageZoom), SystemUtils.getCallerName(), e, this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}

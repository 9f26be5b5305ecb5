/*
 * Provides a view id, a timestamp to the second and a drawable, choosing the framework call by API
 * level.
 */
package it.daltevio.tenebra1.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small view helpers that hide differences between API levels.
 */
public class ViewUtils {

	// used below API 17, where View.generateViewId does not exist; the ids stay under
	// 0x00FFFFFF, as the framework's do, so they never clash with aapt's 0x7f...... ids.
	private static final AtomicInteger nextId = new AtomicInteger(1);

	public static int generateViewId() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			return View.generateViewId();

		while (true) {
			int result = nextId.get();
			int next = result + 1;
			// The compare-and-set retry gives concurrent callers distinct ids; once 0x00FFFFFF has
			// been handed out, the counter restarts at 1.
			if (next > 0x00FFFFFF)
				next = 1;
			if (nextId.compareAndSet(result, next))
				return result;
		}
	}

	// date and time to the second, used to tell apart the names of fast-start profiles
	public static String getTimestamp() {
		// Locale.US keeps ASCII digits whatever the device language; two calls within the same
		// second return the same text.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	@SuppressWarnings("deprecation")
	public static Drawable getDrawable(Context context, int resId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return context.getDrawable(resId);

		// Below API 21, the deprecated Resources.getDrawable is the only call available.
		return context.getResources().getDrawable(resId);
	}
}

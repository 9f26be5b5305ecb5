/*
 * Shows toasts built from format strings: chapter not found, chapter opened, and a generic error.
 */
package it.daltevio.tenebra1.ui;

import android.content.Context;
import android.widget.Toast;

import it.daltevio.tenebra2.R;

/**
 * Short messages shown as toasts.
 */
public class ToastUtils {

	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	// the chapter typed or linked does not exist in the book
	public static void showChapterNotFound(Context context, String chapter) {
		showMessage(context, context.getString(R.string.toast_chapterNotFoundFmt, chapter));
	}

	// tells which chapter has just been opened
	public static void showGoToChapter(Context context, String chapter) {
		showMessage(context, context.getString(R.string.toast_goToChapterFmt, chapter));
	}

	public static void showGenericError(Context context, String message) {
		// Errors use LENGTH_LONG and stay on screen longer than the other messages, which all go
		// through showMessage with LENGTH_SHORT.
		Toast.makeText(context, context.getString(R.string.toast_genericErrorFmt, message),
				Toast.LENGTH_LONG).show();
	}
}

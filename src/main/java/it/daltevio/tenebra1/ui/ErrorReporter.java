/*
 * Logs an error and, for a live activity, shows a dialog whose send button shares a plain-text
 * report from buildReport through a chooser. Every step after logging sits inside a try that only
 * logs, so a failure while reporting never reaches the caller.
 */
package it.daltevio.tenebra1.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra2.R;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports a failure: it is always logged, and when the context is an activity that can show a
 * dialog the message is shown with an offer to send a report (message, caller, stack trace,
 * device and display data) through any app that handles ACTION_SEND. It never throws.
 */
public class ErrorReporter {

	private static final String TAG = "ErrorReporter";

	public static void sendErrorReport(String message, String caller, Exception e,
			Context context) {

		// Logged first, before any check, so a context that is not an activity still leaves a
		// trace.
		Log.e(TAG, message + " (" + caller + ")", e);

		try {
			// only a live activity can host a dialog; other contexts just log
			if (!(context instanceof Activity) || ((Activity) context).isFinishing())
				return;

			final Context ctx = context;
			// The report is built now, while the failing context is at hand, and the listener only
			// sends this captured text.
			final String report = buildReport(message, caller, e, context);

			new AlertDialog.Builder(context)
					.setTitle(R.string.errorReport_title)
					.setMessage(message)
					.setPositiveButton(R.string.errorReport_send,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										// This runs later, on the dialog's click, so a failure to
										// start the chooser is caught and logged here instead of
										// by the outer try.
										Intent send = new Intent(Intent.ACTION_SEND);
										send.setType("text/plain");
										send.putExtra(Intent.EXTRA_SUBJECT,
												ctx.getString(R.string.errorReport_subject));
										send.putExtra(Intent.EXTRA_TEXT, report);
										ctx.startActivity(Intent.createChooser(send,
												ctx.getString(R.string.errorReport_chooser)));
									} catch (Exception ex) {
										Log.e(TAG, "error report not sent", ex);
									}
								}
							})
					.setNegativeButton(R.string.errorReport_close, null)
					.show();

		} catch (Exception ex) {
			Log.e(TAG, "error dialog not shown", ex);
		}
	}

	private static String buildReport(String message, String caller, Exception e,
			Context context) {

		StringBuilder sb = new StringBuilder();
		sb.append("MESSAGE = ").append(message).append("\n");
		sb.append("CALLER = ").append(caller).append("\n\n");

		// A null exception gives a report without a stack trace; the device and display sections
		// follow either way.
		if (e != null) {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			sb.append(trace.toString()).append("\n");
		}

		sb.append(SystemUtils.getDeviceInfo());

		// display data need the window service, which a failing context may not give
		try {
			sb.append(SystemUtils.getDisplayInfo(context));
		} catch (Exception ex) {
			Log.e(TAG, "display info not available", ex);
		}

		return sb.toString();
	}
}

/*
 * Builds and shows the app's modal dialogs: confirmations, alerts, the profile list, the
 * fast-start screen, history options, glossary entries and an item quantity picker. Most dialogs
 * inflate a custom layout that shares the ids dialog_title, dialog_buttonOk and
 * dialog_buttonCancel. setTitleRes/setTitleText fill the title, and setOkButton/setCancelButton
 * and their WithCallback forms wire the buttons. Button helpers search the AlertDialog itself, so
 * every caller runs them after show(), once the dialog's window content exists. Profile screens
 * read templates and profiles from AppState's profile store and hand changes to ProfileManager.
 * Each public builder catches any exception and passes it to ErrorReporter instead of throwing.
 */
package it.daltevio.tenebra1.ui;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import it.daltevio.tenebra1.Activity_Billing;
import it.daltevio.tenebra1.Activity_Navigator;
import it.daltevio.tenebra1.Activity_Remote;
import it.daltevio.tenebra1.Activity_Tutorial;
import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.app.PageHistory;
import it.daltevio.tenebra1.app.Profile;
import it.daltevio.tenebra1.app.ProfileManager;
import it.daltevio.tenebra1.lesson.BaseValue;
import it.daltevio.tenebra1.lesson.Item;
import it.daltevio.tenebra1.util.GravitySpannableString;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra1.util.XmlUtils;
import it.daltevio.tenebra2.R;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Stateless holder of static methods; nothing is kept between calls, and each dialog lives only
 * through the listeners that capture it.
 */
public class Dialogs {
	/**
	 * Adds one radio button per profile template to the group. With fastStartOnly true, only
	 * templates whose faststart attribute is "YES" (any case) are listed. With it false,
	 * fast-start templates are added in store order and a non-fast-start one is held back and
	 * appended after the loop, so it sits below them.
	 */
	private static void addTemplateButtons(final Context context,
			RadioGroup container, LayoutInflater inflater,
			boolean fastStartOnly) {

		// Each template is an XML string; its root element carries the id, description and
		// faststart attributes read below.
		ArrayList<String> templates = AppState.getProfileStore(context)
				.getSheetTemplates();

		RadioButton btnClearSheet = null;

		for (int i = 0; i < templates.size(); i++) {
			Element defProfile = XmlUtils.parseRootElement(templates.get(i));

			// getAttributeOrNull's result is compared with equalsIgnoreCase, so "yes" and "Yes"
			// also mark a fast-start template.
			boolean fastStart = XmlUtils.getAttributeOrNull(defProfile,
					"faststart").equalsIgnoreCase("YES");

			if (fastStartOnly && !fastStart)
				continue;

			RadioButton btnTemplate = (RadioButton) inflater.inflate(
					R.layout.component_listelementprofiletemplate_padding, null);
			// RadioGroup tracks and reports the checked child by its view id, so every inflated
			// button gets a freshly generated id instead of sharing one from the layout.
			btnTemplate.setId(ViewUtils.generateViewId());

			// The label is "id: description"; with id "A1" and description "Warrior" it reads "A1:
			// Warrior".
			SpannableString txtSpan = new GravitySpannableString(String.format(
					"%s: %s",
					XmlUtils.getAttributeOrNull(defProfile, "id"),
					XmlUtils.getAttributeOrNull(defProfile,
							"description")));

			// The bold span runs from 0 to the id's length, so for "A1" (length 2) only "A1" is
			// bold and the ": description" part stays plain.
			int adjust = XmlUtils.getAttributeOrNull(defProfile, "id")
					.length();

			txtSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, adjust, 0);

			btnTemplate.setText(txtSpan, BufferType.SPANNABLE);
			// The two tags carry the template's id and its raw XML, which the profile-creation
			// handlers read back from whichever button is checked.
			btnTemplate.setTag(R.id.id_profile_name,
					XmlUtils.getAttributeOrNull(defProfile, "id"));
			btnTemplate.setTag(R.id.id_profile_template, templates.get(i));

			// Only the template at store index 0 is pre-checked, in either mode; when the
			// fastStartOnly filter skips that index, no button starts checked.
			if (i == 0)
				btnTemplate.setChecked(true);

			// Templates that are not fast-start go after the others
			if (fastStartOnly || fastStart)
				container.addView(btnTemplate);
			else
				btnClearSheet = btnTemplate;
		}

		// btnClearSheet is overwritten by each later non-fast-start template, so the one added
		// here is the last such template in store order.
		if (btnClearSheet != null)
			container.addView(btnClearSheet);
	}

	/**
	 * Asks whether to start a new game; confirming closes this dialog and opens the profile
	 * dialog, where a profile is loaded or created.
	 */
	public static void confirmNewGame(final Context context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.dialog_okcancel, null);

			builder.setView(layout);

			Dialogs.setTitleRes(context, layout,
					R.string.dialog_confirmNewGameTitle);

			final TextView txtMessage = layout
					.findViewById(R.id.dlgOkCancel_message);

			// String.format runs with no arguments, so only format escapes in the resource change
			// (for example "%%" becomes "%").
			txtMessage.setText(String.format(context.getText(
					R.string.dialog_confirmNewGameMessage).toString()));

			// The dialog is created and shown before the buttons are wired, because setOkButton
			// and setCancelButton look up the buttons through the shown dialog.
			final AlertDialog dialog = builder.create();
			dialog.show();

			// The confirmation is dismissed before showProfiles opens, so the two dialogs are
			// never stacked.
			Dialogs.setOkButton(context, dialog, R.string.dialog_buttonOk,
					new OnClickListener() {

						public void onClick(View arg0) {
							dialog.dismiss();
							Dialogs.showProfiles(context);
						}
					});

			// Passing null makes setCancelButton install a listener that only dismisses.
			Dialogs.setCancelButton(context, dialog,
					R.string.dialog_buttonCancel, null);
		} catch (Exception ex) {
			// Any failure while building the dialog is reported, not rethrown, so the caller keeps
			// running without a dialog.
			ErrorReporter.sendErrorReport(context.getString(R.string.error_dialog),
					SystemUtils.getCallerName(), ex, context);
		}

	}

	/**
	 * container is the profile's row in the profile list; it is hidden after deletion instead of
	 * rebuilding the whole list.
	 */
	private static void confirmProfileRemove(final Context context,
			final Profile profile, final LinearLayout container) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.dialog_okcancel, null);

			builder.setView(layout);

			Dialogs.setTitleRes(context, layout,
					R.string.dialog_confirmProfileRemoveTitle);

			final TextView txtMessage = layout
					.findViewById(R.id.dlgOkCancel_message);

			// The message resource takes the profile name through a single format argument.
			txtMessage.setText(String.format(context.getText(
					R.string.dialog_confirmProfileRemoveMessage).toString(),
					profile.getName()));

			final AlertDialog dialog = builder.create();
			dialog.show();

			Dialogs.setOkButton(context, dialog, R.string.dialog_buttonOk,
					new OnClickListener() {

						public void onClick(View arg0) {
							// The profile is deleted before its row is hidden and the dialog
							// closed; if deleteProfile throws, the row stays visible and the
							// dialog stays open.
							ProfileManager.deleteProfile(context, profile);
							container.setVisibility(View.GONE);
							dialog.dismiss();
						}
					});

			Dialogs.setCancelButton(context, dialog,
					R.string.dialog_buttonCancel, null);
		} catch (Exception ex) {
			ErrorReporter.sendErrorReport(context.getString(R.string.error_dialog),
					SystemUtils.getCallerName(), ex, context);
		}

	}

	/**
	 * Offers history options as radio buttons that act as soon as one is checked; there is no OK
	 * button, and position is handed on to confirmTrimHistory.
	 */
	public static void showHistoryJump(final Context context, String pageId,
			final int position) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater
					.inflate(R.layout.dialog_historyjump, null);

			builder.setView(view);

			Dialogs.setTitleRes(context, view,
					R.string.dialog_historyOptionTitle);

			final AlertDialog dialog = builder.create();
			dialog.show();

			final String PAGE_ID = pageId;

			OnCheckedChangeListener cklListener = new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// opt1 jumps to the chapter, opt2 turns page history on first and then jumps,
					// and opt3 opens a second confirmation before trimming.
					switch (checkedId) {
					case R.id.dlgHistoryJump_opt1:
						NavigatorMenu.goToChapter(context, PAGE_ID);
						break;
					case R.id.dlgHistoryJump_opt2:
						PageHistory.setEnabled(true);
						NavigatorMenu.goToChapter(context, PAGE_ID);
						break;
					case R.id.dlgHistoryJump_opt3:
						// Elimina cronologia
						Dialogs.confirmTrimHistory(context, PAGE_ID, position);
						break;
					}

					// The dialog is dismissed after any checked change, including an id matching
					// no case.
					dialog.dismiss();
				}
			};

			RadioGroup rdgOptions = view
					.findViewById(R.id.dlgHistoryJump_rdgOptions);
			rdgOptions.setOnCheckedChangeListener(cklListener);

		} catch (Exception ex) {
			ErrorReporter.sendErrorReport(
					context.getString(R.string.error_historyAction),
					SystemUtils.getCallerName(), ex, context);

		}

	}

	/**
	 * On confirmation, trims page history after position, redraws the history view and saves the
	 * current profile's selected pages.
	 */
	public static void confirmTrimHistory(final Context context,
			final String pageId, final int position) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.dialog_okcancel, null);

			builder.setView(layout);

			Dialogs.setTitleRes(context, layout,
					R.string.dialog_trimHistoryTitle);

			final TextView txtMessage = layout
					.findViewById(R.id.dlgOkCancel_message);

			txtMessage.setText(String.format(
					context.getText(R.string.dialog_trimHistoryMsg).toString(),
					pageId));

			final AlertDialog dialog = builder.create();
			dialog.show();

			Dialogs.setOkButton(context, dialog, R.string.dialog_buttonOk,
					new OnClickListener() {

						public void onClick(View arg0) {
							// Order matters: the trimmed history is shown and then persisted, so
							// the saved pages match what the user sees.
							PageHistory.removeAfter(position);
							AppState.history.showHistory();
							ProfileManager.saveSelectedPages(context,
									AppState.currentProfile);
							dialog.dismiss();
						}
					});

			Dialogs.setCancelButton(context, dialog,
					R.string.dialog_buttonCancel, null);
		} catch (Exception ex) {
			ErrorReporter.sendErrorReport(context.getString(R.string.error_dialog),
					SystemUtils.getCallerName(), ex, context);
		}
	}

	/**
	 * target is the row label in the profile list; it is updated only when ProfileManager reports
	 * that the rename succeeded.
	 */
	private static void renameProfile(final Context context,
			final Profile profile, final TextView target) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.dialog_changename, null);

			builder.setView(layout);

			Dialogs.setTitleRes(context, layout,
					R.string.dialog_profileRenameTitle);

			final TextView txtName = layout
					.findViewById(R.id.dlgChangeName_txtName);

			// The field starts with the current name, so pressing OK without edits renames the
			// profile to its own name.
			txtName.setText(profile.getName());

			final AlertDialog dialog = builder.create();
			dialog.show();

			Dialogs.setOkButton(context, dialog, R.string.dialog_buttonOk,
					new OnClickListener() {

						public void onClick(View arg0) {
							String name = txtName.getText().toString();

							// Only an exactly empty string is rejected; a name of spaces passes.
							// The dialog is dismissed in every branch, so after a toast the user
							// must reopen it to retry.
							if (name.equals(""))
								ToastUtils.showMessage(context,
										context.getString(R.string.toast_profileNotEmpty));
							else {
								// A false result is reported as a name clash through the
								// toast_profileRenameExisting message, and the label keeps the old
								// name.
								if (ProfileManager.renameProfile(context,
										profile, name))
									target.setText(name);
								else
									ToastUtils
											.showMessage(
													context,
													context.getString(R.string.toast_profileRenameExisting));
							}

							dialog.dismiss();
						}
					});

			Dialogs.setCancelButton(context, dialog,
					R.string.dialog_buttonCancel, null);
		} catch (Exception ex) {
			ErrorReporter.sendErrorReport(context.getString(R.string.error_dialog),
					SystemUtils.getCallerName(), ex, context);
		}
	}

	/**
	 * textId -1 keeps the label from the layout. A non-null callback replaces the default dismiss,
	 * so that callback must dismiss the dialog itself if it should close.
	 */
	public static void setCancelButton(Context context, final AlertDialog dialog,
			int textId, OnClickListener callback) {
		TextView txtCancel = dialog
				.findViewById(R.id.dialog_buttonCancel);

		if (textId != -1)
			txtCancel.setText(context.getString(textId));

		if (callback != null)
			txtCancel.setOnClickListener(callback);
		else {
			txtCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Unlike setCancelButton, the dialog is always dismissed after the callback, which may be
	 * null; a null text keeps the layout's label.
	 */
	public static void setCancelButtonWithCallback(Context context,
			final AlertDialog dialog, String text, final OnClickListener callback) {
		TextView txtCancel = dialog
				.findViewById(R.id.dialog_buttonCancel);

		if (text != null)
			txtCancel.setText(text);

		txtCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (callback != null)
					callback.onClick(arg0);

				dialog.dismiss();
			}
		});
	}

	/**
	 * Resolves the string resource and delegates to setTitleText.
	 */
	public static void setTitleRes(Context context, View dialogView, int titleId) {
		setTitleText(context, dialogView, context.getString(titleId));
	}

	/**
	 * Searches the inflated dialogView directly, so it works before the dialog is shown, unlike
	 * the button helpers.
	 */
	public static void setTitleText(Context context, View dialogView,
			String title) {
		TextView txtTitle = dialogView
				.findViewById(R.id.dialog_title);
		txtTitle.setText(title);
	}

	/**
	 * Same rules as setCancelButton: -1 keeps the layout text, and a given callback fully replaces
	 * the default dismiss.
	 */
	public static void setOkButton(Context context, final AlertDialog dialog,
			int textId, OnClickListener callback) {
		TextView txtOk = dialog.findViewById(R.id.dialog_buttonOk);

		if (textId != -1)
			txtOk.setText(context.getString(textId));

		if (callback != null)
			txtOk.setOnClickListener(callback);
		else {
			txtOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Runs the optional callback first and then always dismisses; a null text leaves the layout's
	 * label.
	 */
	public static void setOkButtonWithCallback(Context context,
			final AlertDialog dialog, String text, final OnClickListener callback) {
		TextView txtOk = dialog.findViewById(R.id.dialog_buttonOk);

		if (text != null)
			txtOk.setText(text);

		txtOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (callback != null)
					callback.onClick(arg0);

				dialog.dismiss();
			}
		});
	}

	/**
	 * Shows the given description in the combat-notes layout under the generic alert title, with
	 * an OK that only closes.
	 */
	public static void showCombatNote(final Context context, String description) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_combatnotes,
					null);

			builder.setView(view);

			Dialogs.setTitleRes(context, view, R.string.dialog_alert);

			final TextView txtNote = view
					.findViewById(R.id.dlgCombatNotes_txtNote);

			txtNote.setText(description);

			final AlertDialog dialog = builder.create();

			OnClickListener oclOk = new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			};

			// Shown before setOkButton so the OK button can be found through the dialog.
			dialog.show();
			Dialogs.setOkButton(context, dialog, R.string.dialog_buttonOk, oclOk);
		} catch (Exception ex) {
			ErrorReporter.sendErrorReport(context.getString(R.string.error_dialog),
					SystemUtils.getCallerName(), ex, context);
		}
	}

	/**
	 * Same combat-notes layout as showCombatNote, with the fixed combat-exit warning text.
	 */
	public static void showCombatExitAlert(final Context context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_combatnotes,
					null);

			builder.setView(view);

			Dialogs.setTitleRes(context, view, R.string.dialog_alert);

			final TextView txtNote = view
					.findViewById(R.id.dlgCombatNotes_txtNote);

			txtNote.setText(context.getString(R.string.dialog_combatExitAlert));

			final AlertDialog dialog = builder.create();

			OnClickListener oclOk = new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			};

			dialog.show();
			Dialogs.setOkButton(context, dialog, R.string.dialog_buttonOk, oclOk);
		} catch (Exception ex) {
			ErrorReporter.sendErrorReport(context.getString(R.string.error_dialog),
					SystemUtils.getCallerName(), ex, context);
		}
	}

	/**
	 * Same combat-notes layout, with the fixed combat-notes resource text.
	 */
	public static void showCombatNotes(final Context context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_combatnotes,
					null);

			builder.setView(view);

			Dialogs.setTitleRes(context, view, R.string.dialog_alert);

			final TextView txtNote = view
					.findViewById(R.id.dlgCombatNotes_txtNote);

			txtNote.setText(context.getString(R.string.dialog_combatNotes));

			final AlertDialog dialog = builder.create();

			OnClickListener oclOk = new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			};

			dialog.show();
			Dialogs.setOkButton(context, dialog, R.string.dialog_buttonOk, oclOk);
		} catch (Exception ex) {
			ErrorReporter.sendErrorReport(context.getString(R.string.error_dialog),
					SystemUtils.getCallerName(), ex, context);
		}
	}

	/**
	 * Shows a caller-supplied message in the plain OK layout under the generic alert title.
	 */
	public static void showOkMessage(final Context context, String message) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_ok, null);

			builder.setView(view);

			Dialogs.setTitleRes(context, view, R.string.dialog_alert);

			final TextView txtMessage = view
					.findViewById(R.id.dlgOk_message);

			txtMessage.setText(message);

			final AlertDialog dialog = builder.create();

			OnClickListener oclOk = new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			};

			dialog.show();
			Dialogs.setOkButton(context, dialog, R.string.dialog_buttonOk, oclOk);
		} catch (Exception ex) {
			ErrorReporter.sendErrorReport(context.getString(R.string.error_dialog),
					SystemUtils.getCallerName(), ex, context);
		}
	}

	/**
	 * Shows the fast-start screen: the "FASTSTART" chapter, the fast-start templates, font-size
	 * buttons, links to the tutorial and remote screens, a Play button that creates a profile and
	 * opens the navigator, and a menu button that only closes.
	 */
	public static void showFastStart(final Context context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ScrollView view = (ScrollView) inflater.inflate(
					R.layout.dialog_faststart, null);

			builder.setView(view);

			Dialogs.setTitleRes(context, view, R.string.dialog_faststartTitle);

			LinearLayout layContent = view
					.findViewById(R.id.dlgFastStart_layContent);
			ChapterRenderer renderer = new ChapterRenderer();

			// The chapter is rendered into layContent before the dialog is created; the font
			// listener repeats this render later.
			renderer.renderChapter(layContent, context, "FASTSTART");

			final RadioGroup rdgTemplates = view
					.findViewById(R.id.dlgFastStart_rdgTemplates);

			// true restricts the list to templates marked faststart.
			addTemplateButtons(context, rdgTemplates, inflater, true);

			final AlertDialog dialog = builder.create();

			dialog.show();

			// The cancel slot is relabelled with the menu text and only closes, returning to
			// whatever is underneath.
			Dialogs.setCancelButton(context, dialog,
					R.string.dialog_fastStartMenu, new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
						}
					});

			Dialogs.setOkButton(context, dialog, R.string.dialog_fastStartPlay,
					new OnClickListener() {

						@Override
						public void onClick(View arg0) {

							// The profile limit applies unless the necklace state is YES: with 3
							// existing profiles Play is blocked and the offer dialog shown; with 2
							// it continues. The fast-start dialog stays open.
							if (AppState.getNecklaceState() != AppState.NecklaceState.YES
									&& AppState.getProfileStore(context)
											.getProfiles().size() >= 3) {

								// The okCallback is null, so the "no thanks" button just closes;
								// the buy label sits in the cancel slot, whose callback opens the
								// billing activity before that dialog is dismissed.
								Dialogs.showOkCancelDialog(context,
										context.getString(R.string.rem_warning),
										context.getString(R.string.dialog_maxProfiles),
										context.getString(R.string.inapp_noThanks),
										null, context.getString(R.string.inapp_buy),
										new OnClickListener() {

											@Override
											public void onClick(View arg0) {
												Intent infoi = new Intent(context,
														Activity_Billing.class);

												context.startActivity(infoi);
											}
										});

								return;
							}

							// getCheckedRadioButtonId returns -1 when no template is checked, as
							// when the index-0 template was filtered out.
							int id = rdgTemplates.getCheckedRadioButtonId();

							if (id == -1) {
								ToastUtils.showMessage(context, context.getString(R.string.toast_selectTemplate));
								return;
							}

							RadioButton rdb = null;

							// Scans the group's children and stops on the first checked one; a
							// checked id was reported above, so rdb ends on a checked button.
							for (int i = 0; i < rdgTemplates.getChildCount(); i++) {
								rdb = (RadioButton) rdgTemplates.getChildAt(i);

								if (!rdb.isChecked())
									continue;

								break;
							}

							// The name is the template id, then the txt_FastStart text, then
							// ViewUtils.getTimestamp(), so profiles from the same template differ
							// by their timestamp.
							String name = rdb
									.getTag(R.id.id_profile_name)
									.toString()
									+ context
											.getString(R.string.txt_FastStart)
									+ ViewUtils.getTimestamp();

							// The new profile is built from the template XML stored in the
							// button's tag.
							ProfileManager.createProfile(context, name, rdb
									.getTag(R.id.id_profile_template).toString());

							// The navigator is started before this dialog is dismissed.
							Intent i = new Intent(context, Activity_Navigator.class);

							context.startActivity(i);
							dialog.dismiss();
						}
					});

			// Both font buttons share this listener; AppState.changeFontSize gets the clicked
			// view, and the chapter is rendered again so the new size shows.
			OnClickListener listener = new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					AppState.changeFontSize(context, arg0);

					// layContent is cleared first; without removeAllViews the re-render would
					// append a second copy of the chapter.
					LinearLayout layContent = dialog
							.findViewById(R.id.dlgFastStart_layContent);
					layContent.removeAllViews();
					ChapterRenderer renderer = new ChapterRenderer();

					// A failed re-render is ignored, which can leave the content area empty after
					// a font change.
					try {
						renderer.renderChapter(layContent, context, "FASTSTART");
					} catch (Exception e) {
					}
				}
			};

			dialog.findViewById(R.id.incFontChgr_btnFontIncrease)
					.setOnClickListener(listener);
			dialog.findViewById(R.id.incFontChgr_btnFontDecrease)
					.setOnClickListener(listener);

			dialog.findViewById(R.id.dialog_buttonGoTutorial)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent i = new Intent(context,
									Activity_Tutorial.class);
							// The TUTORIAL_HOME extra with value "MAIN" is passed to the tutorial
							// activity.
							i.putExtra("TUTORIAL_HOME", "MAIN");
							context.startActivity(i);
							dialog.dismiss();
						}
					});

			dialog.findViewById(R.id.dialog_buttonGoRemote)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent i = new Intent(context,
									Activity_Remote.class);
							context.startActivity(i);
							dialog.dismiss();
						}
					});

		} catch (Exception ex) {
			// Failures here are reported under the fast-start error message rather than the
			// generic dialog one.
			ErrorReporter.sendErrorReport(
					context.getString(R.string.error_fastStart),
					SystemUtils.getCallerName(), ex, context);
		}
	}

	/**
	 * Like showOkMessage but with a caller-given title; the OK button keeps its layout text and
	 * only dismisses.
	 */
	public static void showMessage(final Context context, String title,
			String message) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_ok, null);

			builder.setView(view);

			Dialogs.setTitleText(context, view, title);

			final TextView txtMessage = view
					.findViewById(R.id.dlgOk_message);

			txtMessage.setText(message);

			final AlertDialog dialog = builder.create();
			dialog.show();

			Dialogs.setOkButtonWithCallback(context, dialog, null, null);
		} catch (Exception ex) {
			ErrorReporter.sendErrorReport(context.getString(R.string.error_dialog),
					SystemUtils.getCallerName(), ex, context);
		}
	}

	/**
	 * Both buttons run their optional callback and then dismiss; null texts keep the layout's
	 * labels.
	 */
	public static void showOkCancelDialog(final Context context, String title,
			String message, String okText, OnClickListener okCallback,
			String cancelTxt, final OnClickListener cancelCallback) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.dialog_okcancel, null);

			builder.setView(layout);

			Dialogs.setTitleText(context, layout, title);

			TextView txtMessage = layout
					.findViewById(R.id.dlgOkCancel_message);

			txtMessage.setText(message);

			final AlertDialog dialog = builder.create();
			dialog.show();

			Dialogs.setOkButtonWithCallback(context, dialog, okText, okCallback);
			Dialogs.setCancelButtonWithCallback(context, dialog, cancelTxt,
					cancelCallback);
		} catch (Exception ex) {
			ErrorReporter.sendErrorReport(context.getString(R.string.error_dialog),
					SystemUtils.getCallerName(), ex, context);
		}
	}

	/**
	 * Looks up the glossary entry's XML by tag in the profile store and shows its name attribute
	 * as the heading and its text content as the body.
	 */
	public static void showGlossaryEntry(final Context context, String tag) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// The entry is parsed before any view is inflated, so a lookup or parse failure goes
			// to the error report and no dialog appears.
			Element entry = XmlUtils.parseRootElement(AppState
					.getProfileStore(context).getEntry(tag));

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_glossaryentry,
					null);

			builder.setView(view);

			Dialogs.setTitleRes(context, view, R.string.dialog_dictionaryEntryTitle);

			((TextView) view.findViewById(R.id.dlgGlossaryEntry_txtTitle))
					.setText(XmlUtils.getAttributeOrNull(entry, "name"));
			((TextView) view.findViewById(R.id.dlgGlossaryEntry_txtDescription))
					.setText(entry.getTextContent());

			final AlertDialog dialog = builder.create();

			OnClickListener oclOk = new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			};

			dialog.show();
			Dialogs.setOkButton(context, dialog, R.string.dialog_buttonOk, oclOk);
		} catch (Exception ex) {
			ErrorReporter.sendErrorReport(context.getString(R.string.error_dialog),
					SystemUtils.getCallerName(), ex, context);
		}
	}

	/**
	 * Uses the platform's default dialog layout; a null positive-button listener still closes the
	 * dialog, because AlertDialog dismisses after a button click.
	 */
	public static void showSimpleMessage(Context context, String message) {
		try {
			Builder alertDialogBuilder = new AlertDialog.Builder(context);

			alertDialogBuilder.setMessage(message);

			alertDialogBuilder.setPositiveButton(R.string.dialog_buttonOk, null);

			alertDialogBuilder.create().show();

		} catch (Exception ex) {
			ErrorReporter.sendErrorReport(context.getString(R.string.error_dialog),
					SystemUtils.getCallerName(), ex, context);
		}
	}

	/**
	 * Lists the existing profiles with load, rename and delete actions, plus a form that creates a
	 * profile from a chosen template; templates are all listed, fast-start ones first.
	 */
	public static void showProfiles(final Context context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.dialog_profiles, null);

			builder.setView(layout);

			Dialogs.setTitleRes(context, layout, R.string.dialog_profilesTitle);

			final RadioGroup rdgTemplates = layout
					.findViewById(R.id.dlgProfiles_rdgTemplates);

			// false lists every fast-start template, followed by one held-back non-fast-start
			// template.
			addTemplateButtons(context, rdgTemplates, inflater, false);

			final AlertDialog dialog = builder.create();

			LinearLayout container = layout
					.findViewById(R.id.dlgProfiles_layProfiles);
			// Removes any children the layout already holds, so the container shows only the rows
			// added below.
			container.removeAllViews();

			ArrayList<Profile> profiles = AppState.getProfileStore(context)
					.getProfiles();

			for (int i = 0; i < profiles.size(); i++) {
				// p and item are final per iteration, so each row's listeners act on their own
				// profile and row.
				final Profile p = profiles.get(i);

				final LinearLayout item = (LinearLayout) inflater.inflate(
						R.layout.component_listelementprofile, null);

				final TextView txtProfile = item
						.findViewById(R.id.cmpListElementProfile_txtProfile);

				txtProfile.setText(p.getName());
				txtProfile.setTag(p);

				ImageView btnDelete = item
						.findViewById(R.id.cmpListElementProfile_btnDelete);
				btnDelete.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Passing the row lets the removal confirmation hide it once the profile
						// is deleted.
						confirmProfileRemove(context, p, item);
					}
				});

				ImageView btnRename = item
						.findViewById(R.id.cmpListElementProfile_btnRename);
				btnRename.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						renameProfile(context, p, txtProfile);
					}
				});

				item.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Loading a profile closes the list through cancel().
						ProfileManager.loadProfile(context, p);
						dialog.cancel();
					}
				});

				container.addView(item);
			}

			final EditText txtName = layout
					.findViewById(R.id.dlgProfiles_txtName);

			TextView btnAdd = layout
					.findViewById(R.id.dlgProfiles_btnAddProfile);
			btnAdd.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The profile limit is checked before the name and template, so at 3 profiles
					// without necklace state YES the offer appears even when the form is empty.
					if (AppState.getNecklaceState() != AppState.NecklaceState.YES
							&& AppState.getProfileStore(context).getProfiles()
									.size() >= 3) {

						Dialogs.showOkCancelDialog(context,
								context.getString(R.string.rem_warning),
								context.getString(R.string.dialog_maxProfiles),
								context.getString(R.string.inapp_noThanks), null,
								context.getString(R.string.inapp_buy),
								new OnClickListener() {

									@Override
									public void onClick(View arg0) {
										Intent infoi = new Intent(context,
												Activity_Billing.class);

										context.startActivity(infoi);
									}
								});

						return;
					}

					int id = rdgTemplates.getCheckedRadioButtonId();

					// An empty name is reported before a missing template; both leave the dialog
					// open so the user can correct the form.
					if (txtName.getText().toString().equals("")) {
						ToastUtils.showMessage(context, context.getString(R.string.toast_profileNotEmpty));
					} else if (id == -1) {
						ToastUtils.showMessage(context, context.getString(R.string.toast_selectTemplate));
					} else {
						RadioButton rdb = null;

						for (int i = 0; i < rdgTemplates.getChildCount(); i++) {
							rdb = (RadioButton) rdgTemplates.getChildAt(i);

							if (!rdb.isChecked())
								continue;

							break;
						}

						// Creates the profile from the typed name and the checked template's XML;
						// unlike fast start, no activity is started.
						ProfileManager.createProfile(context, txtName.getText()
								.toString(), rdb.getTag(R.id.id_profile_template)
								.toString());

						dialog.dismiss();
					}
				}
			});

			dialog.show();

			// The only bottom button is the OK slot relabelled with the cancel text; it just
			// closes.
			setOkButton(context, dialog, R.string.dialog_buttonCancel,
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

		} catch (Exception ex) {
			ErrorReporter.sendErrorReport(context.getString(R.string.error_profile),
					SystemUtils.getCallerName(), ex, context);
		}
	}

	/**
	 * Resolves the message resource and shows it in the OK layout under the generic alert title.
	 */
	public static void showAlertResId(final Context context, int messageID) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_ok, null);

			builder.setView(view);

			Dialogs.setTitleRes(context, view, R.string.dialog_alert);

			// Text View
			TextView txtAlert = view
					.findViewById(R.id.dlgOk_message);

			txtAlert.setText(context.getString(messageID));

			final AlertDialog dialog = builder.create();

			OnClickListener oclOk = new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			};

			dialog.show();

			Dialogs.setOkButton(context, dialog, R.string.dialog_buttonOk, oclOk);
		} catch (Exception ex) {
			ErrorReporter.sendErrorReport(context.getString(R.string.error_dialog),
					SystemUtils.getCallerName(), ex, context);
		}
	}

	/**
	 * Asks whether to take the item in a chosen quantity; the item is added to the sheet only when
	 * "yes" is checked on OK.
	 */
	public static void showMultiObjects(final Context context, final Item item) {
		try {
			// Dialog di controllo e interazione
			Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dlgMultiObject = inflater.inflate(
					R.layout.dialog_multiobjects, null);

			builder.setView(dlgMultiObject);

			// The item's name is the dialog title.
			Dialogs.setTitleText(context, dlgMultiObject, item.getName());

			// Quantità
			final BaseValue value = new BaseValue(1, 99, 1);

			TextView txtValue = dlgMultiObject
					.findViewById(R.id.dlgMultiobject_txtValue);
			txtValue.setText(Integer.toString(value.getValue()));

			final TextView fTxtValue = txtValue;

			OnClickListener oclAddAndSub = new OnClickListener() {

				@Override
				public void onClick(View view) {
					// Both buttons share this listener and are told apart by view id; the label is
					// refreshed after either press.
					switch (view.getId()) {
					case R.id.dlgMultiobject_btnAdd:
						value.increment();
						break;
					case R.id.dlgMultiobject_btnSubtract:
						value.decrement();
						break;
					}

					fTxtValue.setText(Integer.toString(value.getValue()));
				}
			};

			ImageView btnSubtract = dlgMultiObject
					.findViewById(R.id.dlgMultiobject_btnSubtract);
			btnSubtract.setOnClickListener(oclAddAndSub);

			ImageView btnAdd = dlgMultiObject
					.findViewById(R.id.dlgMultiobject_btnAdd);
			btnAdd.setOnClickListener(oclAddAndSub);

			// Scelta quantità
			final RadioButton choiceYes = dlgMultiObject
					.findViewById(R.id.dlgMultiObjects_choiceYes);
			final RadioButton choiceNo = dlgMultiObject
					.findViewById(R.id.dlgMultiObjects_choiceNo);

			final View valueLayout = dlgMultiObject
					.findViewById(R.id.dlgMultiobject_layValue);

			final View quantityLabel = dlgMultiObject
					.findViewById(R.id.dlgMultiObjects_lblQuantity);

			// Starts on "no" with the quantity controls hidden, so OK without a choice adds
			// nothing.
			choiceNo.setChecked(true);
			valueLayout.setVisibility(View.GONE);
			quantityLabel.setVisibility(View.GONE);

			OnClickListener choiceListener = new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Click listeners on each button, not a group listener, show or hide the
					// quantity row.
					switch (arg0.getId()) {
					case R.id.dlgMultiObjects_choiceYes:
						valueLayout.setVisibility(View.VISIBLE);
						quantityLabel.setVisibility(View.VISIBLE);
						break;
					case R.id.dlgMultiObjects_choiceNo:
						valueLayout.setVisibility(View.GONE);
						quantityLabel.setVisibility(View.GONE);
						break;
					}
				}
			};

			choiceYes.setOnClickListener(choiceListener);
			choiceNo.setOnClickListener(choiceListener);

			final AlertDialog dialog = builder.create();

			dialog.show();

			OnClickListener callback = new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// setQuantity runs before SheetUi.addItem, so the item is added with the
					// chosen count; with "no" checked the item is left unchanged.
					if (choiceYes.isChecked()) {
						item.setQuantity(value.getValue());
						SheetUi.addItem(item);
					}

					dialog.dismiss();
				}
			};

			Dialogs.setOkButton(context, dialog, R.string.dialog_buttonOk, callback);
		} catch (Exception ex) {
			ErrorReporter.sendErrorReport(context.getString(R.string.error_dialog),
					SystemUtils.getCallerName(), ex, context);
		}
	}

}

/*
 * Handles the navigator screen's options menu: onMenuItemSelected maps each item id to a static
 * helper that starts an activity, shows a dialog, or changes shared state held in AppState and
 * PageHistory. The helpers all work through static AppState fields (the navigator activity, the
 * two dice icons, the history icon and the navigator callback), so AppState must have these set
 * before a menu item is handled. Chapter jumps go through goToChapter, which both the
 * go-to-chapter dialog and goToPreviousChapter feed. Most helpers catch their own exceptions and
 * hand them to ErrorReporter, so failures do not leave the menu callback.
 */
package it.daltevio.tenebra1.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.daltevio.tenebra1.Activity_Billing;
import it.daltevio.tenebra1.Activity_Glossary;
import it.daltevio.tenebra1.Activity_History;
import it.daltevio.tenebra1.Activity_ImageZoom;
import it.daltevio.tenebra1.Activity_MainMenu;
import it.daltevio.tenebra1.Activity_Navigator;
import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.app.PageHistory;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra2.R;

public class NavigatorMenu {

    /**
     * Returns true when the item was handled and false for unknown ids, so the caller can pass
     * those on. The id is read in its own try: a failure there returns false, while a failure
     * inside a handled case is reported and still returns true.
     */
    public static boolean onMenuItemSelected(final Context context, MenuItem item) {
        int itemId;
        try {
            itemId = item.getItemId();
            // The glossary is opened but the item is reported as not handled
            if (itemId == R.id.mnuMainMenu_itmGlossary) {
                Intent i_Glossary = new Intent(AppState.navigator, Activity_Glossary.class);
                i_Glossary.putExtra("GLOSSARY_HOME", "NAVIGATOR");
                AppState.navigator.startActivity(i_Glossary);
                return false;
            }
        } catch (Exception e) {
            ErrorReporter.sendErrorReport(context.getString(R.string.error_actionmenu), SystemUtils.getCallerName(), e, context);
            return false;
        }
        try {
            switch (itemId) {
                case R.id.mnuNavigator_itmHome:
                    Intent i_mainMenu = new Intent(AppState.navigator,Activity_MainMenu.class);
                    AppState.navigator.startActivity(i_mainMenu);
                    // Finishing after starting the main menu closes the navigator, so going back
                    // from the main menu does not return to this page.
                    AppState.navigator.finish();
                    break;
                case R.id.mnuNavigator_itmGoChapter:
                    showGoToChapterDialog(context);
                    break;
                // Both roll items reach rollDice, which picks the icon from the item id.
                case R.id.mnuNavigator_itmDiceRoller1:
                case R.id.mnuNavigator_itmDiceRoller2:
                    rollDice(context, item);
                    break;
                case R.id.mnuNavigator_itmChangeRoller1:
                case R.id.mnuNavigator_itmChangeRoller2:
                    showChangeDiceDialog(context, item);
                    break;
                case R.id.mnuNavigator_itmMap:
                    // The map opens only when the necklace state is YES; any other state shows a
                    // dialog whose buy button opens Activity_Billing.
                    if (AppState.getNecklaceState() == AppState.NecklaceState.YES) {
                        Intent i_ImageZoom = new Intent(context, Activity_ImageZoom.class);
                        i_ImageZoom.putExtra("IMAGE_ZOOM_SOURCE", context.getString(R.string.map));
                        i_ImageZoom.putExtra("MAP_MODE", true);
                        i_ImageZoom.putExtra("BLACK", true);
                        context.startActivity(i_ImageZoom);
                    } else {
                        Dialogs.showOkCancelDialog(context, context.getString(R.string.rem_warning), context.getString(R.string.dialog_mapNotAllowed), context.getString(R.string.inapp_noThanks), null, context.getString(R.string.inapp_buy),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent i_Store = new Intent(context, Activity_Billing.class);
                                        context.startActivity(i_Store);
                                    }
                                });
                    }
                    break;
                case R.id.mnuNavigator_itmHistory:
                    openHistory(context);
                    break;
                case R.id.mnuNavigator_itmEnableDisableHistory:
                    toggleHistory(item);
                    break;
                case R.id.mnuNavigator_itmPreviousChapter:
                    goToPreviousChapter(context);
                    break;
                default:
                    return false;
            }
        } catch (Exception e) {
            ErrorReporter.sendErrorReport(context.getString(R.string.error_actionmenu), SystemUtils.getCallerName(), e, context);
        }
        return true;
    }

    /**
     * Both dice items share this dialog. The item id decides which dice icon is read and changed.
     */
    public static void showChangeDiceDialog(final Context context, final MenuItem item) {
        // Every failure while building or showing the dialog is reported and the dialog is simply
        // not shown.
        try {
            // Instantiate dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_changedice, null);
            builder.setView(view);

            // Set title
            Dialogs.setTitleRes(context, view, R.string.dialog_changeDiceRollerTitle);

            // Get current dice value
            DiceIcon diceIcon = item.getItemId() == R.id.mnuNavigator_itmChangeRoller1 ? AppState.firstDiceIcon : AppState.secondDiceIcon;
            // The icon's drawable level is taken as the dice count in use and mapped to the option
            // whose radio button is pre-checked.
            DiceCountOption currentOption = DiceCountOption.fromNumber(diceIcon.getLevel());

            ((RadioButton)view.findViewById(currentOption.getResId())).setChecked(true);

            // The dialog holder is final so the listener below can dismiss it.
            final AlertDialog dialog = builder.create();
            dialog.show();

            RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The dice icon is picked again from the item when a choice is made. Choosing a
                    // count stops any spin and closes the dialog.
                    DiceIcon diceIcon = item.getItemId() == R.id.mnuNavigator_itmChangeRoller1 ? AppState.firstDiceIcon : AppState.secondDiceIcon;
                    diceIcon.setDiceCount(DiceCountOption.fromResId(checkedId).getNumber());
                    diceIcon.setSpinning(false);
                    dialog.dismiss();
                    // Asking the navigator to rebuild its options menu lets the changed dice icon
                    // show in the action bar.
                    AppState.navigator.invalidateOptionsMenu();
                }
            };

            // The listener is attached only after the current option was checked above, so that
            // pre-check does not fire it and close the dialog at once.
            RadioGroup radios = view.findViewById(R.id.dlgChangeDices_rdgDices);
            radios.setOnCheckedChangeListener(listener);

        } catch (Exception e) {
            ErrorReporter.sendErrorReport(context.getString(R.string.error_actionmenu), SystemUtils.getCallerName(), e, context);
        }
    }

    /**
     * The flag is flipped first because the title, the icon and the toast all read the new value;
     * the item must be the history toggle item whose title is rewritten.
     */
    public static void toggleHistory(MenuItem item) {
        PageHistory.setEnabled(!PageHistory.isEnabled());
        updateHistoryTitle(item);
        updateHistoryIcon();
        ToastUtils.showMessage(AppState.navigator, AppState.navigator.getString(PageHistory.isEnabled() ? R.string.toast_historyEnabled : R.string.toast_historyDisabled));
    }

    public static void showGoToChapterDialog(final Context context) {
        try {
            // Instantiate dialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_gotochapter, null);
            builder.setView(view);

            // Set title
            Dialogs.setTitleRes(context, view, R.string.dialog_goToChapterTitle);

            // Set message
            ((TextView)view.findViewById(R.id.dlgGoToChapter_message)).setText(context.getText(R.string.dialog_goToChapterMessage));

            // The typed text is read only when OK is pressed, not as it is typed.
            final EditText chapterInput = view.findViewById(R.id.dlgChangeChapter_txtChapter);

            final AlertDialog dialog = builder.create();
            dialog.show();
            Dialogs.setOkButton(context, dialog, R.string.dialog_buttonOk, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String chapter = chapterInput.getText().toString();
                    try {
                        // The lookup only checks the input. Any exception shows "not found" and leaves
                        // the dialog open for another try; goToChapter toasts a chapter not found.
                        AppState.getProfileStore(null).getChapter(chapter);
                        goToChapter(context, chapter);
                        dialog.dismiss();
                    } catch(Exception e) {
                        ToastUtils.showChapterNotFound(context, chapter);
                    }
                }
            });
            // Cancel gets no listener, so it only closes the dialog.
            Dialogs.setCancelButton(context, dialog, R.string.dialog_buttonCancel, null);
        } catch (Exception e) {
            ErrorReporter.sendErrorReport(context.getString(R.string.error_actionmenu), SystemUtils.getCallerName(), e, context);
        }
    }

    /**
     * Starts the history screen from the given context; a failure to start it is reported instead
     * of thrown.
     */
    public static void openHistory(Context context) {
        try {
            Intent i_History = new Intent(context, Activity_History.class);
            context.startActivity(i_History);
        } catch (Exception e) {
            ErrorReporter.sendErrorReport(context.getString(R.string.error_actionmenu), SystemUtils.getCallerName(), e, context);
        }
    }

    /**
     * With fewer than two history entries nothing happens. Otherwise the last entry is dropped and
     * the one before it is opened: with entries A, B, C, C is removed and B is passed to
     * goToChapter.
     */
    public static void goToPreviousChapter(Context context) {
        try {
            if (PageHistory.getCount() < 2) return;

            PageHistory.removeLast();
            goToChapter(context, PageHistory.getLastEntry().pageName);
        } catch (Exception e) {
            ErrorReporter.sendErrorReport(context.getString(R.string.error_actionmenu), SystemUtils.getCallerName(), e, context);
        }
    }

    /**
     * Opens a chapter only when the profile store returns a non-null chapter for the name. On
     * success it records the chapter as the current page, starts a new Activity_Navigator, resets
     * the navigator position to 0, stops both dice spinning and notifies the navigator callback,
     * in that order.
     */
    public static void goToChapter(Context context, String chapter) {
        try {
            // A null chapter gives the not-found toast, while an exception from the lookup is sent
            // to ErrorReporter instead.
            if (AppState.getProfileStore(context).getChapter(chapter) != null) {
                // Set up new page
                PageHistory.setCurrentPage(chapter);

                Intent i_pageJumper = new Intent(context, Activity_Navigator.class);
                context.startActivity(i_pageJumper);
                AppState.navigator.setPosition(0);
                AppState.firstDiceIcon.setSpinning(false);
                AppState.secondDiceIcon.setSpinning(false);
                AppState.navigatorCallback.onChapterChanged();
                // The chapter is still opened when it is not a rules section. The toast is shown
                // in addition.
                if (!SystemUtils.isRulesSection(chapter)) {
                    ToastUtils.showGoToChapter(context, chapter);
                }
            } else {
                ToastUtils.showMessage(context, context.getString(R.string.toast_msgChapterNotFound));
            }
        } catch (Exception e) {
            ErrorReporter.sendErrorReport(context.getString(R.string.error_actionmenu), SystemUtils.getCallerName(), e, context);
        }
    }

    /**
     * Each press flips the chosen icon between spinning and still, so the same item both starts
     * and stops a roll.
     */
    public static void rollDice(Context context, MenuItem item) {
        try {
            // Only roller 1 uses the first dice icon. Any other id uses the second one.
            DiceIcon icon = item.getItemId() == R.id.mnuNavigator_itmDiceRoller1 ? AppState.firstDiceIcon : AppState.secondDiceIcon;
            icon.toggleSpinning();
        } catch (Exception e) {
            ErrorReporter.sendErrorReport(context.getString(R.string.error_actionmenu), SystemUtils.getCallerName(), e, context);
        }
    }

    public static void updateHistoryIcon() {
        // Level 1 stands for history on and level 2 for off; toggleHistory calls this after
        // flipping the flag so the icon follows it.
        AppState.historyIcon.getDrawable().setLevel(PageHistory.isEnabled() ? 1 : 2);
    }

    public static void updateHistoryTitle(MenuItem item) {
        // The title is picked from the current flag, so calling this before the flag changes would
        // show the old state.
        item.setTitle(PageHistory.isEnabled() ? R.string.menu_enabledHistory : R.string.menu_disabledHistory);
    }

}

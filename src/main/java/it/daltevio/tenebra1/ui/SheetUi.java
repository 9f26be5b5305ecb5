/*
 * Drives the character sheet screen: it reads and changes the shared AppState.currentSheet and
 * redraws its views inside AppState.navigator. Taps on sheet fields go through handleSheetClick to
 * small dialogs that each change one value, the name or the gender. The value dialogs call
 * refreshSheet when they close, and the name and gender dialogs call it when they make a change.
 * refreshSheet redraws every field, the talents, each equippable item list and both dials. Item
 * and talent lists are rebuilt from scratch, and their row buttons change the sheet and then
 * rebuild again. Both AppState values must be set before any method here runs.
 */
package it.daltevio.tenebra1.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import it.daltevio.tenebra1.Activity_Billing;
import it.daltevio.tenebra1.Activity_Navigator;
import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.app.PageHistory;
import it.daltevio.tenebra1.lesson.Ability;
import it.daltevio.tenebra1.lesson.AbilityType;
import it.daltevio.tenebra1.lesson.BaseValue;
import it.daltevio.tenebra1.lesson.CharacterSheet;
import it.daltevio.tenebra1.lesson.Gender;
import it.daltevio.tenebra1.lesson.Item;
import it.daltevio.tenebra1.lesson.ItemType;
import it.daltevio.tenebra1.lesson.Lesson;
import it.daltevio.tenebra1.lesson.ValueMode;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra2.R;

import java.util.ArrayList;

/**
 * These static helpers act on AppState.currentSheet and on views of AppState.navigator, and report their
 * own exceptions through ErrorReporter instead of throwing.
 */
public class SheetUi
{
  /**
   * Routes a tap on a sheet view by its id. Fields that hold a single counter open the base value
   * dialog on their ACTUAL value. The five fields with separate initial and actual values open the
   * ability dialog. The two dial buttons advance their dial by one step. Any other id falls
   * through the switch and does nothing.
   */
  public static void handleSheetClick(View view)
  {
    final Activity_Navigator activity = AppState.navigator;

    try
    {
      final Resources resources = activity.getResources();
      final CharacterSheet sheet = AppState.currentSheet;

      switch(view.getId())
      {
        case R.id.frgSheet_txtName:
          showChangeNameDialog(activity);
          break;
        case R.id.frgSheet_txtGender:
          showChangeGenderDialog(activity);
          break;
        case R.id.frgSheet_txtAbyss:
        case R.id.frgSheet_txtDamage:
        case R.id.frgSheet_txtDarkness:
        case R.id.frgSheet_txtExperience:
        case R.id.frgSheet_txtFate:
        case R.id.frgSheet_txtFood:
        case R.id.frgSheet_txtLight:
        case R.id.frgSheet_txtMaxItems:
        case R.id.frgSheet_txtMoney:
        case R.id.frgSheet_txtProtection:
        {
          // SheetAttribute.fromViewId maps the tapped field to its label resource and ability
          // type; a missing mapping ends up in the catch below.
          final SheetAttribute sheetAttribute = SheetAttribute.fromViewId(view.getId());
          final String title = resources.getText(sheetAttribute.getLabelId()).toString();
          // baseValue and ability come from the same lookup. The dialog changes baseValue and
          // receives ability so that updateTotals can check its type.
          final BaseValue baseValue = sheet.getAbility(sheetAttribute.getAttribute()).getBaseValue(ValueMode.ACTUAL);
          final Ability ability = sheet.getAbility(sheetAttribute.getAttribute());

          showChangeBaseValueDialog(activity, title, baseValue, ability);
        }
        break;
        case R.id.frgSheet_txtCraft:
        case R.id.frgSheet_txtKnowledge:
        case R.id.frgSheet_txtMe:
        case R.id.frgSheet_txtPe:
        case R.id.frgSheet_txtValor:
        {
          final SheetAttribute sheetAttribute = SheetAttribute.fromViewId(view.getId());
          final String title = resources.getText(sheetAttribute.getLabelId()).toString();
          final Ability ability = sheet.getAbility(sheetAttribute.getAttribute());

          showChangeAbilityDialog(activity, title, ability);
        }
        break;
        case R.id.frgSheet_btnTime:
          // A tap always moves the first dial one step forward, going from 12 back to 0 instead of
          // stopping.
          adjustTimeDial(activity, 1, "addrotate");
        break;
        case R.id.frgSheet_btnTime2:
          // The same applies to the second dial, which goes from 9 back to 0.
          adjustSecondTimeDial(activity, 1, "addrotate");
        break;
      }
    }
    catch(Exception ex)
    {
      // Any failure here, including a null sheet, is reported under the caller's name instead of
      // escaping the click handler.
      ErrorReporter.sendErrorReport(activity.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, activity);
    }
  }

  /**
   * Raises the ACTUAL experience by calling increment value times, so a value of zero or less
   * changes nothing. The sheet is not redrawn here; a caller that needs the new number on screen
   * must call refreshSheet.
   */
  public static void addExperience(Context context, int value)
  {
    try
    {
      final CharacterSheet sheet = AppState.currentSheet;
      final BaseValue exp = sheet.getAbility(AbilityType.EXPERIENCE).getBaseValue(ValueMode.ACTUAL);

      for(int i = 0; i < value; i++)
        exp.increment();
    }
    catch(Exception ex)
    {
      ErrorReporter.sendErrorReport(context.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, context);
    }
  }

  /**
   * Food and money are counters on the sheet, not list entries. Their ACTUAL values rise by the
   * item quantity one increment at a time, and the item itself is not stored. Every other type is
   * appended to the sheet's list for that type, and then the whole sheet is redrawn.
   */
  public static void addItem(Item item)
  {
    try
    {
      final ItemType type = item.getType();
      final CharacterSheet sheet = AppState.currentSheet;

      switch(type)
      {
        case FOOD:
        {
          BaseValue v = sheet.getAbility(AbilityType.FOOD).getBaseValue(ValueMode.ACTUAL);
          for(int i = 0; i < item.getQuantity(); i++)
            v.increment();
          // The overload alert checks the total after adding: 6 food plus an item of quantity 2
          // gives 8, which is above 7. The value is kept either way.
          if(v.getValue() > 7)
            Dialogs.showAlertResId(AppState.navigator, R.string.dialog_condHaversackOverloaded);
        }
        break;
        case MONEY:
        {
          BaseValue v = sheet.getAbility(AbilityType.MONEY).getBaseValue(ValueMode.ACTUAL);
          for(int i = 0; i < item.getQuantity(); i++)
            v.increment();
          // Money follows the same rule with a limit of 180: 175 plus 10 gives 185 and shows the
          // purse alert.
          if(v.getValue() > 180)
            Dialogs.showAlertResId(AppState.navigator, R.string.dialog_condPurseOverloaded);
        }
        break;
        default:
          sheet.getObjects(type).add(item);
      }

      refreshSheet();
    }
    catch(Exception ex)
    {
      ErrorReporter.sendErrorReport(AppState.navigator.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, AppState.navigator);
    }
  }

  /**
   * Moves the first dial, whose ticks run from 0 to 12, and then sets its image level. "addrotate"
   * turns any sum of 13 or more into 0, "add" clamps it to 12, "subtract" turns results of 0 or
   * below into 0, and "reset" sets 0. Any other action leaves the ticks unchanged but still
   * redraws. For example, ticks 11 with addrotate 1 gives 12, and a second tap gives 13, which
   * becomes 0.
   */
  public static void adjustTimeDial(Context context, int value, String action)
  {
    try
    {
      final CharacterSheet sheet = AppState.currentSheet;
      // The image is looked up in the navigator, not in context, so the sheet's views must be
      // attached there.
      final ImageView imgTime = AppState.navigator.findViewById(R.id.frgSheet_btnTime);

      switch(action)
      {
        case "addrotate":
          sheet.setTicks(sheet.getTicks() + value);
          if(sheet.getTicks() >= 13)
            sheet.setTicks(0);
        break;
        case "add":
          sheet.setTicks(sheet.getTicks() + value);
          if(sheet.getTicks() >= 13)
            sheet.setTicks(12);
          break;
        case "subtract":
          sheet.setTicks(sheet.getTicks() - value);
          if(sheet.getTicks() <= 0)
            sheet.setTicks(0);
          break;
        case "reset":
          sheet.setTicks(0);
          break;
      }

      // The dial picture shows the tick count through its drawable level.
      imgTime.setImageLevel(sheet.getTicks());
    }
    catch(Exception ex)
    {
      ErrorReporter.sendErrorReport(context.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, context);
    }
  }

  /**
   * Takes the same actions as adjustTimeDial for the second dial, whose ticks run from 0 to 9.
   * addrotate turns 10 or more into 0, and add clamps to 9. For example, ticks 9 plus 1 gives 0
   * under addrotate and stays 9 under add.
   */
  public static void adjustSecondTimeDial(Context context, int value, String action)
  {
    try
    {
      final CharacterSheet sheet = AppState.currentSheet;
      final ImageView imgTime = AppState.navigator.findViewById(R.id.frgSheet_btnTime2);

      switch(action)
      {
        case "addrotate":
          sheet.setTicks2(sheet.getTicks2() + value);
          if(sheet.getTicks2() >= 10)
            sheet.setTicks2(0);
          break;
        case "add":
          sheet.setTicks2(sheet.getTicks2() + value);
          if(sheet.getTicks2() >= 10)
            sheet.setTicks2(9);
          break;
        case "subtract":
          sheet.setTicks2(sheet.getTicks2() - value);
          if(sheet.getTicks2() <= 0)
            sheet.setTicks2(0);
          break;
        case "reset":
          sheet.setTicks2(0);
          break;
      }

      imgTime.setImageLevel(sheet.getTicks2());
    }
    catch(Exception ex)
    {
      ErrorReporter.sendErrorReport(context.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, context);
    }
  }

  /**
   * Aggiorna i punteggi totali
   * @param context Il contesto del dialog
   * @param ability Valore che è stato incrementato
   */
  public static void updateTotals(Context context, Ability ability)
  {
    try
    {
      // Totals move only when SystemUtils.isRulesSection rejects the current page. Only FATE and
      // EXPERIENCE have totals, and each call adds exactly one.
      if(!SystemUtils.isRulesSection(PageHistory.getCurrentPage()))
      {
        // The ternary picks the matching total: a FATE change raises FATE_TOT and an EXPERIENCE
        // change raises EXPERIENCE_TOT. The call never raises the other one.
        if(ability.getType() == AbilityType.FATE ||
           ability.getType() == AbilityType.EXPERIENCE)
          AppState.currentSheet
              .getAbility(ability.getType() == AbilityType.FATE ? AbilityType.FATE_TOT : AbilityType.EXPERIENCE_TOT)
              .getBaseValue(ValueMode.ACTUAL)
              .increment();
      }
    }
    catch(Exception ex)
    {
      ErrorReporter.sendErrorReport(context.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, context);
    }
  }

  /**
   * Changes the ability whose key AbilityType.fromKey resolves, repeating one step value times,
   * then redraws the sheet and shows combat notes. "subtract" and "subtractprotect" both decrement
   * here and "add" increments. "maximize" ignores value and raises ACTUAL up to INITIAL.
   */
  public static void applyEnergyChange(Context context, String attribute, int value, String action)
  {
    final Ability ability = AppState.currentSheet.getAbility(AbilityType.fromKey(attribute));
    final BaseValue baseValueActual = ability.getBaseValue(ValueMode.ACTUAL);
    int activeValue = value;

    // Se maximize, ricalcola il valore
    if(action.equals("maximize"))
      activeValue = ability.getBaseValue(ValueMode.INITIAL).getValue() - ability.getBaseValue(ValueMode.ACTUAL).getValue();

    // The loop runs activeValue times and the switch inside picks the direction. An action not
    // listed runs the loop without changing anything.
    for(int i = 0; i < activeValue; i++)
    switch(action)
    {
      case "subtractprotect":
      case "subtract":
        baseValueActual.decrement();
        break;
      case "add":
      case "maximize":
        baseValueActual.increment();
        break;
    }
    // The sheet is redrawn before any note is shown, so the new value is already on screen when a
    // note appears.
    refreshSheet();
    // The death note needs a mental or physical energy value of exactly 0 after the change. Each
    // energy type has its own message.
    if((ability.getType() == AbilityType.MENTAL_ENERGY || ability.getType() == AbilityType.PHYSICAL_ENERGY) && baseValueActual.getValue() == 0)
      Dialogs.showCombatNote(context, context.getString(ability.getType() == AbilityType.PHYSICAL_ENERGY ? R.string.dialog_characterIsDeadByEF : R.string.dialog_characterIsDeadByEM));
    // For these five types, a second note names the attribute whenever ACTUAL ends above INITIAL,
    // for example valor at 8 of 7 after an add. SheetAttribute.fromAttribute supplies the label.
    if(ability.getType() == AbilityType.MENTAL_ENERGY ||
       ability.getType() == AbilityType.PHYSICAL_ENERGY ||
       ability.getType() == AbilityType.KNOWLEDGE ||
       ability.getType() == AbilityType.CRAFT ||
       ability.getType() == AbilityType.VALOR)
    {
      BaseValue baseValueInitial = ability.getBaseValue(ValueMode.INITIAL);
      if(baseValueActual.getValue() > baseValueInitial.getValue())
      {
        SheetAttribute sheetAttribute = SheetAttribute.fromAttribute(ability.getType());
        Dialogs.showCombatNote(context, context.getString(R.string.dialog_condActualValueGreaterExt, context.getString(sheetAttribute.getLabelId())));
      }
    }
  }

  /**
   * Visualizza il dialog di modifica punteggio
   * @param context Activity del dialog
   * @param title Titolo del dialog, scritto sopra il corpo
   * @param ability Valore associato
   */
  public static void showChangeAbilityDialog(Context context, String title, final Ability ability)
  {
    // Shows INITIAL and ACTUAL of one ability, each with add and subtract buttons. Every press
    // changes the ability at once, so the OK button only closes the dialog.
    try
    {
      final AlertDialog.Builder builder = new AlertDialog.Builder(context);
      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final View view = inflater.inflate(R.layout.dialog_changeability, null);

      builder.setView(view);
      Dialogs.setTitleText(context, view, title);

      TextView valueInitial = view.findViewById(R.id.dlgChangeAbil_txtInitial);
      TextView valueActual = view.findViewById(R.id.dlgChangeAbil_txtActual);
      valueInitial.setText(Integer.toString(ability.getBaseValue(ValueMode.INITIAL).getValue()));
      valueActual.setText(Integer.toString(ability.getBaseValue(ValueMode.ACTUAL).getValue()));
      // These flags are reset on every opening, so each warning below shows at most once per
      // dialog. AppState.warningShown is also reset by showChangeBaseValueDialog.
      AppState.warningShown = false;
      AppState.actualWarningShown = false;

      // One listener serves all four buttons. The button id picks the mode, the direction and the
      // text view to update.
      View.OnClickListener listener = new View.OnClickListener()
      {
        @Override
        public void onClick(View button)
        {
          BaseValue value = null;
          ValueMode mode = null;
          boolean increase = false;
          TextView textView = null;

          // This listener is registered only on the four ids below, so mode and textView are
          // always set once the switch ends.
          switch(button.getId())
          {
            case R.id.dlgChangeAbil_btnAddActual:
              mode = ValueMode.ACTUAL;
              increase = true;
              textView = view.findViewById(R.id.dlgChangeAbil_txtActual);
              break;
            case R.id.dlgChangeAbil_btnAddInitial:
              mode = ValueMode.INITIAL;
              increase = true;
              textView = view.findViewById(R.id.dlgChangeAbil_txtInitial);
              break;
            case R.id.dlgChangeAbil_btnSubtractActual:
              mode = ValueMode.ACTUAL;
              increase = false;
              textView = view.findViewById(R.id.dlgChangeAbil_txtActual);
              break;
            case R.id.dlgChangeAbil_btnSubtractInitial:
              mode = ValueMode.INITIAL;
              increase = false;
              textView = view.findViewById(R.id.dlgChangeAbil_txtInitial);
              break;
          }

          // Outside the rules section, the first INITIAL press in this dialog raises a warning
          // before the value changes. Later INITIAL presses are silent because warningShown stays
          // true until the next opening.
          if(!AppState.warningShown && !SystemUtils.isRulesSection(PageHistory.getCurrentPage()))
            if(mode == ValueMode.INITIAL)
            {
              AppState.warningShown = true;
              int messageId = 0;
              // The message depends on whether the ability is an energy or a value.
              switch(ability.getType())
              {
                case MENTAL_ENERGY:
                case PHYSICAL_ENERGY:
                  messageId = R.string.dialog_condChangeInitialEnergy;
                  break;
                case CRAFT:
                case KNOWLEDGE:
                case VALOR:
                  messageId = R.string.dialog_condChangeInitialValue;
                  break;
              }
              Dialogs.showAlertResId(context, messageId);
            }

          // The press changes the model value directly and nothing is staged, so closing the
          // dialog in any way keeps the change.
          value = ability.getBaseValue(mode);
          if(increase)
            value.increment();
          else
            value.decrement();

          // This warning checks the value after the change. ACTUAL rising above INITIAL, for
          // example from 7 to 8 with INITIAL 7, alerts once per opening. Lowering the value again
          // does not reset actualWarningShown.
          if(!AppState.actualWarningShown && !SystemUtils.isRulesSection(PageHistory.getCurrentPage()))
            if(mode == ValueMode.ACTUAL && value.getValue() > ability.getBaseValue(ValueMode.INITIAL).getValue())
            {
              AppState.actualWarningShown = true;
              int messageId = 0;
              switch(ability.getType())
              {
                case MENTAL_ENERGY:
                case PHYSICAL_ENERGY:
                  messageId = R.string.dialog_condActualEnergyGreater;
                  break;
                case CRAFT:
                case KNOWLEDGE:
                case VALOR:
                  messageId = R.string.dialog_condActualValueGreater;
                  break;
              }
              Dialogs.showAlertResId(context, messageId);
            }

          // Only the text of the value that changed is updated, since the other value cannot
          // change on this press.
          textView.setText(Integer.toString(value.getValue()));
        }
      };

      view.findViewById(R.id.dlgChangeAbil_btnAddActual).setOnClickListener(listener);
      view.findViewById(R.id.dlgChangeAbil_btnSubtractActual).setOnClickListener(listener);
      view.findViewById(R.id.dlgChangeAbil_btnAddInitial).setOnClickListener(listener);
      view.findViewById(R.id.dlgChangeAbil_btnSubtractInitial).setOnClickListener(listener);

      final AlertDialog dialog = builder.create();
      // Closing in any way, including back or a tap outside, redraws the sheet so its fields show
      // the new values.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        @Override
        public void onDismiss(DialogInterface dialogInterface) { refreshSheet(); }
      });
      dialog.show();

      // OK is wired after show() and only dismisses; the dismiss listener above does the redraw.
      Dialogs.setOkButton(context, dialog, R.string.dialog_buttonOk, new View.OnClickListener()
      {
        @Override
        public void onClick(View view) { dialog.dismiss(); }
      });
    }
    catch(Exception ex)
    {
      ErrorReporter.sendErrorReport(context.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, context);
    }
  }

  /**
   * Shows one counter with add and subtract buttons and changes bvalue on each press. Each add
   * also calls updateTotals with ability, so an add to FATE or EXPERIENCE raises its total, while
   * a subtract leaves totals alone. bvalue is expected to belong to ability, as handleSheetClick
   * passes it.
   */
  public static void showChangeBaseValueDialog(final Context context, String title, final BaseValue bvalue, final Ability ability)
  {
    try
    {
      final AlertDialog.Builder builder = new AlertDialog.Builder(context);
      final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final View view =  inflater.inflate(R.layout.dialog_changebasevalue, null);

      builder.setView(view);
      Dialogs.setTitleText(context, view, title);

      final TextView valueText = view.findViewById(R.id.dlgChangeBv_txtValue);
      valueText.setText(Integer.toString(bvalue.getValue()));
      AppState.warningShown = false;
      View.OnClickListener listener = new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          switch(view.getId())
          {
            case R.id.dlgChangeBv_btnAdd:
              bvalue.increment();
              // For example, experience 3 becomes 4 here, and outside the rules section
              // EXPERIENCE_TOT also gains one.
              updateTotals(context, ability);
              break;
            case R.id.dlgChangeBv_btnSubtract:
              bvalue.decrement();
              break;
          }
          valueText.setText(Integer.toString(bvalue.getValue()));
          final AbilityType at = ability.getType();
          // The warning fires when money is above 180 or food above 7, once per opening through
          // AppState.warningShown, which is reset at dialog creation. The value is kept.
          if(!AppState.warningShown && !SystemUtils.isRulesSection(PageHistory.getCurrentPage()))
            if((at == AbilityType.MONEY && bvalue.getValue() > 180) ||
               (at == AbilityType.FOOD && bvalue.getValue() > 7))
            {
              AppState.warningShown = true;
              Dialogs.showAlertResId(context, at == AbilityType.MONEY ? R.string.dialog_condPurseOverloaded : R.string.dialog_condHaversackOverloaded);
            }
        }
      };

      view.findViewById(R.id.dlgChangeBv_btnSubtract).setOnClickListener(listener);
      view.findViewById(R.id.dlgChangeBv_btnAdd).setOnClickListener(listener);

      final AlertDialog dialog = builder.create();
      // As with the ability dialog, any way of closing redraws the sheet.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        @Override
        public void onDismiss(DialogInterface dialogInterface)
        {
          refreshSheet();
        }
      });
      dialog.show();
      Dialogs.setOkButton(context, dialog, R.string.dialog_buttonOk, new View.OnClickListener()
      {
        @Override
        public void onClick(View view) { dialog.dismiss(); }
      });
    }
    catch(Exception ex)
    {
      ErrorReporter.sendErrorReport(context.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, context);
    }
  }

  /**
   * Offers two radio buttons and flips the gender only when OK is pressed with the other button
   * checked. Any gender other than MALE preselects the female button. Closing without OK leaves
   * the gender unchanged.
   */
  public static void showChangeGenderDialog(Context context)
  {
    try
    {
      final AlertDialog.Builder builder = new AlertDialog.Builder(context);
      final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final View view = inflater.inflate(R.layout.dialog_changegender, null);

      builder.setView(view);
      Dialogs.setTitleRes(context, view, R.string.dialog_changeGenderTitle);

      // This holds the radio button of the current gender. It stays checked only
      // if the user keeps that choice.
      final RadioButton rdbCurrentGender = view.findViewById(AppState.currentSheet.getGender() == Gender.MALE ? R.id.dlgChangeGender_rdbMale : R.id.dlgChangeGender_rdbFemale);
      rdbCurrentGender.setChecked(true);

      final AlertDialog dialog = builder.create();
      dialog.show();
      Dialogs.setOkButton(context, dialog, R.string.dialog_buttonOk, new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          if(!rdbCurrentGender.isChecked())
          {
            CharacterSheet sheet = AppState.currentSheet;
            Gender gender = sheet.getGender();
            // The new gender comes from flipping the stored one, not from reading which button is
            // checked.
            sheet.setGender(gender == Gender.MALE ? Gender.FEMALE : Gender.MALE);
            refreshSheet();
          }
          dialog.dismiss();
        }
      });
    }
    catch(Exception ex)
    {
      ErrorReporter.sendErrorReport(context.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, context);
    }
  }

  /**
   * Edits the sheet name. On OK, an empty field shows an error toast and keeps the old name. Any
   * other text, including whitespace only, is stored and the sheet redrawn. The dialog closes in
   * both cases.
   */
  public static void showChangeNameDialog(Context context)
  {
    try
    {
      final AlertDialog.Builder builder = new AlertDialog.Builder(context);
      final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final View view = inflater.inflate(R.layout.dialog_changename, null);

      builder.setView(view);
      Dialogs.setTitleRes(context, view, R.string.dialog_changeNameTitle);

      final EditText name = view.findViewById(R.id.dlgChangeName_txtName);
      name.setText(AppState.currentSheet.getName());

      final AlertDialog dialog = builder.create();
      dialog.show();
      Dialogs.setOkButton(context, dialog, R.string.dialog_buttonOk, new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          final String txtName = name.getText().toString();
          if(txtName.equals(""))
            ToastUtils.showGenericError(context, context.getText(R.string.error_invalidName).toString());
          else
          {
            AppState.currentSheet.setName(txtName);
            refreshSheet();
          }
          dialog.dismiss();
        }
      });
      Dialogs.setCancelButton(context, dialog, R.string.dialog_buttonCancel, null);
    }
    catch(Exception ex)
    {
      ErrorReporter.sendErrorReport(context.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, context);
    }
  }

  /**
   * Asks the user to confirm removal, with the item's name placed into the message format. On OK
   * the item leaves the list of its current type, and only that list is rebuilt.
   */
  public static void showRemoveItemDialog(Context context, final Item item)
  {
    try
    {
      final AlertDialog.Builder builder = new AlertDialog.Builder(context);
      final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.dialog_okcancel, null);

      builder.setView(layout);
      Dialogs.setTitleRes(context, layout, R.string.dialog_confirmItemRemoveTitle);

      final TextView message = layout.findViewById(R.id.dlgOkCancel_message);
      message.setText(String.format(context.getText(R.string.dialog_confirmItemRemoveMessage).toString(), item.getName()));

      final AlertDialog dialog = builder.create();
      dialog.show();
      Dialogs.setOkButton(context, dialog, R.string.dialog_buttonOk, new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          CharacterSheet sheet = AppState.currentSheet;
          // ArrayList.remove drops the first element equal to item, so nothing changes unless the
          // list holds this object or one equal to it.
          sheet.getObjects(item.getType()).remove(item);
          refreshItemList(item.getType());
          dialog.dismiss();
        }
      });
      Dialogs.setCancelButton(context, dialog, R.string.dialog_buttonCancel, null);
    }
    catch(Exception ex)
    {
      ErrorReporter.sendErrorReport(context.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, context);
    }
  }

  /**
   * Rebuilds the item list of one type in the layout given by type.getLayoutId(). It clears the
   * layout, adds one row per item in list order, then adds an add button. Row handlers change the
   * list and call this method again, so the positions captured in rows are those of the latest
   * rebuild.
   */
  public static void refreshItemList(final ItemType type)
  {
    final Activity_Navigator activity = AppState.navigator;
    final CharacterSheet sheet = AppState.currentSheet;

    try
    {
      final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final ArrayList<Item> items = sheet.getObjects(type);
      final LinearLayout layout = activity.findViewById(type.getLayoutId());

      layout.removeAllViews();
      for(int i = 0; i < items.size(); i++)
      {
        final Item item = items.get(i);
        final ViewGroup listItem = (ViewGroup)inflater.inflate(R.layout.component_listelementitem, layout, false);

        TextView txtName = listItem.findViewById(R.id.cmpListElementItem_txtElement);
        txtName.setText(item.getName());
        TextView txtDescription = listItem.findViewById(R.id.cmpListElementItem_txtDescription);
        txtDescription.setText(item.getText());
        TextView txtQuantity = listItem.findViewById(R.id.cmpListElementItem_txtQuantity);
        // A count appears only for displayed types with a quantity above 1. For example, a
        // quantity of 3 shows the formatted count and a quantity of 1 shows nothing.
        final String quantity = (item.getQuantity() > 1 && type.isDisplayed()) ? activity.getString(R.string.fmt_ItemQuantity, item.getQuantity()) : "";
        txtQuantity.setText(quantity);

        // A chapter outside the rules section becomes a source link that opens that chapter; the
        // chapter string must parse as an int. Rows without such a chapter hide the link but keep
        // its space.
        if(item.getChapter() != null && !SystemUtils.isRulesSection(item.getChapter()))
        {
          final TextView txtPage = listItem.findViewById(R.id.cmpListElementItem_txtPage);
          txtPage.setText(activity.getString(R.string.fmt_SourcePage, Integer.parseInt(item.getChapter())));
          txtPage.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              try
              {
                NavigatorMenu.goToChapter(activity, item.getChapter());
              }
              catch (Exception ex)
              {
                ErrorReporter.sendErrorReport(activity.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, activity);
              }
            }
          });
        }
        else
        {
          TextView textView = listItem.findViewById(R.id.cmpListElementItem_txtPage);
          textView.setVisibility(View.INVISIBLE);
        }

        final LinearLayout descriptionLayout = listItem.findViewById(R.id.cmpListElementItem_layDescription);
        // The tap handler flips both the view and the flag, so the state survives rebuilds.
        descriptionLayout.setVisibility(item.isExpanded() ? View.VISIBLE : View.GONE);

        txtName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
              try
              {
                descriptionLayout.setVisibility(descriptionLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                item.setExpanded(!item.isExpanded());
              }
              catch(Exception ex)
              {
                ErrorReporter.sendErrorReport(activity.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, activity);
              }
            }
        });

        ImageView btnEdit = listItem.findViewById(R.id.cmpListElementItem_btnEdit);
        btnEdit.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            showEditItemDialog(activity, item, false);
          }
        });

        ImageView btnDelete = listItem.findViewById(R.id.cmpListElementItem_btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            showRemoveItemDialog(activity, item);
          }
        });

        // Captured so the move handlers know this row's index in items at the time of this
        // rebuild.
        final int position = i;

        ImageView btnMoveUp = listItem.findViewById(R.id.cmpListElementItem_btnMoveUp);
        if(i == 0)
          btnMoveUp.setVisibility(View.INVISIBLE);
        else
          btnMoveUp.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              try
              {
                // For example, in [A, B, C] with C at position 2, remove gives [A, B] and insert
                // at 1 gives [A, C, B]. The first row has no up handler, so position - 1 is never
                // negative.
                items.remove(item);
                items.add(position - 1, item);
                refreshItemList(type);
              }
              catch(Exception ex)
              {
                ErrorReporter.sendErrorReport(activity.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, activity);
              }
            }
          });

        ImageView btnMoveDown = listItem.findViewById(R.id.cmpListElementItem_btnMoveDown);
        if(i == (items.size() - 1))
          btnMoveDown.setVisibility(View.INVISIBLE);
        else
          btnMoveDown.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              try
              {
                // For example, with A at position 0 in [A, B, C], remove gives [B, C] and insert
                // at 1 gives [B, A, C]. The last row has no down handler, so position + 1 never
                // exceeds the shortened list's size.
                items.remove(item);
                items.add(position + 1, item);
                refreshItemList(type);
              }
              catch(Exception ex)
              {
                ErrorReporter.sendErrorReport(activity.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, activity);
              }
            }
          });

        // Armor, weapons and shields can move between their own list and the ITEM list. While
        // outside ITEM, the button sends them to ITEM. While in ITEM, it sends them back to the
        // list of their original type, with a matching icon and a message chosen by whether the
        // item is armor.
        if(item.getOriginalType() == ItemType.ARMOR || item.getOriginalType() == ItemType.WEAPON || item.getOriginalType() == ItemType.SHIELD)
        {
          ImageView btnChange = listItem.findViewById(R.id.cmpListElementItem_btnChangeList);
          int iconId = -1;
          final ItemType destination;
          final String msg;
          if(item.getType() != ItemType.ITEM)
          {
            destination = ItemType.ITEM;
            msg = String.format(activity.getResources().getString(R.string.toast_msgPutInBackpack), item.getName());
            iconId = R.drawable.ico_sheet_backpack;
          }
          else
          {
            switch(item.getOriginalType())
            {
              case ARMOR:
                destination = ItemType.ARMOR;
                iconId = R.drawable.ico_sheet_armour;
                break;
              case WEAPON:
                destination = ItemType.WEAPON;
                iconId = R.drawable.ico_sheet_weapon;
                break;
              case SHIELD:
                destination = ItemType.SHIELD;
                iconId = R.drawable.ico_sheet_shield;
                break;
              // The outer check limits original types to these three, so this branch only keeps
              // destination definitely assigned.
              default:
                destination = null;
                break;
            }

            int messageId = item.getOriginalType() == ItemType.ARMOR ? R.string.toast_msgDon : R.string.toast_msgPutInHand;
            msg = String.format(activity.getResources().getString(messageId), item.getName());
          }

          btnChange.setImageDrawable(ViewUtils.getDrawable(activity, iconId));
          btnChange.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              try
              {
                // Order matters here. The item leaves its current list, and that list is rebuilt
                // while getType still names it. Only then is the type changed and the item
                // appended to and redrawn in the destination list.
                items.remove(item);
                refreshItemList(item.getType());
                item.setType(destination);
                sheet.getObjects(destination).add(item);
                refreshItemList(destination);
                ToastUtils.showMessage(activity, msg);
              }
              catch (Exception ex)
              {
                ErrorReporter.sendErrorReport(activity.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, activity);
              }
            }
          });
        }
        else
        {
          ImageView btnChange = listItem.findViewById(R.id.cmpListElementItem_btnChangeList);
          btnChange.setVisibility(View.INVISIBLE);
        }

        layout.addView(listItem);
      }
      // The add row is always last. It creates a blank item of this type and opens the edit dialog
      // in new mode, which adds the item to the sheet only on OK.
      View addButton = inflater.inflate(R.layout.component_listadd, layout, false);
      ImageView btnAdd = addButton.findViewById(R.id.cmpListAdd_btnAdd);
      btnAdd.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          try
          {
            Item item = new Item(type, "", "");
            showEditItemDialog(activity, item, true);
          }
          catch(Exception ex)
          {
            ErrorReporter.sendErrorReport(activity.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, activity);
          }
        }
      });
      layout.addView(addButton);
    }
    catch(Exception ex)
    {
      ErrorReporter.sendErrorReport(activity.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, activity);
    }
  }

  /**
   * Redraws the sheet from AppState.currentSheet: name, gender label, the ACTUAL value of each
   * SheetAttribute, the talents, every equippable item list and both dials. A failure skips the
   * remaining steps and is reported.
   */
  public static void refreshSheet()
  {
    final Activity activity = AppState.navigator;
    final CharacterSheet sheet = AppState.currentSheet;

    try
    {
      TextView txtName = activity.findViewById(R.id.frgSheet_txtName);
      txtName.setText(sheet.getName());
      TextView txtGender = activity.findViewById(R.id.frgSheet_txtGender);
      txtGender.setText(activity.getString(sheet.getGender().getLabelRes()));

      // Each SheetAttribute pairs a view id with an ability, so a new enum value is drawn here as
      // long as its view exists in the layout.
      for(SheetAttribute attribute: SheetAttribute.values())
      {
        TextView txtAttribute = activity.findViewById(attribute.getViewId());
        int val = sheet.getAbility(attribute.getAttribute()).getBaseValue(ValueMode.ACTUAL).getValue();
        txtAttribute.setText(Integer.toString(val));
      }

      refreshTalents();

      // Only types that report isEquippable get a list rebuilt on the sheet.
      for(ItemType type: ItemType.values())
        if(type.isEquippable())
          refreshItemList(type);

      ImageView imgTime = activity.findViewById(R.id.frgSheet_btnTime);
      imgTime.setImageLevel(sheet.getTicks());
      imgTime = activity.findViewById(R.id.frgSheet_btnTime2);
      imgTime.setImageLevel(sheet.getTicks2());
    }
    catch(Exception ex)
    {
      ErrorReporter.sendErrorReport(activity.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, activity);
    }
  }

  /**
   * Rebuilds the talent list, adding a row only for each active lesson and then an add button that
   * opens showTalentsDialog. The indexes captured in rows are positions in the full list, inactive
   * lessons included, not row numbers.
   */
  public static void refreshTalents()
  {
    final Activity_Navigator activity = AppState.navigator;
    final CharacterSheet sheet = AppState.currentSheet;

    try
    {
      final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final LinearLayout layout = activity.findViewById(R.id.frgSheet_layTalents);
      final ArrayList<Lesson> talents = sheet.getTalents();

      layout.removeAllViews();
      for(int i = 0; i < talents.size(); i++)
      {
        final Lesson lesson = talents.get(i);

        if(lesson.isActive())
        {
          ViewGroup listItem = (ViewGroup)inflater.inflate(R.layout.component_listelementtalent, layout, false);

          TextView txtName = listItem.findViewById(R.id.cmpListElementTalent_txtElement);
          // The row shows the title followed by its basis in parentheses.
          txtName.setText(lesson.getTitle() + " (" + lesson.getBasedOn() + ")");
          final int lessonIndex = i;

          ImageView btnDelete = listItem.findViewById(R.id.cmpListElementTalent_btnDelete);
          btnDelete.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              try
              {
                // Deleting only marks the lesson inactive. It stays in the list and can be turned
                // on again from the talents dialog.
                talents.get(lessonIndex).setActive(false);
                refreshTalents();
                ToastUtils.showMessage(activity, activity.getString(R.string.txt_TalentRemoved));
              }
              catch(Exception ex)
              {
                ErrorReporter.sendErrorReport(activity.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, activity);
              }
            }
          });

          TextView txtDescription = listItem.findViewById(R.id.cmpListElementTalent_txtDescription);
          txtDescription.setText(lesson.getText());

          final LinearLayout descriptionLayout = listItem.findViewById(R.id.cmpListElementTalent_layDescription);
          // The expanded state is kept in the lesson's selected flag, so it survives rebuilds; the
          // name tap flips both the view and the flag.
          descriptionLayout.setVisibility(lesson.isSelected() ? View.VISIBLE : View.GONE);

          txtName.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              try
              {
                descriptionLayout.setVisibility(descriptionLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                lesson.setSelected(!lesson.isSelected());
              }
              catch(Exception ex)
              {
                ErrorReporter.sendErrorReport(activity.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, activity);
              }
            }
          });
          final int currentIndex = i;

          ImageView btnMoveUp = listItem.findViewById(R.id.cmpListElementTalent_btnMoveUp);
          // Whether the up and down buttons appear is decided by comparing the full-list index i
          // with Lesson.firstActiveIndex and Lesson.lastActiveIndex.
          if(Lesson.firstActiveIndex() == i)
            btnMoveUp.setVisibility(View.INVISIBLE);
          else
            btnMoveUp.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View view)
              {
                try
                {
                  final Lesson lesson = talents.get(currentIndex);
                  // The lesson is taken out first and then reinserted at the index
                  // Lesson.lastActiveIndexFrom returns for the position just above it. That index
                  // is computed after the removal.
                  talents.remove(currentIndex);
                  final int newIndex = Lesson.lastActiveIndexFrom(currentIndex - 1);
                  talents.add(newIndex, lesson);
                  refreshTalents();
                }
                catch(Exception ex)
                {
                  ErrorReporter.sendErrorReport(activity.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, activity);
                }
              }
            });

          ImageView btnMoveDown = listItem.findViewById(R.id.cmpListElementTalent_btnMoveDown);
          if(Lesson.lastActiveIndex() == i)
            btnMoveDown.setVisibility(View.INVISIBLE);
          else
            btnMoveDown.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View view)
              {
                try
                {
                  final Lesson lesson = talents.get(currentIndex);
                  // Moving down works the same way: the lesson is removed first, then inserted one
                  // past the index Lesson.activeIndexFrom returns for currentIndex after the
                  // removal.
                  talents.remove(currentIndex);
                  final int newIndex = Lesson.activeIndexFrom(currentIndex);
                  talents.add(newIndex + 1, lesson);
                  refreshTalents();
                }
                catch(Exception ex)
                {
                  ErrorReporter.sendErrorReport(activity.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, activity);
                }
              }
            });

          layout.addView(listItem);
        }
      }
      View addButton = inflater.inflate(R.layout.component_listadd, layout, false);
      ImageView btnAdd = addButton.findViewById(R.id.cmpListAdd_btnAdd);
      btnAdd.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          showTalentsDialog(activity);
        }
      });

      layout.addView(addButton);
    }
    catch (Exception ex)
    {
      ErrorReporter.sendErrorReport(activity.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, activity);
    }
  }

  /**
   * Edits the name, description and quantity of an item, writing nothing to the item until OK. For
   * a new item, OK also appends it to the sheet's list of its type, and in both cases that list is
   * rebuilt. The title names the item's original type.
   */
  public static void showEditItemDialog(final Context context, final Item item, final boolean isNew)
  {
    try
    {
      final AlertDialog.Builder builder = new AlertDialog.Builder(context);
      final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final View view = inflater.inflate(R.layout.dialog_edititem, null);

      builder.setView(view);
      String title  = context.getString(isNew ? R.string.dialog_createObjectTitle : R.string.dialog_modifyObjectTitle, context.getText(item.getOriginalType().getNameRes()));
      Dialogs.setTitleText(context, view, title);

      final EditText txtName = view.findViewById(R.id.dlgEditItem_txtName);
      final EditText txtDescription = view.findViewById(R.id.dlgEditItem_txtDescription);
      final TextView txtQuantity = view.findViewById(R.id.dlgEditItem_txtQuantity);
      txtName.setText(item.getName());
      txtDescription.setText(item.getText());
      txtQuantity.setText(Integer.toString(item.getQuantity()));

      // Types not marked displayed hide the quantity label and its controls, but OK still saves
      // the quantity from the field.
      if(!item.getOriginalType().isDisplayed())
      {
        TextView lblQuantity = view.findViewById(R.id.dlgEditItem_lblQuantity);
        lblQuantity.setVisibility(View.GONE);
        LinearLayout layValue = view.findViewById(R.id.dlgEditItem_layValue);
        layValue.setVisibility(View.GONE);
      }

      View.OnClickListener btnListener = new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          // The field is only ever set through Integer.toString, so this parse succeeds. Minus
          // stops at 1 and plus has no upper limit: 1 stays 1 on minus, and 2 becomes 3 on plus.
          int quantity = Integer.parseInt(txtQuantity.getText().toString());

          switch(view.getId())
          {
            case R.id.dlgEditItem_btnMinus:
              if(quantity > 1)
                quantity--;
              break;
            case R.id.dlgEditItem_btnPlus:
              quantity++;
              break;
          }
          txtQuantity.setText(Integer.toString(quantity));
        }
      };

      view.findViewById(R.id.dlgEditItem_btnPlus).setOnClickListener(btnListener);
      view.findViewById(R.id.dlgEditItem_btnMinus).setOnClickListener(btnListener);
      final AlertDialog dialog = builder.create();
      dialog.show();
      Dialogs.setCancelButton(context, dialog, R.string.dialog_buttonCancel, null);
      Dialogs.setOkButton(context, dialog, R.string.dialog_buttonOk, new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          try
          {
            // Fields are copied only on OK, so Cancel leaves an existing item untouched and drops
            // a new one.
            item.setName(txtName.getText().toString());
            item.setText(txtDescription.getText().toString());
            item.setQuantity(Integer.parseInt(txtQuantity.getText().toString()));
            if(isNew)
              AppState.currentSheet.getObjects(item.getType()).add(item);
            refreshItemList(item.getType());
          }
          catch(Exception ex)
          {
            ErrorReporter.sendErrorReport(AppState.navigator.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, AppState.navigator);
          }
          // The dialog closes even if saving failed, after the failure has been reported.
          dialog.dismiss();
        }
      });

      // OK starts disabled for an empty name, and the watcher keeps it enabled only while the name
      // field holds text. Both lookups run after show().
      if(item.getName().equals(""))
        dialog.findViewById(R.id.dialog_buttonOk).setEnabled(false);
      txtName.addTextChangedListener(new TextWatcher()
      {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void afterTextChanged(Editable editable)
        {
          dialog.findViewById(R.id.dialog_buttonOk).setEnabled(!txtName.getText().toString().equals(""));
        }
      });
    }
    catch(Exception ex)
    {
      ErrorReporter.sendErrorReport(context.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, context);
    }
  }

  /**
   * Lists the sheet's talents, each with a checkbox, and lets the user turn lessons on. Locked
   * lessons are listed only when getLockTalent() returns true. Lessons that are not enabled are
   * greyed out and cannot be turned on; trying shows an offer that can open Activity_Billing.
   * Closing the dialog rebuilds the sheet's talent list.
   */
  public static void showTalentsDialog(Context context)
  {
    try
    {
      final AlertDialog.Builder builder = new AlertDialog.Builder(context);
      final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.dialog_talents, null);

      builder.setView(layout);
      Dialogs.setTitleRes(context, layout, R.string.dialog_talentsTitle);

      final ArrayList<Lesson> talents = AppState.currentSheet.getTalents();
      LinearLayout container = layout.findViewById(R.id.dlgTalents_layContainer);
      for(int i = 0; i < talents.size(); i++)
      {
        Lesson l = talents.get(i);
        if(!l.getLocked() || AppState.currentSheet.getLockTalent())
        {
          View talent = inflater.inflate(R.layout.component_talent, null);

          TextView txtBasedOn = talent.findViewById(R.id.cmpTalent_txtBasedOn);
          txtBasedOn.setText(l.getBasedOn());
          if(!l.getEnabled())
            txtBasedOn.setTextColor(context.getResources().getColor(R.color.paragraph_text_disabled));

          TextView txtTitle = talent.findViewById(R.id.cmpTalent_txtTitle);
          txtTitle.setText(l.getTitle());
          if(!l.getEnabled())
            txtTitle.setTextColor(context.getResources().getColor(R.color.paragraph_text_disabled));

          TextView txtDescription = talent.findViewById(R.id.cmpTalent_txtDescription);
          txtDescription.setText(l.getText());
          if(!l.getEnabled())
            txtDescription.setTextColor(context.getResources().getColor(R.color.paragraph_text_disabled));

          CheckBox checkBox = talent.findViewById(R.id.cmpTalent_ckbUsed);
          // The listener reads the lesson back from this tag rather than from the loop variable.
          checkBox.setTag(l);
          checkBox.setChecked(l.isActive());
          // Active lessons show checked and disabled, so this dialog can only turn lessons on.
          // Turning them off happens through the delete button built in refreshTalents.
          checkBox.setEnabled(!l.isActive());
          checkBox.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              try
              {
                CheckBox checkBox = (CheckBox)view;
                Lesson lesson = (Lesson)view.getTag();
                // A lesson that is not enabled never changes: ticking it shows the offer and the
                // box is unchecked again. Enabled lessons take the box state directly.
                if(!lesson.getEnabled())
                {
                  if(checkBox.isChecked())
                  {
                    Dialogs.showOkCancelDialog(context, context.getString(R.string.rem_warning), context.getString(R.string.dialog_talentNotAllowd),
                                               context.getString(R.string.inapp_noThanks), null, context.getString(R.string.inapp_buy), new View.OnClickListener()
                    {
                      @Override
                      public void onClick(View view) { context.startActivity(new Intent(context, Activity_Billing.class)); }
                    }
                    );
                    checkBox.setChecked(false);
                  }
                }
                else
                  lesson.setActive(checkBox.isChecked());
              }
              catch (Exception ex)
              {
                ErrorReporter.sendErrorReport(AppState.navigator.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, AppState.navigator);
              }
            }
          });

          container.addView(talent);
        }
      }

      final AlertDialog dialog = builder.create();
      dialog.show();
      Dialogs.setOkButton(context, dialog, R.string.dialog_buttonOk, new View.OnClickListener()
      {
        @Override
        public void onClick(View view) { dialog.dismiss(); }
      });
      // The dismiss listener is attached after show() and still runs on any later close, including
      // through the OK button.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        @Override
        public void onDismiss(DialogInterface dialogInterface)
        {
          refreshTalents();
        }
      });
    }
    catch (Exception ex)
    {
      ErrorReporter.sendErrorReport(context.getString(R.string.error_sheetmgr), SystemUtils.getCallerName(), ex, context);
    }
  }
}

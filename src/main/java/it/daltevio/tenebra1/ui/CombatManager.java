/*
 * Runs an interactive combat screen: static fields hold the player's working stats, the round and
 * which enemy is shown, while the enemies come from AppState. start copies the sheet's ACTUAL
 * values, switches to layout 2 and draws everything. Each onButtonClick edits a value, applies
 * damage or fires threshold triggers through notifyTriggers, then redraws with refreshView.
 * endCombat steps the two energy values back into the sheet, clears the primary enemy and returns
 * to layout 1. Every drawing method looks views up on AppState.navigator, so the combat layout
 * must be loaded there.
 */
package it.daltevio.tenebra1.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import it.daltevio.tenebra1.Activity_Tutorial;
import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.app.Combatant;
import it.daltevio.tenebra1.app.Combatant.CombatTrigger;
import it.daltevio.tenebra1.app.Combatant.CombatantCounter;
import it.daltevio.tenebra1.lesson.AbilityType;
import it.daltevio.tenebra1.lesson.BaseValue;
import it.daltevio.tenebra1.lesson.CharacterSheet;
import it.daltevio.tenebra1.lesson.ValueMode;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra2.R;

import java.util.ArrayList;

/**
 * Holds the state of one combat in static fields. The primary enemy is AppState.primaryEnemy and the
 * optional second one is AppState.secondaryEnemy. Player stats are working copies taken from the
 * character sheet at start and written back by endCombat.
 */
public class CombatManager {

	// -----------------------------
	// Data
	// -----------------------------

	private static int playerValor; // Valore giocante
	private static int playerCraft; // Mestiere giocante
	private static int playerDamage; // Danno giocante
	private static int playerProtection; // Protezione giocante
	/**
	 * Only the two energy fields are written back to the sheet by endCombat; edits to valor,
	 * craft, damage and protection are discarded when combat ends.
	 */
	private static int playerMentalEnergy; // EM giocante
	private static int playerPhysicalEnergy; // EF giocante
	/**
	 * Starts at 1 in start; the round buttons keep it within 0..99 through ClampStat.
	 */
	private static int round; // Numero di round
	/**
	 * Set true only at the end of a start that got past the layout switch; cleared by both stop
	 * and endCombat.
	 */
	private static boolean combatActive; // Indica se una battaglia e' in corso
	/**
	 * Decides which enemy the enemy stat buttons and refreshEnemyInfo act on; start resets it to
	 * true.
	 */
	private static boolean primaryActive = true; // Indica quale nemico e' selezionato (sempre primary se singolo)

	// -----------------------------
	// Methods
	// -----------------------------

	public static void onButtonClick(View sender) {

		// Each handled id except the tutorial one ends with refreshView(false), so every click
		// redraws the whole screen, and unknown ids redraw too. Exceptions, such as a null enemy
		// reached while the secondary one is selected, are reported rather than thrown.
		try {

			int senderId; // ID del bottone premuto

			Combatant enemyPrimary; // Nemico principale
			Combatant enemySecondary; // Secondo nemico
			// Chosen by primaryActive, so it is null when the secondary enemy is selected but
			// AppState.secondaryEnemy is null.
			Combatant enemy;

			int oldValue, value;

			senderId = sender.getId();
			enemyPrimary = AppState.primaryEnemy;
			enemySecondary = AppState.secondaryEnemy;

			// primary <=> primaryActive == true
			if (primaryActive == true)
				enemy = enemyPrimary;
			else
				enemy = enemySecondary;

			// Se enemyPrimary dovesse essere null (=> nessun combattimento in corso)
			// l'esecuzione viene interrotta
			if (enemyPrimary == null)
				return;

			switch (senderId) {

				// -----------------------------
				// Play button click handlers
				// -----------------------------

				case R.id.frgCombat_btnAddPlayerValor:

					// Player stat buttons go through ClampStat, so pressing add at 99 leaves 99
					// and subtract at 0 leaves 0.
					playerValor = ClampStat(playerValor + 1);
					break;

				case R.id.frgCombat_btnSubtractPlayerValor:

					playerValor = ClampStat(playerValor - 1);
					break;

				case R.id.frgCombat_btnAddPlayerCraft:

					playerCraft = ClampStat(playerCraft + 1);
					break;

				case R.id.frgCombat_btnSubtractPlayerCraft:

					playerCraft = ClampStat(playerCraft - 1);
					break;

				case R.id.frgCombat_btnAddPlayerDamage:

					playerDamage = ClampStat(playerDamage + 1);
					break;

				case R.id.frgCombat_btnSubtractPlayerDamage:

					playerDamage = ClampStat(playerDamage - 1);
					break;

				case R.id.frgCombat_btnAddPlayerProtection:

					playerProtection = ClampStat(playerProtection + 1);
					break;

				case R.id.frgCombat_btnSubtractPlayerProtection:

					playerProtection = ClampStat(playerProtection - 1);
					break;

				case R.id.frgCombat_btnAddPlayerME:

					// The old value is taken before the change so notifyTriggers can tell whether
					// a threshold was crossed; a clamped press such as 0 to 0 can never fire
					// anything.
					oldValue = playerMentalEnergy;
					playerMentalEnergy = ClampStat(playerMentalEnergy + 1);

					notifyTriggers(enemyPrimary, CombatantCounter.PLAYER_EM, oldValue, playerMentalEnergy);

					// Nessuna implementazione dei trigger sui secondi nemici

					break;

				case R.id.frgCombat_btnSubtractPlayerME:

					oldValue = playerMentalEnergy;
					playerMentalEnergy = ClampStat(playerMentalEnergy - 1);

					notifyTriggers(enemyPrimary, CombatantCounter.PLAYER_EM, oldValue, playerMentalEnergy);

					// Nessuna implementazione dei trigger sui secondi nemici

					break;

				case R.id.frgCombat_btnAddPlayerPE:

					oldValue = playerPhysicalEnergy;
					playerPhysicalEnergy = ClampStat(playerPhysicalEnergy + 1);

					notifyTriggers(enemyPrimary, CombatantCounter.PLAYER_EF, oldValue, playerPhysicalEnergy);

					// Nessuna implementazione dei trigger sui secondi nemici

					break;

				case R.id.frgCombat_btnSubtractPlayerPE:

					oldValue = playerPhysicalEnergy;
					playerPhysicalEnergy = ClampStat(playerPhysicalEnergy - 1);

					notifyTriggers(enemyPrimary, CombatantCounter.PLAYER_EF, oldValue, playerPhysicalEnergy);

					// Nessuna implementazione dei trigger sui secondi nemici

					break;

				// -----------------------------
				// Enemy button click handlers
				// -----------------------------

				case R.id.frgCombat_btnAddEnemyValor:

					// Enemy stat buttons call the setters directly with no clamping here; any
					// range limit is up to Combatant.
					enemy.setValor(enemy.getValor() + 1);
					break;

				case R.id.frgCombat_btnSubtractEnemyValor:

					enemy.setValor(enemy.getValor() - 1);
					break;

				case R.id.frgCombat_btnAddEnemyCraft:

					enemy.setCraft(enemy.getCraft() + 1);
					break;

				case R.id.frgCombat_btnSubtractEnemyCraft:

					enemy.setCraft(enemy.getCraft() - 1);
					break;

				case R.id.frgCombat_btnAddEnemyDamage:

					enemy.setDamage(enemy.getDamage() + 1);
					break;

				case R.id.frgCombat_btnSubtractEnemyDamage:

					enemy.setDamage(enemy.getDamage() - 1);
					break;

				case R.id.frgCombat_btnAddEnemyProtection:

					enemy.setProtection(enemy.getProtection() + 1);
					break;

				case R.id.frgCombat_btnSubtractEnemyProtection:

					enemy.setProtection(enemy.getProtection() - 1);
					break;

				case R.id.frgCombat_btnAddEnemyME:

					// Enemy energy edits notify the triggers of whichever enemy is selected, while
					// player energy edits notify only the primary one.
					oldValue = enemy.getMentalEnergy();
					enemy.setMentalEnergy(enemy.getMentalEnergy() + 1);

					notifyTriggers(enemy, CombatantCounter.ENEMY_EM, oldValue, enemy.getMentalEnergy());
					break;

				case R.id.frgCombat_btnSubtractEnemyME:

					oldValue = enemy.getMentalEnergy();
					enemy.setMentalEnergy(enemy.getMentalEnergy() - 1);

					notifyTriggers(enemy, CombatantCounter.ENEMY_EM, oldValue, enemy.getMentalEnergy());
					break;

				case R.id.frgCombat_btnAddEnemyPE:

					oldValue = enemy.getPhysicalEnergy();
					enemy.setPhysicalEnergy(enemy.getPhysicalEnergy() + 1);

					notifyTriggers(enemy, CombatantCounter.ENEMY_EF, oldValue, enemy.getPhysicalEnergy());
					break;

				case R.id.frgCombat_btnSubtractEnemyPE:

					oldValue = enemy.getPhysicalEnergy();
					enemy.setPhysicalEnergy(enemy.getPhysicalEnergy() - 1);

					notifyTriggers(enemy, CombatantCounter.ENEMY_EF, oldValue, enemy.getPhysicalEnergy());
					break;

				// -----------------------------
				// General button click handlers
				// -----------------------------

				case R.id.frgCombat_btnAddRound:

					// Both enemies get the same TURN change; for example 3 to 4 fires an ascending
					// threshold-4 trigger on each enemy that has one.
					oldValue = round;
					round = ClampStat(round + 1);

					notifyTriggers(enemyPrimary, CombatantCounter.TURN, oldValue, round);

					if (enemySecondary != null)
						notifyTriggers(enemySecondary, CombatantCounter.TURN, oldValue, round);

					break;

				case R.id.frgCombat_btnSubtractRound:

					oldValue = round;
					round = ClampStat(round - 1);

					notifyTriggers(enemyPrimary, CombatantCounter.TURN, oldValue, round);

					if (enemySecondary != null)
						notifyTriggers(enemySecondary, CombatantCounter.TURN, oldValue, round);

					break;

				// Mental or physical combat is always decided by the primary enemy, also for the
				// second-enemy and player damage buttons.
				case R.id.frgCombat_btnDamageEnemy:

					if (enemyPrimary.isMentalCombat() == true) {

						// Mental damage ignores protection: the full playerDamage comes off mental
						// energy, floored at 0.
						value = playerDamage;
						oldValue = enemyPrimary.getMentalEnergy();

						enemyPrimary.setMentalEnergy(Math.max(enemyPrimary.getMentalEnergy() - value, 0));

						if (primaryActive == true)
							flashTextView(R.id.frgCombat_txtEnemyME, 2000);

						// The toast shows the computed damage, not what was actually lost; 5
						// damage against 3 energy shows 5 and leaves 0.
						showMeDamageToast(value, enemyPrimary.getName());

						notifyTriggers(enemyPrimary, CombatantCounter.ENEMY_EM, oldValue, enemyPrimary.getMentalEnergy());

						// With one enemy the death dialog appears when it reaches 0; with two,
						// only once both are at 0, and each further hit on an enemy already at 0
						// shows it again.
						if (enemySecondary == null) {

							if (enemyPrimary.getMentalEnergy() == 0) {

								Dialogs.showOkMessage(AppState.navigator, AppState.navigator.getString(R.string.dialog_enemyIsDead));

							}

						}
						else {

							if (enemyPrimary.getMentalEnergy() == 0 && enemySecondary.getMentalEnergy() == 0)
								Dialogs.showOkMessage(AppState.navigator, AppState.navigator.getString(R.string.dialog_enemyAreDead));

						}

					}
					else {

						// Physical damage is reduced by protection and floored at 0; damage 5
						// against protection 2 gives 3, against protection 6 gives 0 and the
						// absorbed toast.
						value = Math.max(playerDamage - enemyPrimary.getProtection(), 0);
						oldValue = enemyPrimary.getPhysicalEnergy();

						enemyPrimary.setPhysicalEnergy(Math.max(enemyPrimary.getPhysicalEnergy() - value, 0));

						// The enemy text views show only the selected enemy, so the flash happens
						// only when the primary one is on screen.
						if (primaryActive == true)
							flashTextView(R.id.frgCombat_txtEnemyPE, 2000);

						showDamageToast(value, enemyPrimary.getName());

						notifyTriggers(enemyPrimary, CombatantCounter.ENEMY_EF, oldValue, enemyPrimary.getPhysicalEnergy());

						if (enemySecondary == null) {

							if (enemyPrimary.getPhysicalEnergy() == 0) {

								Dialogs.showOkMessage(AppState.navigator, AppState.navigator.getString(R.string.dialog_enemyIsDead));

							}

						}
						else {

							if (enemyPrimary.getPhysicalEnergy() == 0 && enemySecondary.getPhysicalEnergy() == 0)
								Dialogs.showOkMessage(AppState.navigator, AppState.navigator.getString(R.string.dialog_enemyAreDead));

						}

					}

					break;

				case R.id.frgCombat_btnDamageEnemy2:

					// Mirrors the primary-enemy case for the second enemy, with the flash shown
					// only while the second enemy is selected and the death dialog only when both
					// enemies are at 0.
					if (enemyPrimary.isMentalCombat() == true) {

						value = playerDamage;
						// This is reached only from the second-enemy damage button, which
						// refreshView hides whenever secondaryEnemy is null.
						oldValue = enemySecondary.getMentalEnergy();

						enemySecondary.setMentalEnergy(Math.max(enemySecondary.getMentalEnergy() - value, 0));

						if (primaryActive == false)
							flashTextView(R.id.frgCombat_txtEnemyME, 2000);

						showMeDamageToast(value, enemySecondary.getName());

						notifyTriggers(enemySecondary, CombatantCounter.ENEMY_EM, oldValue, enemySecondary.getMentalEnergy());

						if (enemySecondary.getMentalEnergy() == 0 && enemyPrimary.getMentalEnergy() == 0)
							Dialogs.showOkMessage(AppState.navigator, AppState.navigator.getString(R.string.dialog_enemyAreDead));

					}
					else {

						value = Math.max(playerDamage - enemySecondary.getProtection(), 0);
						oldValue = enemySecondary.getPhysicalEnergy();

						enemySecondary.setPhysicalEnergy(Math.max(enemySecondary.getPhysicalEnergy() - value, 0));

						if (primaryActive == false)
							flashTextView(R.id.frgCombat_txtEnemyPE, 2000);

						showDamageToast(value, enemySecondary.getName());

						notifyTriggers(enemySecondary, CombatantCounter.ENEMY_EF, oldValue, enemySecondary.getPhysicalEnergy());

						if (enemySecondary.getPhysicalEnergy() == 0 && enemyPrimary.getPhysicalEnergy() == 0)
							Dialogs.showOkMessage(AppState.navigator, AppState.navigator.getString(R.string.dialog_enemyAreDead));

					}

					break;

				case R.id.frgCombat_btnDamagePlayer:

					if (enemyPrimary.isMentalCombat() == true) {

						// The attacker is the selected enemy, so the damage taken depends on which
						// enemy is on screen.
						value = enemy.getDamage();
						oldValue = playerMentalEnergy;

						playerMentalEnergy = Math.max(playerMentalEnergy - value, 0);

						// The player views always show the player, so this flash is unconditional.
						flashTextView(R.id.frgCombat_txtPlayerME, 2000);

						showMeDamageToast(value, AppState.currentSheet.getName());

						// Player energy changes notify the triggers of both enemies.
						notifyTriggers(enemyPrimary, CombatantCounter.PLAYER_EM, oldValue, playerMentalEnergy);

						if (enemySecondary != null)
							notifyTriggers(enemySecondary, CombatantCounter.PLAYER_EM, oldValue, playerMentalEnergy);

						// A player at 0 gets the death dialog only if at least one present enemy
						// can kill the player; otherwise the value just stays at 0.
						if ((enemyPrimary.canKillPlayer() == true || (enemySecondary != null && enemySecondary.canKillPlayer() == true)) && playerMentalEnergy == 0)
							Dialogs.showOkMessage(AppState.navigator, AppState.navigator.getString(R.string.dialog_characterIsDeadByEM));

					} else {

						// For example enemy damage 4 against protection 1 takes 3, so physical
						// energy 5 becomes 2.
						value = Math.max(enemy.getDamage() - playerProtection, 0);
						oldValue = playerPhysicalEnergy;

						playerPhysicalEnergy = Math.max(playerPhysicalEnergy - value, 0);

						flashTextView(R.id.frgCombat_txtPlayerPE, 2000);

						showDamageToast(value, AppState.currentSheet.getName());

						notifyTriggers(enemyPrimary, CombatantCounter.PLAYER_EF, oldValue, playerPhysicalEnergy);

						if (enemySecondary != null)
							notifyTriggers(enemySecondary, CombatantCounter.PLAYER_EF, oldValue, playerPhysicalEnergy);

						if ((enemyPrimary.canKillPlayer() == true || (enemySecondary != null && enemySecondary.canKillPlayer() == true)) && playerPhysicalEnergy == 0)
							Dialogs.showOkMessage(AppState.navigator, AppState.navigator.getString(R.string.dialog_characterIsDeadByEF));

					}

					break;

				case R.id.frgCombat_btnSwitchEnemy:

					// refreshEnemyInfo redraws the enemy panel now, and the refreshView after the
					// switch draws it again.
					primaryActive = !primaryActive;
					refreshEnemyInfo();

					break;

				case R.id.frgCombat_btnTerminate:

					// endCombat clears AppState.primaryEnemy, so the refreshView(false) after the
					// switch hides the combat layout and shows the inactive label.
					endCombat();
					break;

				case R.id.frgCombat_btnTutorial:

					// Apre il tutorial passando la sezione di partenza relativa al combattimento

					Intent intent = new Intent(AppState.navigator, Activity_Tutorial.class);

					intent.putExtra("TUTORIAL_HOME", "COMBAT");
					AppState.navigator.startActivity(intent);

					// Returns to skip the redraw, since opening the tutorial changes no combat
					// value.
					return;

			}

			refreshView(false);

		} catch (Exception ex) {

			ErrorReporter.sendErrorReport(AppState.navigator.getString(R.string.error_combatManager), SystemUtils.getCallerName(), ex, AppState.navigator);

		}

	}

	public static void start(Context context, Combatant enemy) {

		try {

			CharacterSheet sheet;

			// The enemies are not read here: refreshView takes them from AppState, so they must be
			// stored there before this call.
			sheet = AppState.currentSheet;

			// Inizializza i dati relativi al giocante
			playerValor = sheet.getAbility(AbilityType.VALOR).getBaseValue(ValueMode.ACTUAL).getValue();
			// Every player stat is copied from the ACTUAL value of its ability, so later edits
			// only touch these copies.
			playerCraft = sheet.getAbility(AbilityType.CRAFT).getBaseValue(ValueMode.ACTUAL).getValue();
			playerDamage = sheet.getAbility(AbilityType.DAMAGE).getBaseValue(ValueMode.ACTUAL).getValue();
			playerProtection = sheet.getAbility(AbilityType.PROTECTION).getBaseValue(ValueMode.ACTUAL).getValue();
			playerPhysicalEnergy = sheet.getAbility(AbilityType.PHYSICAL_ENERGY).getBaseValue(ValueMode.ACTUAL).getValue();
			playerMentalEnergy = sheet.getAbility(AbilityType.MENTAL_ENERGY).getBaseValue(ValueMode.ACTUAL).getValue();

			// Setta il round su 1 e ripristina primaryActive
			round = 1;
			primaryActive = true;

			// Cambia layout (senza cambiare schermata), mostrando i dati del giocante e del
			// nemico e la schermata di battaglia
			AppState.navigator.switchLayout(2);
			// With true, refreshView may also open the notes dialog once the screen is drawn.
			refreshView(true);

			// Reached only if nothing above threw; refreshView reports its own errors, so only a
			// failure reading the sheet or switching layout leaves combatActive unchanged.
			combatActive = true;

		} catch (Exception ex) {
			ErrorReporter.sendErrorReport(context.getString(R.string.error_combatManager), SystemUtils.getCallerName(), ex, context);
		}

	}

	// Tentativo di uscire dal combattimento
	public static void stop(Context context) { if (combatActive == true) { Dialogs.showCombatExitAlert(context); combatActive = false; } }

	// Notifica i trigger del nemico che scattano con la variazione del contatore indicato
	public static void notifyTriggers(Combatant enemy, CombatantCounter counter, int oldValue, int newValue) {

		ArrayList<CombatTrigger> actualTriggers;
		CombatTrigger trigger;

		// The enemy must be non-null; callers guard the secondary enemy before passing it.
		actualTriggers = enemy.getTriggers();

		for (int i=0; i<actualTriggers.size(); i++) {

			trigger = actualTriggers.get(i);

			// Counters match by key string, and a trigger already fired is skipped, so each
			// trigger shows its message at most once, since nothing in this class resets the flag.
			if (trigger.getCounter().getKey().equals(counter.getKey()) == true && trigger.isFired() == false) {

				// A trigger fires only when the change crosses its threshold in its direction.
				// With ascending threshold 5, 4 to 5 and 3 to 7 fire but 5 to 6 does not; with
				// descending threshold 0, 3 to 0 fires but 0 to 0 does not.
				if (trigger.isAscending() == true && oldValue < trigger.getThreshold() && newValue >= trigger.getThreshold() ||
					trigger.isAscending() == false && oldValue > trigger.getThreshold() && newValue <= trigger.getThreshold()) {

					// Marked fired before the dialog; several triggers can fire in one call, each
					// opening its own dialog.
					trigger.setFired(true);
					Dialogs.showOkMessage(AppState.navigator, trigger.getMessage());

				}

			}

		}

	}

	// Damage Toasts
	public static void showDamageToast(int damage, String enemyName) {

		String data;

		// Three messages: exactly 1 uses the singular form, above 1 includes the amount, and 0 or
		// less reports the damage as absorbed. The name may be the player's when the player is
		// hit.
		if (damage == 1)
			data = AppState.navigator.getString(R.string.toast_assignDamageSingle, enemyName);
		else if (damage > 1)
			data = AppState.navigator.getString(R.string.toast_assignDamage, enemyName, damage);
		else
			data = AppState.navigator.getString(R.string.toast_absorbDamage, enemyName);

		ToastUtils.showMessage(AppState.navigator, data);

	}

	/**
	 * Same three cases as showDamageToast, using the mental-energy messages.
	 */
	public static void showMeDamageToast(int damage, String enemyName) {

		String data;

		if (damage == 1)
			data = AppState.navigator.getString(R.string.toast_assignDamageSingleME, enemyName);
		else if (damage > 1)
			data = AppState.navigator.getString(R.string.toast_assignDamageME, enemyName, damage);
		else
			data = AppState.navigator.getString(R.string.toast_absorbDamageME, enemyName);

		ToastUtils.showMessage(AppState.navigator, data);

	}

	// Clamp numeri: Valore tra 0 e 99
	private static int ClampStat(int value) {

		// Bounds to 0..99: 100 becomes 99, -1 becomes 0, 42 stays 42.
		return Math.max(Math.min(value, 99), 0);

	}

	// Evidenzia la TextView durante il danneggiamento (livello 2 dello sfondo per 'time' ms)
	public static void flashTextView(int viewId, int time) {

		// The view's background must support levels: level 2 marks the hit and the delayed task
		// sets level 1 after the given time, not the level the background had before.
		final TextView view = AppState.navigator.findViewById(viewId);

		view.getBackground().setLevel(2);

		// The no-argument Handler posts to the calling thread's looper, which is the UI thread
		// when called from a click.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				view.getBackground().setLevel(1); // Ripristina lo sfondo

			}
		}, time);

	}

	/**
	 * Redraws the whole combat screen from the static player fields and the AppState enemies;
	 * fromStart adds the notes dialog used when combat begins.
	 */
	public static void refreshView(Boolean fromStart) {

		Activity navigator;
		CharacterSheet sheet;
		Combatant enemy, enemy2;

		navigator = AppState.navigator;
		sheet = AppState.currentSheet;
		enemy = AppState.primaryEnemy;
		enemy2 = AppState.secondaryEnemy;

		try {

			// Visibility is set before the null check so that after endCombat the inactive label
			// replaces the combat layout.
			setCombatLayoutVisible(enemy != null);

			if (enemy == null)
				return;

			// Aggiorna turni
			TextView txtRound = navigator.findViewById(R.id.frgCombat_txtRound);
			txtRound.setText(Integer.toString(round));

			// Bottoni Assign Damage
			TextView btnDamageEnemy = navigator.findViewById(R.id.frgCombat_btnDamageEnemy);
			btnDamageEnemy.setText(navigator.getString(R.string.button_assignDamage, enemy.getName()));

			TextView btnDamagePlayer = navigator.findViewById(R.id.frgCombat_btnDamagePlayer);
			btnDamagePlayer.setText(navigator.getString(R.string.button_assignDamage, sheet.getName()));

			// The second damage button is relabelled only when a second enemy exists; otherwise
			// its layout is hidden further down.
			if (enemy2 != null) {

				TextView btnDamageEnemy2 = navigator.findViewById(R.id.frgCombat_btnDamageEnemy2);
				btnDamageEnemy2.setText(navigator.getString(R.string.button_assignDamage, enemy2.getName()));

			}

			refreshEnemyInfo();

			// Aggiorna dati giocante
			TextView txtPlayerName = navigator.findViewById(R.id.frgCombat_txtPlayerName);
			txtPlayerName.setText(sheet.getName());

			TextView txtPlayerValor = navigator.findViewById(R.id.frgCombat_txtPlayerValor);
			txtPlayerValor.setText(Integer.toString(playerValor));

			TextView txtPlayerCraft = navigator.findViewById(R.id.frgCombat_txtPlayerCraft);
			txtPlayerCraft.setText(Integer.toString(playerCraft));

			TextView txtPlayerDamage = navigator.findViewById(R.id.frgCombat_txtPlayerDamage);
			txtPlayerDamage.setText(Integer.toString(playerDamage));

			TextView txtPlayerProtection = navigator.findViewById(R.id.frgCombat_txtPlayerProtection);
			txtPlayerProtection.setText(Integer.toString(playerProtection));

			TextView txtPlayerPE = navigator.findViewById(R.id.frgCombat_txtPlayerPE);
			txtPlayerPE.setText(Integer.toString(playerPhysicalEnergy));

			TextView txtPlayerME = navigator.findViewById(R.id.frgCombat_txtPlayerME);
			txtPlayerME.setText(Integer.toString(playerMentalEnergy));

			// Switch nemico
			View btnSwitchEnemy = navigator.findViewById(R.id.frgCombat_btnSwitchEnemy);
			btnSwitchEnemy.setVisibility((enemy2 == null) ? (View.GONE) : (View.VISIBLE));

			// Bottoni Assign Damage
			View layDamageEnemy2 = navigator.findViewById(R.id.frgCombat_layDamageEnemy2);
			layDamageEnemy2.setVisibility((enemy2 == null) ? (View.GONE) : (View.VISIBLE));

			// The two enemies' notes are joined with a newline only if the first is non-empty;
			// notes "" and "B" give "B", while "A" and "" give "A" plus a trailing newline.
			StringBuilder triggersNotes = new StringBuilder();

			triggersNotes.append(enemy.getNotes());

			if (enemy2 != null) {

				if (triggersNotes.length() > 0)
					triggersNotes.append("\n");

				triggersNotes.append(enemy2.getNotes());

			}

			TextView txtNotes = navigator.findViewById(R.id.frgCombat_txtNotes);
			txtNotes.setText(triggersNotes.toString());

			if (fromStart) {

				// The notes dialog opens only at start and only if some enemy has non-empty notes;
				// this early return is harmless because it is the last step.
				if (enemy.getNotes().equals("") && (enemy2 == null || enemy2.getNotes().equals("")))
					return;

				Dialogs.showCombatNotes(navigator);

			}

		} catch (Exception ex) {

			ErrorReporter.sendErrorReport(navigator.getString(R.string.error_combatManager), SystemUtils.getCallerName(), ex, navigator);

		}

	}

	/**
	 * Closes the combat: clears the primary enemy, writes the player's final energies into the
	 * sheet's ACTUAL values and switches back to layout 1.
	 */
	public static void endCombat() {

		CharacterSheet sheet;
		BaseValue mentalEnergyAVal, physicalEnergyAVal;
		int initialVal;

		try {

			// Rimuove il combattente avversario
			AppState.primaryEnemy = null;

			// Only the primary enemy is cleared; AppState.secondaryEnemy keeps its value.
			sheet = AppState.currentSheet;

			// Allinea il valore della MENTAL ENERGY ACTUAL a quello di fine combattimento
			mentalEnergyAVal = sheet.getAbility(AbilityType.MENTAL_ENERGY).getBaseValue(ValueMode.ACTUAL);
			initialVal = mentalEnergyAVal.getValue();

			// The ACTUAL value is moved one step at a time through increment() and decrement(),
			// never set directly. For example, a stored 10 with 7 left at the end of combat makes
			// this loop do nothing and the next loop call decrement() three times.
			for (int i=initialVal; i<playerMentalEnergy; i++)
				mentalEnergyAVal.increment();

			// This loop starts from the value left by the increment loop, so with one-step
			// increment and decrement only one of the two loops does any work.
			for (int i=mentalEnergyAVal.getValue(); i>playerMentalEnergy; i--)
				mentalEnergyAVal.decrement();

			// Allinea il valore della PHYSICAL ENERGY ACTUAL a quello di fine combattimento
			physicalEnergyAVal = sheet.getAbility(AbilityType.PHYSICAL_ENERGY).getBaseValue(ValueMode.ACTUAL);
			// Same stepwise alignment as for mental energy, for example a stored 4 with 6 left
			// calls increment() twice.
			initialVal = physicalEnergyAVal.getValue();

			for (int i=initialVal; i<playerPhysicalEnergy; i++)
				physicalEnergyAVal.increment();

			for (int i=physicalEnergyAVal.getValue(); i>playerPhysicalEnergy; i--)
				physicalEnergyAVal.decrement();

			combatActive = false;

			// Returns to layout 1, after start had moved to layout 2.
			AppState.navigator.switchLayout(1);

		}

		catch (Exception ex) { ErrorReporter.sendErrorReport(AppState.navigator.getString(R.string.error_combatManager), SystemUtils.getCallerName(), ex, AppState.navigator); }

	}

	/**
	 * Shows either the combat layout or the inactive label, keeping exactly one of the two
	 * visible.
	 */
	private static void setCombatLayoutVisible(boolean combatVisible) {

		Activity navigator = AppState.navigator;
		navigator.findViewById(R.id.frgCombat_layCombat).setVisibility((combatVisible) ? (View.VISIBLE) : (View.GONE));
		navigator.findViewById(R.id.frgCombat_lblInactive).setVisibility((combatVisible) ? (View.GONE) : (View.VISIBLE));
	}

	/**
	 * Fills the enemy panel with the currently selected enemy's stats; it is called on its own by
	 * the switch button and by every refreshView.
	 */
	public static void refreshEnemyInfo() {

		Activity navigator;
		Combatant enemy;

		navigator = AppState.navigator;

		// The enemy is chosen outside the try; if the secondary one is selected but absent, the
		// first setText throws and the error is reported.
		if (primaryActive == true)
			enemy = AppState.primaryEnemy;
		else
			enemy = AppState.secondaryEnemy;

		try {

			// Dati nemico
			TextView txtEnemyName = navigator.findViewById(R.id.frgCombat_txtEnemyName);
			txtEnemyName.setText(enemy.getName());

			TextView txtEnemyValor = navigator.findViewById(R.id.frgCombat_txtEnemyValor);
			txtEnemyValor.setText(Integer.toString(enemy.getValor()));

			TextView txtEnemyCraft = navigator.findViewById(R.id.frgCombat_txtEnemyCraft);
			txtEnemyCraft.setText(Integer.toString(enemy.getCraft()));

			TextView txtEnemyME = navigator.findViewById(R.id.frgCombat_txtEnemyME);
			txtEnemyME.setText(Integer.toString(enemy.getMentalEnergy()));

			TextView txtEnemyPE = navigator.findViewById(R.id.frgCombat_txtEnemyPE);
			txtEnemyPE.setText(Integer.toString(enemy.getPhysicalEnergy()));

			TextView txtEnemyProtection = navigator.findViewById(R.id.frgCombat_txtEnemyProtection);
			txtEnemyProtection.setText(Integer.toString(enemy.getProtection()));

			TextView txtEnemyDamage = navigator.findViewById(R.id.frgCombat_txtEnemyDamage);
			txtEnemyDamage.setText(Integer.toString(enemy.getDamage()));

		} catch (Exception ex) { ErrorReporter.sendErrorReport(navigator.getString(R.string.error_combatManager), SystemUtils.getCallerName(), ex, navigator); }

	}

}

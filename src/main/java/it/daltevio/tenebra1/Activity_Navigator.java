/*
 * Hosts the reading session: the sheet, chapter and combat views are included in one layout, and
 * switchLayout shows one at a time. onCreate recovers app state, publishes this activity, its
 * callback and the history icon through AppState static fields, refreshes sheet and combat, then
 * shows the current page. onDestroy clears those fields only if they still point here. A page
 * counts as new when PageHistory does not end with it, and only a new page is added to the
 * history. Every showNewPage also stops combat and saves the profile before redrawing.
 */
package it.daltevio.tenebra1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.app.PageEntry;
import it.daltevio.tenebra1.app.PageHistory;
import it.daltevio.tenebra1.app.ProfileManager;
import it.daltevio.tenebra1.ui.ChapterRenderer;
import it.daltevio.tenebra1.ui.CombatManager;
import it.daltevio.tenebra1.ui.DiceIcon;
import it.daltevio.tenebra1.ui.Dialogs;
import it.daltevio.tenebra1.ui.ErrorReporter;
import it.daltevio.tenebra1.ui.NavigatorMenu;
import it.daltevio.tenebra1.ui.SheetUi;
import it.daltevio.tenebra1.util.LocaleHelper;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra2.R;

/**
 * The reading screen: one layout with three pages shown one at a time (0 the character sheet, 1
 * the chapter, 2 combat). It is AppState.navigator while it lives, and its callback is
 * AppState.navigatorCallback.
 */
public class Activity_Navigator extends Activity {

	/**
	 * Implemented by the private callback field and handed out as AppState.navigatorCallback;
	 * onChapterChanged runs showNewPage for whatever page PageHistory now holds as current.
	 */
	public interface NavigatorCallback {
		void onChapterChanged();
	}

	// A nested interface can't be implemented by its own outer class (cyclic inheritance), so the
	// activity implements it through this member.
	private final NavigatorCallback callback = new NavigatorCallback() {
		@Override
		public void onChapterChanged() {
			showNewPage();
		}
	};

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

			// save references to the class
			AppState.navigator = this;
			AppState.navigatorCallback = callback;

			setContentView(R.layout.activity_navigator);

			// the dice of the menu: one die and two dice
			if (AppState.firstDiceIcon == null)
				AppState.firstDiceIcon = new DiceIcon(getApplicationContext(), 1);
			if (AppState.secondDiceIcon == null)
				AppState.secondDiceIcon = new DiceIcon(getApplicationContext(), 2);

			AppState.historyIcon = findViewById(R.id.actNavigator_imgHistory);
			NavigatorMenu.updateHistoryIcon();

			SheetUi.refreshSheet();
			CombatManager.refreshView(false);

			showPage();

		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_reading), SystemUtils.getCallerName(), e, this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		try {
			super.onNewIntent(intent);
			// Replaces the stored intent so later getIntent calls see this one, not the intent
			// that created the activity.
			setIntent(intent);

			// a page set before the intent (e.g. by NavigatorMenu.goToChapter) is already shown
			if (isNewPage())
				showNewPage();

		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_reading), SystemUtils.getCallerName(), e, this);
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();

			// the history screen turns recording off
			NavigatorMenu.updateHistoryIcon();

		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_reading), SystemUtils.getCallerName(), e, this);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			// Drops the static references unless another navigator has already replaced them
			// (a new one can be created before the old one is destroyed).
			if (AppState.navigator == this) {
				AppState.navigator = null;
				AppState.navigatorCallback = null;
				AppState.historyIcon = null;
				// The dice icons outlive the activity in AppState, so their spinning is stopped
				// here; with another navigator in charge they are left alone.
				AppState.firstDiceIcon.setSpinning(false);
				AppState.secondDiceIcon.setSpinning(false);
			}
		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_reading), SystemUtils.getCallerName(), e, this);
		}
	}

	// ==========================================================================
	// MENU
	// ==========================================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_navigator, menu);

		// Both menu items use the shared AppState icons, which onCreate has already created.
		menu.findItem(R.id.mnuNavigator_itmDiceRoller1).setIcon(AppState.firstDiceIcon);
		menu.findItem(R.id.mnuNavigator_itmDiceRoller2).setIcon(AppState.secondDiceIcon);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is about to be shown, so the history item's title is recomputed
		// every time.
		NavigatorMenu.updateHistoryTitle(menu.findItem(R.id.mnuNavigator_itmEnableDisableHistory));

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that NavigatorMenu handles return true here; any other item goes to the default
		// handling.
		if (NavigatorMenu.onMenuItemSelected(this, item))
			return true;

		return super.onOptionsItemSelected(item);
	}

	// ==========================================================================
	// PAGES
	// ==========================================================================

	/**
	 * Shows one page: 0 the sheet, 1 the chapter, 2 combat. The sheet is refreshed when shown, as
	 * some chapter actions (experience) change it without refreshing it.
	 */
	public void switchLayout(int page) {
		// A page outside 0 to 2 hides all three views and selects no button.
		findViewById(R.id.actNavigator_incSheet).setVisibility(page == 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.actNavigator_incChapter).setVisibility(page == 1 ? View.VISIBLE : View.GONE);
		findViewById(R.id.actNavigator_incCombat).setVisibility(page == 2 ? View.VISIBLE : View.GONE);

		findViewById(R.id.actNavigator_btnSheet).setSelected(page == 0);
		findViewById(R.id.actNavigator_btnChapter).setSelected(page == 1);
		findViewById(R.id.actNavigator_btnCombat).setSelected(page == 2);

		if (page == 0)
			SheetUi.refreshSheet();
	}

	// page buttons event
	public void onPageClick(View v) {
		try {
			// A view with any other id does nothing.
			switch (v.getId()) {
				case R.id.actNavigator_btnSheet:
					switchLayout(0);
					break;
				case R.id.actNavigator_btnChapter:
					switchLayout(1);
					break;
				case R.id.actNavigator_btnCombat:
					switchLayout(2);
					break;
			}
		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_reading), SystemUtils.getCallerName(), e, this);
		}
	}

	/**
	 * Scrolls the chapter to y.
	 */
	public void setPosition(int y) {
		findViewById(R.id.frgChapter_scrContent).scrollTo(0, y);
	}

	// ==========================================================================
	// CHAPTER
	// ==========================================================================

	/**
	 * A page is new when the history does not end with it.
	 */
	private boolean isNewPage() {
		PageEntry last = PageHistory.getLastEntry();

		// Example: a history ending with page P while the current page is P gives false; a current
		// page Q, or an empty history, gives true.
		return last == null || !PageHistory.getCurrentPage().equals(last.pageName);
	}

	/**
	 * Shows the current page on create: as a newly shown page, or drawn again when the history
	 * already ends with it.
	 */
	private void showPage() {
		if (isNewPage()) {
			showNewPage();
		} else {
			// A page already at the end of the history is only redrawn: it is not added again, not
			// saved, combat is not stopped and no message follows.
			AppState.clearSeen();
			renderChapter();
			switchLayout(1);
		}
	}

	/**
	 * A newly shown page: the fight ends, its items are new, it enters the history (unless the
	 * history already ends with it, as after going back to the previous chapter), the profile is
	 * saved, and the page is shown; then, as AppState.nextAdType says, the premium offer or the
	 * app's message.
	 */
	private void showNewPage() {
		try {
			String page = PageHistory.getCurrentPage();

			// Any fight in progress ends when the page changes, before the chapter is drawn.
			CombatManager.stop(this);
			AppState.clearSeen();

			if (isNewPage())
				PageHistory.addEntry(page, AppState.getProfileStore(this).getChapterSummary(page));

			// The selected pages and the sheet are saved on every new page, before drawing.
			ProfileManager.saveSelectedPages(this, AppState.currentProfile);
			ProfileManager.saveSheet(this, AppState.currentProfile);

			renderChapter();
			switchLayout(1);

			// ADVERTISING offers premium only when the necklace state is not YES; TEAMESSAGE shows
			// the team message; any other value shows nothing.
			switch (AppState.nextAdType()) {
				case ADVERTISING:
					if (AppState.getNecklaceState() != AppState.NecklaceState.YES)
						offerPremium();
					break;
				case TEAMESSAGE:
					Dialogs.showOkMessage(this, getString(R.string.reading_teamMessage));
					break;
				default:
					break;
			}
		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_reading), SystemUtils.getCallerName(), e, this);
		}
	}

	private void offerPremium() {
		final Context context = this;

		// The no-thanks button gets a null listener; only the buy button's listener starts
		// Activity_Billing.
		Dialogs.showOkCancelDialog(context, getString(R.string.reading_premiumOfferTitle), getString(R.string.reading_premiumOffer),
				getString(R.string.inapp_noThanks), null, getString(R.string.inapp_buy),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i_Store = new Intent(context, Activity_Billing.class);
						context.startActivity(i_Store);
					}
				});
	}

	private void renderChapter() {
		try {
			LinearLayout layout = findViewById(R.id.frgChapter_layContent);
			// Cleared first so drawing again replaces the chapter instead of appending a copy.
			layout.removeAllViews();
			// A new ChapterRenderer draws the current page each time, so no renderer state carries
			// over between pages.
			new ChapterRenderer().renderChapter(layout, this, PageHistory.getCurrentPage());
		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_reading), SystemUtils.getCallerName(), e, this);
		}
	}

	// ==========================================================================
	// HANDLERS OF THE INCLUDED LAYOUTS
	// ==========================================================================

	// change font size event
	public void onChangeFontSize(View v) {
		try {
			// The chapter is redrawn right after the size change so the text picks it up.
			AppState.changeFontSize(this, v);
			renderChapter();
		} catch (Exception e) {
			ErrorReporter.sendErrorReport(getString(R.string.error_reading), SystemUtils.getCallerName(), e, this);
		}
	}

	/**
	 * Kept public with a single View parameter, the form an android:onClick attribute requires;
	 * each handler just forwards the view.
	 */
	public void onSheetClick(View view) {
		SheetUi.handleSheetClick(view);
	}

	public void onCombatClick(View view) {
		CombatManager.onButtonClick(view);
	}
}

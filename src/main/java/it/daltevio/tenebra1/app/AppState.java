package it.daltevio.tenebra1.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.ImageView;

import it.daltevio.tenebra1.Activity_History;
import it.daltevio.tenebra1.Activity_MainMenu;
import it.daltevio.tenebra1.Activity_Navigator;
import it.daltevio.tenebra1.database.DatabaseManager;
import it.daltevio.tenebra1.lesson.CharacterSheet;
import it.daltevio.tenebra1.lesson.Item;
import it.daltevio.tenebra1.ui.DiceIcon;
import it.daltevio.tenebra1.ui.ErrorReporter;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra2.R;

import java.util.HashMap;

/**
 * Process-wide static state. It is lost when the process ends, which recoverState handles.
 */
public class AppState {

	// ================================================================================
	// PUBLIC FIELDS
	// ================================================================================

	public static Activity_Navigator navigator = null;
	
	public static Activity_MainMenu mainMenu = null;
	
	public static Activity_History history = null;
	
	public static Activity_Navigator.NavigatorCallback navigatorCallback = null;
	
	public static Context appContext = null;
	
	public static DiceIcon firstDiceIcon = null;
	
	public static DiceIcon secondDiceIcon = null;
	
	public static ImageView iconView = null;
	
	public static ImageView historyIcon = null;
	
	public static String pendingText = null;
	
	// ================================================================================
	// STATE HOLDER
	// ================================================================================

	public static boolean warningShown = false;

	public static boolean actualWarningShown = false;
	
	// preferenze memorizzate nel dispositivo. null finche' non inizializzate.
	
	public static PreferenceStore preferences = null;
	
	// memorizza lo stato della collana. inizialmente ignoto, poi diventa noto
	// durante l'inizializzazione in base alle preferenze memorizzate nel
	// dispositivo.

	private static NecklaceState necklaceState = NecklaceState.UNDEFINED;
	
	// profilo corrente e relativa scheda.
	
	public static Profile currentProfile = null;
	
	public static CharacterSheet currentSheet = null;
	
	public static String loginToken = null;

	public static String loggedUser = null;
	
	public static Combatant secondaryEnemy = null;
	
	public static Combatant primaryEnemy = null;

	// item gia' visti; chiave e valore coincidono. creato da clearSeen().
	
	private static HashMap<Item, Item> seenItems;
	
	// ==========================================================================
	// CONTATORI
	// ==========================================================================

	// conta le chiamate a nextAdType().

	private static int adCounter = 0;

	// ==========================================================================
	// FONT
	// ==========================================================================
	
	public static String fontName = null;

	/**
	 * fontSizeIndex indexes font_points. changeFontSize keeps it within minFontSize..maxFontSize,
	 * but setFontSize takes any value.
	 */
	public static int maxFontSize = 12;

	public static int fontSizeIndex = 2;

	public static int minFontSize = 0;

	/**
	 * This default applies until loadFontDimen runs.
	 */
	public static int fontDimen = R.dimen.font_dimen1;

	// ==========================================================================
	// ALTRI DATI
	// ==========================================================================

	// lingua attualmente impostata.
	
	private static String language = null;
	
	// gestore del database dei profili.
	
	private static DatabaseManager profileStore = null;

	// ==========================================================================
	// API: METODI PUBBLICI
	// ==========================================================================

	public static void initialize(Context context) {

		AppState.appContext = context;
		
		// carica le preferenze.

		if (preferences == null)
			preferences = new PreferenceStore(context);

		// This replaces UNDEFINED with YES or NO from the stored preference.
		if (preferences.getNecklace())
			setNecklaceState(NecklaceState.YES);
		else
			setNecklaceState(NecklaceState.NO);
		
		AppState.preferences.markErrorEmailSent(true);
		
		// crea il database se necessario.

		AppState.getProfileStore(appContext);
		
		// applica dimensione e nome del font dalle impostazioni.

		setFontSize(context, preferences.getTextSize());
		// On first run these getters also store their screen-size defaults.
		setFontName(context, preferences.getFontName());
		
		// se la lingua non e' ancora impostata, la legge dalle preferenze.

		if(getLanguage() == null)
			setLanguage(context, preferences.getLanguage());
	}

	public static void recoverState(Activity activity, boolean reloadProfile){

		// Recovery runs when either the current page or the profile is missing. A loaded profile
		// always has a current page: its last saved one, or the first chapter.
		try {

			// se manca la pagina corrente o il profilo, reinizializza e, se
			// richiesto, ricarica il profilo salvato.

			if (PageHistory.getCurrentPage() == null
					|| AppState.currentProfile == null) {

				// The application context is stored in static fields, so no activity is kept
				// alive.
				AppState.initialize(activity.getApplicationContext());

				if (reloadProfile) {

					Profile savedProfile = AppState.getProfileStore(activity)
							.getUsedProfile();

					if (savedProfile != null)
						ProfileManager.loadProfile(activity, savedProfile);
				}
			}

		}  catch (Exception ex) {

			ErrorReporter.sendErrorReport(activity.getString(R.string.error_recovery),
					SystemUtils.getCallerName(), ex, activity);
		}
	}

	public static enum AdType{

		NONE, ADVERTISING, TEAMESSAGE
	}
	
	public static AdType nextAdType() {

		// Cycle of 40 calls: calls 10, 20 and 30 return ADVERTISING, call 40 returns TEAMESSAGE
		// and resets, and all others return NONE.
		adCounter++;

		if(adCounter >= 40){

			adCounter = 0;

			return AdType.TEAMESSAGE;
		}else
			if(adCounter % 10 == 0)
				return AdType.ADVERTISING;
			else
				return AdType.NONE;
	}

	// restituisce il gestore del database, creandolo se necessario.

	public static DatabaseManager getProfileStore(Context context) {
		
		// Only the first call's context is passed to DatabaseManager; later contexts are ignored.
		if (profileStore == null)
			profileStore = new DatabaseManager(context);

		return profileStore;
	}

	// ==========================================================================
	// API: METODI GETTER & SETTER
	// ==========================================================================

	public static String getLanguage() {

		return language;
	}

	public static NecklaceState getNecklaceState() {

		return necklaceState;
	}

	public static void setNecklaceState(final NecklaceState state) {

		necklaceState = state;
	}

	// ==========================================================================
	// API: ITEM VISTI
	// ==========================================================================

	public static void markSeen(Item item){
		
		// seenItems is null until clearSeen runs; markSeen and isSeen throw NullPointerException
		// before that.
		seenItems.put(item, item);
	}
	
	public static boolean isSeen(Item item){
		
		return seenItems.containsKey(item) ? true : false;
	}
	
	public static void clearSeen(){
		
		seenItems = new HashMap<Item, Item>();
	}
	
	private static void loadFontDimen(Context context) {

		// legge la risorsa di dimensione corrispondente all'indice corrente.

		Resources res = context.getResources();

		TypedArray fonts = res.obtainTypedArray(R.array.font_points);

		// The result is 0 if that entry is not a resource reference.
		fontDimen = fonts.getResourceId(fontSizeIndex, 0);

		fonts.recycle();
	}
	
	public static void setFontSize(Context context, int fontSize) {

		fontSizeIndex = fontSize;

		loadFontDimen(context);
	}

	public static void changeFontSize(Context context, View button) {

		// incrementa o decrementa la dimensione del font in base al pulsante
		// premuto, entro i limiti minimo e massimo.

		if (button.getId() == R.id.incFontChgr_btnFontIncrease) {

			if (fontSizeIndex == maxFontSize)
				return;

			fontSizeIndex++;

		} else {

			if (fontSizeIndex == minFontSize)
				return;

			fontSizeIndex--;
		}

		// The dimension is reloaded before the index is persisted, so the next initialize restores
		// the same size.
		loadFontDimen(context);

		preferences.setTextSize(fontSizeIndex);
	}
	
	public static void setFontName(Context context, String value) {		
		
		fontName = value;
	}

	public static void setLanguage(Context context, String value) {
		
		language = value;
	}

	public static enum NecklaceState {

		YES, NO, UNDEFINED
	}
}

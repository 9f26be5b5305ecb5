/*
 * Carries out profile operations across the profile database and the static AppState and
 * PageHistory: create, load, rename, delete, save the sheet and page history, and export or import
 * all profiles as delimited text. Loading rebuilds the character sheet from its XML and refills
 * PageHistory from the comma-separated page list. saveSelectedPages writes that history back from
 * the enabled entries. Every method except findByName catches any exception and sends an error
 * report instead of throwing, returning 0, false or null where it has a result.
 */
package it.daltevio.tenebra1.app;

import android.content.Context;

import it.daltevio.tenebra1.Activity_MainMenu;
import it.daltevio.tenebra1.lesson.CharacterSheet;
import it.daltevio.tenebra1.lesson.Templates;
import it.daltevio.tenebra1.ui.ErrorReporter;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra1.util.XmlUtils;
import it.daltevio.tenebra2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProfileManager {

	// the first chapter of the book, where a profile that has read none starts
	public static final String FIRST_PAGE = "101";

	public static void createProfile(Context context, String name, String sheet){

		try{
			
			// The profile gets a random id and the current time. It is stored first and then
			// loaded, so it becomes the current profile.
			Profile profile = Profile.createNamed(name, sheet);
			
			AppState.getProfileStore(context).addProfile(profile);
			
			loadProfile(context, profile);
			
		}catch (Exception ex) {
			
			ErrorReporter.sendErrorReport(context.getString(R.string.error_profile),
					SystemUtils.getCallerName(), ex, context);
		}
	}
	
	public static int countProfiles(Context context){

		try{
			
			return AppState.getProfileStore(context).getProfiles().size();
			
		}catch (Exception ex) {
			
			ErrorReporter.sendErrorReport(context.getString(R.string.error_profile),
					SystemUtils.getCallerName(), ex, context);
		}
		
		// Reached only after a failure, so an error also reads as zero profiles.
		return 0;
	}
	
	public static void deleteProfile(Context context, Profile profile){

		try{
			
			// The row is always deleted. In-memory state is reset only when the deleted id matches
			// the loaded profile; ids are compared, not names.
			AppState.getProfileStore(context).deleteProfile(profile);
			
			// se il profilo e' quello in uso, resetta lo stato
			// dell'applicazione.
			
			if(AppState.currentProfile == null)
				return;
			
			if(profile.getId().equals(AppState.currentProfile.getId())){
				
				AppState.currentProfile = null;
				AppState.currentSheet = null;
				
				PageHistory.clear();
				
				AppState.mainMenu.setProfileLoaded(false, null);
			}
			
		}catch (Exception ex) {
			
			ErrorReporter.sendErrorReport(context.getString(R.string.error_profile),
					SystemUtils.getCallerName(), ex, context);
		}
	}
	
	public static Profile findByName(ArrayList<Profile> profiles, String name){
		
		// The first exact, case-sensitive name match wins; null means no match.
		for(Profile el : profiles)
			if(el.getName().equals(name))
				return el;
		
		return null;
	}
	
	public static void loadProfile(Context context, Profile profile){
		
		try{
			
			// imposta il profilo corrente, e carica scheda e pagine.
			
			AppState.currentProfile = profile;
			
			// The sheet is parsed from the stored XML. If parsing fails, the catch is reached with
			// currentProfile already set to this profile.
			AppState.currentSheet = new CharacterSheet(context,
					XmlUtils.parseRootElement(profile.getSheet()));
			
			PageHistory.clear();
			
			// This page stays current when no pages are saved. For example, "" keeps "101", while
			// "101,205,310" adds three entries and makes "310" current.
			PageHistory.setCurrentPage(FIRST_PAGE);
			
			if(!profile.getSelectedPages().equals("")){
				
				String[] relPaths = profile.getSelectedPages().split(",");
				
				for(String relPath : relPaths){
					
					// Each entry's title is the chapter summary looked up by path in the database.
					String summary = AppState.getProfileStore(context)
							.getChapterSummary(relPath);
					
					PageHistory.addEntry(relPath, summary);
				}
				
				String lastRelPath = relPaths[relPaths.length - 1];
				
				PageHistory.setCurrentPage(lastRelPath);
			}
			
			// notifica il menu principale.
			
			Activity_MainMenu mainMenu = AppState.mainMenu;
			
			// With no main menu registered, the profile still loads but nothing is notified.
			if(mainMenu != null)
				mainMenu.setProfileLoaded(true, profile.getName());
			
		}catch (Exception ex) {
			
			ErrorReporter.sendErrorReport(context.getString(R.string.error_profile),
					SystemUtils.getCallerName(), ex, context);
		}
	}
	
	public static String serializeProfiles(Context context){

		StringBuilder buff = new StringBuilder();
		
		try{
			
			ArrayList<Profile> profiles = 
					AppState.getProfileStore(context).getProfiles();
			
			// One record per profile: name{|}sheet{|}pages{#}. importProfiles parses this same
			// layout, so a field containing "{|}" or "{#}" will split differently on import.
			for(Profile profile : profiles)
				buff.append(profile.getName() +
						"{|}" + profile.getSheet() +
						"{|}" + profile.getSelectedPages() +
						"{#}");
			
		}catch (Exception ex) {
			
			ErrorReporter.sendErrorReport(context.getString(R.string.error_profile),
					SystemUtils.getCallerName(), ex, context);
			
			return null;
		}
		
		return buff.toString();
	}
	
	public static boolean renameProfile(Context context, Profile profile,
			String newName){

		try{
			
			ArrayList<Profile> profiles = 
					AppState.getProfileStore(context).getProfiles();

			// Renaming to any existing name, including the profile's own, returns false and
			// changes nothing.
			for(Profile el : profiles)
				if(el.getName().equals(newName))
					return false;
			
			Profile loadedProfile = AppState.currentProfile;
			
			// Captured before deleteProfile, which clears AppState.currentProfile when the ids
			// match.
			Boolean isLoaded = loadedProfile != null && 
					profile.getId().equals(loadedProfile.getId());
			
			deleteProfile(context, profile);
			
			// The profile is re-added under a fresh id. Sheet and pages are kept, and the
			// timestamp is unchanged, since neither call here refreshes it.
			profile.regenerateId();
			profile.setName(newName);
			
			AppState.getProfileStore(context).addProfile(profile);
			
			// Reloading restores the current profile that deleteProfile cleared, rebuilding the
			// sheet and history from this object.
			if(isLoaded)
				loadProfile(context, profile);
			
			return true;
			
		}catch (Exception ex) {
			
			ErrorReporter.sendErrorReport(context.getString(R.string.error_profile),
					SystemUtils.getCallerName(), ex, context);
		}
		
		return false;
	}
	
	public static void saveSelectedPages(Context context, Profile profile){
		
		try{
			
			StringBuffer sb = new StringBuffer();
			Boolean first = true;
			
			// For example, entries 101 (enabled), 205 (disabled) and 310 (enabled) give "101,310".
			// With no enabled entries the result is "", which loadProfile treats as no pages.
			for(int i=0; i < PageHistory.getCount(); i++){
				
				PageEntry el = PageHistory.getEntries().get(i);
				
				if(el.enabled){
					
					if(!first)
						sb.append(",");
					
					sb.append(el.pageName);
					
					first = false;
				}
			}
			
			// This also refreshes the timestamp before the database update.
			profile.setSelectedPages(sb.toString());
			
			AppState.getProfileStore(context).updateHistory(profile);
			
		}catch (Exception ex) {
			
			ErrorReporter.sendErrorReport(context.getString(R.string.error_profile),
					SystemUtils.getCallerName(), ex, context);
		}
	}
	
	public static void saveSheet(Context context, Profile profile) {

		try{
			
			// AppState.currentSheet must hold a loaded sheet.
			profile.setSheet(AppState.currentSheet.toXml(context));
			
			AppState.getProfileStore(context).updateSheet(profile);
			
		}catch (Exception ex) {
			
			ErrorReporter.sendErrorReport(context.getString(R.string.error_profile),
					SystemUtils.getCallerName(), ex, context);
		}
	}
	
	public static void importProfiles(Context context, String text, Boolean legacy){
		
		try{
			
			// The lazy groups stop at the first delimiter after each field. Since '.' does not
			// match line breaks, a record with a line break inside a field is not matched as
			// written.
			Pattern pattern = Pattern.compile("(.*?)\\{\\|\\}(.*?)\\{\\|\\}(.*?)\\{#\\}");
			
			Matcher matcher = pattern.matcher(text);
			
			ArrayList<Profile> profiles = AppState.getProfileStore(context).getProfiles();
			
			while(matcher.find()){
				
				String name = matcher.group(1);
				String sheet = matcher.group(2);
				String selectedPages = matcher.group(3);
				
				Profile profile = ProfileManager.findByName(profiles, name);
				
				// An existing profile with the same name is replaced: it is deleted, which resets
				// AppState if it was loaded, before the imported one is added.
				if(profile != null)
					ProfileManager.deleteProfile(context, profile);
				
				// Legacy sheets have every template replacement applied as a regex, and their page
				// lists are dropped, so they load at FIRST_PAGE.
				if(legacy){
					
					HashMap<String, String> replacements = Templates.buildReplacements();
					
					for(String key : replacements.keySet())
						sheet = SystemUtils.replaceRegex(sheet, key, 
								replacements.get(key));
					
					selectedPages = "";
				}
				
				// Imported profiles get new ids and the current time, and none of them is loaded.
				profile = Profile.createWithPages(name, sheet, selectedPages);
				
				AppState.getProfileStore(context).addProfile(profile);
			}
			
		}catch (Exception ex) {
			
			ErrorReporter.sendErrorReport(context.getString(R.string.error_profile),
					SystemUtils.getCallerName(), ex, context);
		}
	}
}

package it.daltevio.tenebra1.app;

import java.util.UUID;

/**
 * A saved profile: the sheet XML, plus the selected page paths joined by commas.
 * The timestamp is epoch milliseconds as a decimal string.
 */
public class Profile {

	// ==================================================
	// FIELDS
	// ==================================================

	private String id; // id del profilo

	private String name; // nome del profilo (leggibile dall'utente)

	private String timestamp; // momento dell'ultima modifica del profilo

	private String sheet; // xml della scheda

	private String selectedPages; // pagine selezionate

	// ==================================================
	// CONSTRUCTOR
	// ==================================================

	private Profile(String id, String name, String timestamp, String sheet,
			String selectedPages) {

		this.id = id;
		this.name = name;
		this.timestamp = timestamp;
		this.sheet = sheet;
		this.selectedPages = selectedPages;
	}

	// ==================================================
	// PRIVATE METHODS
	// ==================================================

	private static String currentTimestamp(){
		
		return Long.toString( System.currentTimeMillis() );
	}
	
	// ==================================================
	// STATIC FACTORIES
	// ==================================================

	public static Profile create(String id, String name, String timestamp,
			String sheet, String selectedPages) {

		return new Profile(id, name, timestamp, sheet, selectedPages);
	}

	public static Profile createNamed(String name, String sheet) {

		// A random id, so that profiles created in the same millisecond still get ids of their own.
		String id = "rnd_prf_" + UUID.randomUUID().toString();

		return Profile.create(id, name, currentTimestamp(), sheet, "");
	}

	public static Profile createWithPages(String name, String sheet,
			String selectedPages) {

		String id = "rnd_prf_" + UUID.randomUUID().toString();

		return Profile.create(id, name, currentTimestamp(), sheet, selectedPages);
	}

	// ==================================================
	// METODI GETTER & SETTER
	// ==================================================

	public String getSelectedPages() {

		return selectedPages;
	}

	public String getId() {

		return id;
	}

	public String getTimestamp() {

		return timestamp;
	}

	public String getName() {

		return name;
	}

	public String getSheet() {

		return sheet;
	}

	public void setSelectedPages(String val) {

		selectedPages = val;
		
		// setSelectedPages and setSheet refresh the timestamp; setName and regenerateId leave it
		// unchanged.
		updateTimestamp();
	}

	public void setName(String val) {

		name = val;
	}

	public void regenerateId() {

		// Gives a fresh id. renameProfile calls this after deleting the old record.
		id = "rnd_prf_" + UUID.randomUUID().toString();
	}
	
	public void setSheet(String sheet) {

		this.sheet = sheet;
		updateTimestamp();
	}


	private void updateTimestamp() {
		
		timestamp = currentTimestamp();
	}
}

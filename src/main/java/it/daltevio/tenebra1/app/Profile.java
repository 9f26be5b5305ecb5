package it.daltevio.tenebra1.app;

import java.util.UUID;

/**
 * A saved profile: the sheet XML held in secret, plus the selected page paths joined by commas.
 * The timestamp is epoch milliseconds as a decimal string.
 */
public class Profile {

	// ==================================================
	// FIELDS
	// ==================================================

	private String id; // id del profilo

	private String name; // nome del profilo (leggibile dall'utente)

	private String timestamp; // momento dell'ultima modifica del profilo

	private String secret; // xml della scheda

	private String selectedPages; // pagine selezionate

	// ==================================================
	// CONSTRUCTOR
	// ==================================================

	private Profile(String id, String name, String timestamp, String secret,
			String selectedPages) {

		this.id = id;
		this.name = name;
		this.timestamp = timestamp;
		this.secret = secret;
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
			String secret, String selectedPages) {

		return new Profile(id, name, timestamp, secret, selectedPages);
	}

	public static Profile createNamed(String name, String secret) {

		// A random id, so that profiles created in the same millisecond still get ids of their own.
		String id = "rnd_prf_" + UUID.randomUUID().toString();

		return Profile.create(id, name, currentTimestamp(), secret, "");
	}

	public static Profile createWithPages(String name, String secret,
			String selectedPages) {

		String id = "rnd_prf_" + UUID.randomUUID().toString();

		return Profile.create(id, name, currentTimestamp(), secret, selectedPages);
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

	public String getSecret() {

		return secret;
	}

	public void setSelectedPages(String val) {

		selectedPages = val;
		
		// setSelectedPages and setSecret refresh the timestamp; setName and regenerateId leave it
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
	
	public void setSecret(String secret) {

		this.secret = secret;
		updateTimestamp();
	}


	private void updateTimestamp() {
		
		timestamp = currentTimestamp();
	}
}

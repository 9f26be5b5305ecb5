/*
 * Shows the glossary stored in the profile store as a tappable list of entry names. onCreate
 * parses each entry's XML once. It puts the entry's id attribute in entryIds and its name
 * attribute in the adapter's list at the same index, so the tapped row's position picks the id
 * that Dialogs.showGlossaryEntry receives. The GLOSSARY_HOME extra is read once into homeTarget
 * and decides which screen Up brings back with CLEAR_TOP.
 */
package it.daltevio.tenebra1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.ui.Dialogs;
import it.daltevio.tenebra1.ui.ErrorReporter;
import it.daltevio.tenebra1.util.LocaleHelper;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra1.util.XmlUtils;
import it.daltevio.tenebra2.R;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Lists the names of the book's glossary entries; a tap shows the entry. Up goes back to the main
 * menu when the intent extra GLOSSARY_HOME is "MAIN", to the Navigator otherwise.
 */
public class Activity_Glossary extends Activity {

	/**
	 * Null when the starter sends no GLOSSARY_HOME extra; anything but "MAIN", null included,
	 * sends Up to the Navigator.
	 */
	private String homeTarget = null;

	// entry ids, in the order of the list
	private final ArrayList<String> entryIds = new ArrayList<String>();

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.createLocalizedContext(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {

			super.onCreate(savedInstanceState);
			setTitle(R.string.title_activityGlossary);

			// recover the state of the app
			AppState.recoverState(this, true);

			setContentView(R.layout.activity_glossary);

			//activate title button
			getActionBar().setDisplayHomeAsUpEnabled(true);

			homeTarget = getIntent().getStringExtra("GLOSSARY_HOME");

			// getEntries gives null when the glossary is empty
			ArrayList<String> entries = AppState.getProfileStore(this).getEntries();
			ArrayList<String> names = new ArrayList<String>();

			// With no entries both lists stay empty and the screen shows an empty list. Each entry
			// adds exactly one item to each list, whatever getAttributeOrNull returns, so the
			// indexes of ids and names stay aligned.
			if (entries != null) {
				for (String entry : entries) {
					Element element = XmlUtils.parseRootElement(entry);
					entryIds.add(XmlUtils.getAttributeOrNull(element, "id"));
					names.add(XmlUtils.getAttributeOrNull(element, "name"));
				}
			}

			ListView list = findViewById(R.id.actGlossary_lstEntries);
			list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Dialogs.showGlossaryEntry(Activity_Glossary.this, entryIds.get(position));
				}
			});

		} catch (Exception e) {
			// Any failure while building the screen, including an entry whose XML does not parse,
			// goes to ErrorReporter instead of propagating out of onCreate.
			ErrorReporter.sendErrorReport(getString(R.string.error_glossary), SystemUtils.getCallerName(), e, this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// CLEAR_TOP returns to the existing screen and finishes this one.
			Intent goToHome = new Intent(this, "MAIN".equals(homeTarget) ? Activity_MainMenu.class : Activity_Navigator.class);
			goToHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(goToHome);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}

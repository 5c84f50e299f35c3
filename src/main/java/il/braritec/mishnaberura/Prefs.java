package il.braritec.mishnaberura;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings screen: the font size list of xml/prefs.
 *
 */
public class Prefs extends PreferenceActivity {

	// key of the font size list in xml/prefs
	private static final String OPT_FONT = "font";
	// the web screens' own default font size
	private static final String OPT_FONT_DEF = "18";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}

	/**
	 * returns the chosen font size, 18 when none was chosen
	 *
	 */
	public static String getFont(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(OPT_FONT, OPT_FONT_DEF);
	}
} // end of Prefs class

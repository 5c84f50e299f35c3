package il.braritec.mishnaberura;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A class that displays Orach chayim directory.
 *
 */
public class MishnaBerura extends ExpandableListActivity {

	
	private static final String TAG = "Class MishnaBerura";

	// stores boolean value of external storage existence
	public static boolean hasExternal;

	// Webscreen class launcher
	private Intent launchIntent;


	/**
	 * When called for the first time, it displays main list.
	 *
	 *
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before any view lookup, and before setContentView, so the saved instance state
		// is restored first.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Set up child click listener 
		ExpandableListView elv = getExpandableListView();
		elv.setOnChildClickListener(this);

		// fill out simanim list
		SimpleExpandableListAdapter mAdapter = new SimpleExpandableListAdapter(
				this,
				createGroupList(), // Creating group List.
				R.layout.group_row, // Group item layout XML.
				new String[] { "Group Item" }, // the key of group item.
				new int[] { R.id.row_name }, // ID of each group item.-Data under the key goes into this TextView.
				createChildList(), // childData describes second-level entries.
				R.layout.child_row, // Layout for sub-level entries
				new String[] {"Sub Item"}, // Keys in childData maps to display.
				new int[] { R.id.grp_child} // Data under the keys above go into these TextViews.
				);

		// fix up parameters 
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int deviceWidth = displaymetrics.widthPixels;
		// moves the group indicator to the right side of the list
		elv.setIndicatorBounds(deviceWidth - getPixelsFromDips(50), deviceWidth - getPixelsFromDips(10));
		setListAdapter(mAdapter);

		// check for external storage existence
		String state = Environment.getExternalStorageState();
		// Read later by the options menu and by Webscreen.onStop, so it must be set here, before
		// either runs.
		if ( state.equals(Environment.MEDIA_MOUNTED) )  {
			hasExternal = true;
		} else {
			hasExternal = false ;
		}
		// Pushes the font size into the static field the web screen reads when it is created;
		// parseInt throws if the stored preference is not a decimal number.
		updateFontPrefs();
	}


	/**
	 * forces activity to relaunch in vertical mode
	 * 
	 */
	public void onConfigurationChanged(Configuration _newConfig) {
		super.onConfigurationChanged(_newConfig);
		// Requests portrait on every configuration change.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}


	// Converts from density-independent pixels to pixels
	public int getPixelsFromDips(float dips) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel for positive input: 10 at
		// density 1.33 gives 13.3, which becomes 13.
		return (int) (dips * scale + 0.5f);
	}




	/**
	 * fills out simanim list
	 *
	 * 
	 */
	private List createGroupList() {
		ArrayList result = new ArrayList();
		String[] subjects = getResources().getStringArray(R.array.subjects); 
		// Starts at 1, so the first entry of subjects never becomes a group: list group g shows
		// subjects[g+1].
		for( int i = 1 ; i < subjects.length ; ++i ) {
			HashMap m = new HashMap();
			m.put("Group Item",subjects[i]);

			result.add( m );
		}
		return result;
	}


	/**
	 * fills out simanim heads on simanim list
	 *
	 * 
	 */
	private List createChildList() {
		ArrayList result = new ArrayList();
		String[] subjects = getResources().getStringArray(R.array.subjects); 
		for( int i = 1 ; i < subjects.length ; ++i ) {
			// Group g (i-1) uses the base value plus g, so these array ids must be consecutive and
			// in subjects order; onChildClick builds the same value from groupPosition.
			int sim_array = R.array.simanim01_sh+(i-1);
			String[] sub=getResources().getStringArray(sim_array); 
			// main content of each inner postEntries
			ArrayList secList = new ArrayList(); 
			for( int n = 0 ; n < sub.length ; ++n ) {
				HashMap child = new HashMap();
				child.put("Sub Item",sub[n]);
				secList.add( child );
			}
			result.add( secList );
		}
		return result;
	}
	

	/**
	 * creates options menu
	 *
	 * 
	 */
	public  boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// create menu items
		menu.add(0, 1, 0, R.string.settings).setIcon(R.drawable.ic_menu_preferences);
		menu.add(0, 2, 0, R.string.restore_position).setIcon(R.drawable.ic_menu_restore);
		menu.add(0, 3, 0, R.string.about);
		// The history item appears only if storage was mounted when the list was created, since
		// history screenshots are written there.
		if (hasExternal){
			menu.add(0, 4, 0, R.string.history).setIcon(R.drawable.ic_history);
		}

		return true;
	}

	/**
	 * is called when siman is chosen
	 * launches Webscreen activity and dispalys relevant text
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		// sets the URL address of chosen section
		String[] extras = new String[4];
		String[] urls = getResources().getStringArray(R.array.urls); 
		// urls and simanim_sh are indexed by groupPosition directly, unlike subjects, which is
		// offset by one.
		extras[0] = urls[groupPosition];

		// chooses siman head array  
		String[] simanim = getResources().getStringArray(R.array.simanim_sh); 
		// obtains simanim head position
		String siman_head= simanim[groupPosition];
		// make an integer from a String
		int myturl = Integer.parseInt(siman_head)+(childPosition-1);
		// Passed as a decimal string; Webscreen parses it back into an array id for its go-to
		// dialog.
		String grup=Integer.toString(R.array.simanim01_sh+groupPosition);
		// obtains number of Siman to appear from inner arrays
		extras[1] = simanim[groupPosition];
		extras[2] = grup;
		// If the URL does not contain "sh.html", it is passed on unchanged.
		extras[3] = urls[groupPosition].replace("sh.html", "sh_mishna.html");
		// checks android platform
		if (Build.VERSION.SDK_INT<= 18 ){ 
			launchIntent = new Intent(this, Webscreenold.class);
			Webscreenold.myturl=myturl;
			// passes URL and siman to open to intent
			launchIntent.putExtra("", extras);
		} else {		    
			launchIntent = new Intent(this, Webscreen.class);
			Webscreen.myturl=myturl;
			// passes URL and siman to open to intent
			launchIntent.putExtra("", extras);
		}
		// moves user to intent
		startActivity(launchIntent);
		return true;

	}

	/**
	 * updates font preferences
	 * replaces intent with null 
	 * 
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the font preference so a change made in Prefs reaches the next web screen
		// opened.
		updateFontPrefs();
		Log.i(TAG,"resumed"); 
	    // replaces intent with null
		launchIntent = null;
	}// end of onResume method

	/**
	 * handles menu items selection
	 * 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// if settings item is chosen
		case 1:{
			startActivity(new Intent(this, Prefs.class));
			return true;
		}case 2:{
			//checks android platform
			if (Build.VERSION.SDK_INT<= 18 ){ 
				// Only three extras are sent; the web screen reads a fourth only when
				// restorePosition is 0, and this branch sets it to 1.
				String[] extras = new String[3];
				extras[0] = getResources().getString(R.string.subject_01_sh_url);
				extras[1] = Integer.toString(1);
				extras[2] = Integer.toString(R.array.simanim02_sh);
				launchIntent = new Intent(this, Webscreenold.class);
				Webscreenold.myturl = 1;
				// Makes the web screen ignore the extras and reload the last saved position from
				// preferences.
				Webscreenold.restorePosition=1;
				launchIntent.putExtra("", extras);
			} else {		    
				String[] extras = new String[3];
				extras[0] = getResources().getString(R.string.subject_01_sh_url);
				extras[1] = Integer.toString(1);
				extras[2] = Integer.toString(R.array.simanim02_sh);
				launchIntent = new Intent(this, Webscreen.class);
				Webscreen.myturl = 1;
				Webscreen.restorePosition=1;
				launchIntent.putExtra("", extras);
			}
			// moves user to intent
			startActivity(launchIntent);

			return true;
		}case 3:{
    		// initiates intent which opens google play to show subscription
    		Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.your_home&referrer=utm_source=SOURCE_ID&utm_medium=partner&utm_term=subscription");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);
			return true;
		}
		case 4:{
			startActivity(new Intent(this, History.class));
			return true;
		}
		}// end of switch
		// Unknown item ids are reported as not handled.
		return false;
	}// end of onOptionsItemSelected

	/**
	 * updates data from settings menu   
	 * 
	 */
	public void updateFontPrefs(){

		// checks android platform
		if (Build.VERSION.SDK_INT<= 18 ){ 
			Webscreenold.fontPref=Integer.parseInt(Prefs.getFont(getApplicationContext()));					
		} else {
			Webscreen.fontPref=Integer.parseInt(Prefs.getFont(getApplicationContext()));		
		}
	}
} // end of MishnaBerura class

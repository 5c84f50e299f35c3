package il.braritec.mishnaberura;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/**
 * Opens an Internet file and displays it in WebView widget
 * 
 */
public class Webscreen extends Activity implements View.OnLongClickListener, View.OnClickListener, View.OnTouchListener {

	private static final String TAG = "Class Webscreen";
	// kind of additional data, intent launcher
	public static final String EXTRADATA = "";
	/**
	 * Holds the last position (surl, turl, myturl, scroly, tgroup), numOfHistory, and history
	 * slots 0 to 9 under the same keys with an "_N" suffix.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	// stores saved menu required values and position
	public static String surl = "";
	public static String turl = "";
	public static String tgroup = "";
	public static String mishna_url = "";
	/**
	 * These statics are shared with MishnaBerura, which sets myturl, restorePosition and fontPref
	 * before starting this activity.
	 */
	public static int scroly = 0;
	public static int myturl;
	public static int historyPosition = -1;
	public static String url_mishna_beur = "";
	/**
	 * File and anchor of the last link shown in the second view; the starting values match no real
	 * URL, so the first link of each screen takes the new-file branch.
	 */
	public static String[] urlSplit = {"0", "1"};


	// indicates where an application was launched from
	public static int restorePosition = 0;
	/**
	 * 1 means a new file was loaded without its anchor; when loading reaches 100 the anchor is
	 * loaded and the flag cleared.
	 */
	public static int restorePosition1 = 0;
	public static int fontPref = 18;
	public static boolean storeHistory=true;
	
	// defines menu items ids
	private static final int SEARCH_MENU_ID = Menu.FIRST;
	private static final int GOTO_MENU_ID = Menu.FIRST + 1;
	// required in order to receive request of web entities
	private WebView mWebView;
	private WebView mWebView1;
	private FrameLayout mWebContainer;
	private FrameLayout mWebContainer1;
	// required for find menu creation
	private EditText findBox;
	private LinearLayout container;
	private TableLayout mTableLayout;
	private Button nextButton;
	private Button closeButton;
	int saved_scroly;
	String saved_surl;
	String saved_turl;
	String saved_tgroup;
	int saved_myturl;


	/**
	 * Carries out all defined initializations when by calling
	 * class is launched
	 * 
	 * 
	 */
	@SuppressLint("SetJavaScriptEnabled") public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		// opens webscreen layout
		setContentView(R.layout.webscreen);
		// the promotion image opens its store page
		View promotion_view = findViewById(R.id.imageButton1);
		promotion_view.setOnClickListener(this);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
				Window.PROGRESS_VISIBILITY_ON);

		// restores webscreen's position
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		// Kept so storeHistory can skip writing an entry when the scroll position never changed.
		saved_scroly = settings.getInt("scroly", 0);
		scroly=saved_scroly;
		// checks launching point of Webscreen
		if (restorePosition==0){
			String[] extras = null;
			// gets the value of extras
			switch (restorePosition){
			case 0:
				// Expects four entries: page URL, first siman number, child array id as a string,
				// and mishna page URL.
				extras =  getIntent().getExtras().getStringArray(EXTRADATA);
				surl = extras[0];
				turl = extras[1];
				tgroup  = extras[2];
				mishna_url = extras[3];

				break;
			}	
		}else{
			//gets last saved position
			if(historyPosition==-1){
				saved_surl = settings.getString("surl", "");
				saved_turl = settings.getString("turl", "");
				saved_myturl = settings.getInt("myturl", 0);
				saved_tgroup = settings.getString("tgroup", "");
			}else{
				saved_surl = settings.getString("surl_"+historyPosition, "");
				saved_turl = settings.getString("turl_"+historyPosition, "");
				saved_myturl = settings.getInt("myturl_"+historyPosition, 0);
				scroly = settings.getInt("scroly_"+historyPosition, 0);
				saved_tgroup = settings.getString("tgroup_"+historyPosition, "");				
			}
			surl=saved_surl;
			turl=saved_turl;
			myturl=saved_myturl;
			tgroup=saved_tgroup;
			Log.i(TAG,"surl:"+surl);
			Log.i(TAG,"turl:"+myturl);
		}
		Log.i(TAG, " URL = " + surl);

		mWebContainer = (FrameLayout) this.findViewById(R.id.web_container);
		mWebView = new WebView(getApplicationContext());
		
		mWebContainer1 = (FrameLayout) this.findViewById(R.id.web_container1);
		mWebView1 = new WebView(getApplicationContext());
		mWebContainer1.addView(mWebView1);

		mWebView.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
			    url_mishna_beur = url;
			    // a link without an anchor has an empty one
			    String[] parts = url.split("#");
			    String anchor = parts.length > 1 ? parts[1] : "";
			    // if requested page's html file is the same as currently loaded page and anchor has changed only
			    if (urlSplit[0].equals(url.split("#")[0])){
			    	if (!urlSplit[1].equals(anchor)){
			    		urlSplit[1] = anchor;
						mWebView1.loadUrl(url_mishna_beur);
						restorePosition1 = 0;			    		
			    	}
			    } else{
			    	urlSplit[0] = url.split("#")[0];
			    	urlSplit[1] = anchor;
					Log.i(TAG, " URL[0] = " + urlSplit[0]);
					Log.i(TAG, " URL[1] = " + urlSplit[1]);
			    	mWebView1.loadUrl(urlSplit[0]);
					restorePosition1 = 1;
			    }			    
			    return true; 

			}
		});
		Activity MyActivity = this;
		mWebView1.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(MyActivity, "nn", Toast.LENGTH_LONG).show();
				// falls back to the file only when one of its anchors failed, so a failing file is not reloaded
				if (failingUrl.startsWith(urlSplit[0] + "#")) {
					mWebView1.loadUrl(urlSplit[0]);
				}
			}
		});
		mWebContainer.addView(mWebView);

		mWebView.getSettings().setDefaultFontSize(fontPref);
		// The second view uses 80% of the main font, truncated: 18 gives 14.
		mWebView1.getSettings().setDefaultFontSize((int)(fontPref*0.8));
		mWebView.getSettings().setJavaScriptEnabled(true);
		// enables long click listener
		mWebView.setOnLongClickListener(this);
		// hides table layout when page is touched
		mWebView.setOnTouchListener(this);
		
		// adds progressbar indicator
		mWebView1.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// activities and WebViews measure progress with different scales.
				// The progress meter will automatically disappear when we reach 100%
				MyActivity.setTitle("Loading...");
				MyActivity.setProgress(progress * 100);
				if(progress == 100) {
					MyActivity.setTitle(R.string.app_name);
					if (urlSplit[0].contains("htm") && restorePosition1==1){
						Log.i(TAG, " restorePosition1=1 ");
						mWebView1.loadUrl(urlSplit[0]+"#"+urlSplit[1]);
						restorePosition1 = 0;
					}
					
				}
			}
		});
		
		// each screen's second view starts with no link shown
		urlSplit = new String[] {"0", "1"};
		mWebView1.loadUrl(getResources().getString(R.string.mishna_berura_url));

		// A launch from the list jumps to the chosen siman's anchor; a restore scrolls to the
		// saved offset instead.
		if (restorePosition==0){
			mWebView.loadUrl(surl);
		    doMenu(mWebView,myturl);
		}else{
			mWebView.loadUrl(surl);
			// scrolls to application's last position once the page is first drawn
			mWebView.setPictureListener(new WebView.PictureListener() {
				public void onNewPicture(WebView view, Picture picture) {
					mWebView.setPictureListener(null);
					mWebView.scrollTo(0, scroly);
				}
			});
		}	
	}// end of onCreate

	/**
	 * Inflates options menu
	 * 
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, SEARCH_MENU_ID, 0, R.string.search);
		menu.add(0, GOTO_MENU_ID, 0, R.string.go_to_siman);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		return true;			
	}


	/**
	 * Handles options menu click
	 * 
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SEARCH_MENU_ID:
			search();
			return true;
		case GOTO_MENU_ID:
			// get the properties
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
			String saved_tgroup = settings.getString("tgroup", "");

			// The go-to dialog opens only once a tgroup has been saved, but it is built from the
			// current tgroup field.
			if (saved_tgroup.length() > 0) {
				processMenu(mWebView);
			}
			return true;
		}
		return true;
	}


	/**
	 * Initiates search menu
	 * 
	 */
	public void search (){
		// opens search menu
		container = (LinearLayout) this.findViewById(R.id.layoutId);
		mTableLayout=(TableLayout) this.findViewById(R.id.maintable);
		mTableLayout.setVisibility(LinearLayout.GONE);
		closeButton = new Button(this);
		closeButton.setText("סגור");
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				container.removeAllViews();
				mTableLayout.setVisibility(LinearLayout.VISIBLE);
			}
		});
		container.addView(closeButton);
		nextButton = new Button(this);
		nextButton.setText("הבא");
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWebView.findNext(true);
			}
		});

		container.addView(nextButton);
		// text box where key word to search is entered
		findBox = new EditText(this);
		findBox.setMinEms(30);
		findBox.setSingleLine(true);
		findBox.setHint("חפש");
		findBox.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					String aux = findBox.getText().toString();
					// reverses string if android version is earlier than 3.2
					if (Build.VERSION.SDK_INT < 13 ){ 
						aux = new StringBuilder(aux).reverse().toString();
					}

					// searches and uroll to first occurrence from top
					mWebView.findAll(aux);
					try { 
						// Called through reflection and any failure is ignored, so the search
						// still works where the method does not exist.
						Method m = WebView.class.getMethod("setFindIsUp", Boolean.TYPE); 
						m.invoke( mWebView, true); 
					} catch (Exception ignored) { 
					} 
				}
				// Returning false lets the key still reach the text box.
				return false;
			}
		});
		container.addView(findBox);
	}
	/**
	 * forces activity to relaunch in vertical mode
	 * 
	 */
	public void onConfigurationChanged(Configuration _newConfig) {
		super.onConfigurationChanged(_newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Handles long clicks for 
	 * menu jump
	 * 
	 */
	public boolean onLongClick(View v) {
		// get the properties	
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		// gets properties
		String saved_tgroup = settings.getString("tgroup", "");

		if (saved_tgroup.length() > 0) {
			processMenu(v);
		}
		return true;
	}


	/**
	 * processes menu jump
	 * Uses value from Menu list 
	 * 
	 */
	private void doMenu(View v,int index) {
		// Shifts the index by a fixed amount for these file names: index 5 in a "Shabat-B" URL
		// becomes 43.
		if (surl.contains("Shabat-B")) {
			index = index + 38;
		}else if (surl.contains("Shabat-C")) {
			index = index + 69;
		}else if (surl.contains("Shabat-D")) {
			index = index + 91;
		}else if (surl.contains("Shabat-E")) {
			index = index + 124;
		}else if (surl.contains("Shabat-F")) {
			index = index + 146;
		}else if (surl.contains("Pesah-B")) {
			index = index + 22;					
			Log.i(TAG, " INDEX = " + index);
		}
		// Pads the anchor number to four digits: 7 gives 0007, 42 gives 0042, 146 gives 0146.
		// Values of 1000 or more get five digits.
		if (index < 10) {
			((WebView) v).loadUrl(surl+"#HtmpReportNum000"+index+"_L2");
		}else if(index < 100) {
			((WebView) v).loadUrl(surl+"#HtmpReportNum00"+index+"_L2");
		}else {
			((WebView) v).loadUrl(surl+"#HtmpReportNum0"+index+"_L2");
		}
	}

	/**
	 * creates menu list 
	 * Uses values from the simanim array of the current group
	 *
	 * 
	 */
	private void processMenu(final View v) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.processMenu_title)
		.setItems(Integer.parseInt(tgroup), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				doMenu(v,((whichButton + Integer.parseInt(turl))-1));
			}
		}).show();
	}

	/**
	 * Handles clicks on advertising
	 * 
	 */
	public void onClick(View view) {
		// initiates intent which opens google play
		Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.your_home&referrer=utm_source=SOURCE_ID&utm_medium=partner&utm_term=subscription");

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		this.startActivity(intent);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Leaving for the store link records no history entry; onResume sets the flag back to
		// true.
		storeHistory=false;
	}

	/**
	 * Hides TableLayout when page is clicked   
	 * 
	 */
	public boolean onTouch(View v, MotionEvent event) {
		
		mTableLayout=(TableLayout) this.findViewById(R.id.maintable);
		mTableLayout.setVisibility(LinearLayout.GONE);
		// Returning false lets the WebView still receive the touch for scrolling.
		return false;
	}
	
	@Override
	protected void onResume() {
		Log.i(TAG,"resumed webscreen"); 
		    super.onResume();
		    storeHistory=true;
		}

	/**
	 * Stores last position of siman 
	 * when user returns to main scree
	 * 
	 */
	private void storePosition(){

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor insert = settings.edit();

		// Adds new preferences
		insert.putString("surl", surl);
		insert.putString("turl", turl);
		insert.putInt("myturl", myturl);
		//adds scroly
		insert.putInt("scroly", mWebView.getScrollY());
		insert.putString("tgroup", tgroup);
		// Reset so the next launch from the list reads extras instead of restoring.
		restorePosition=0;
		historyPosition=-1;

		// Save the new preferences
		insert.commit();
	}


	/**
	 * Stores history and a screen-shot of the siman
	 * when user leaves the screen
	 * 
	 */
	private void storeHistory(){			
		int maxim=10;
		// Records history only if the scroll offset differs from the one loaded at open and
		// storeHistory was not cleared.
		if ( saved_scroly != mWebView.getScrollY() && storeHistory){

			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
			SharedPreferences.Editor insert = settings.edit();
			// check the size if max then shift 

			int savedHistory = settings.getInt("numOfHistory", -1);
			Log.i(TAG, "savedHistory" + savedHistory);
			++savedHistory ;
			String screenshot_name = "History";
			// number of saved preferences exceeds the required amount
			if (savedHistory >= maxim){
				for(int t=0;t<(maxim-1);t++){
					insert.putString("surl_" + t, settings.getString("surl_" + (t+1), ""));
					insert.putString("turl_" + t, settings.getString("turl_" + (t+1), ""));
					insert.putInt("myturl_" + t, settings.getInt("myturl_" + (t+1), 0));
					//adds scroly
					insert.putInt("scroly_" + (t), settings.getInt("scroly_" + (t+1), 0));
					insert.putString("tgroup_" + t, settings.getString("tgroup_" + (t+1), ""));
				}

				// restores screen-shots sequence 
				// create dir and file
				File file= new File(Environment.getExternalStorageDirectory() + "/MishnaBerura");
				if(!file.exists()) {
					file.mkdir();
				}
				// Screenshots are renamed in the same order so that History_N.jpg stays paired
				// with slot N.
				for(int t=0;t<(maxim-1);t++){
					try{
						// replaces screen-shot images 
						File from = new File(Environment.getExternalStorageDirectory() + "/MishnaBerura/",screenshot_name+"_"+(t+1)+".jpg");
						File to = new File(Environment.getExternalStorageDirectory()+ "/MishnaBerura/",screenshot_name+"_"+t+".jpg");
						from.renameTo(to);
						}catch(Exception e) {
							e.printStackTrace();
						}
				}
				savedHistory=maxim-1;
			}
			
			// Adds new preferences
			insert.putInt("numOfHistory", savedHistory);
			insert.putString("surl_" + savedHistory, surl);
			insert.putString("turl_" + savedHistory, turl);
			insert.putInt("myturl_" + savedHistory, myturl);
			//adds scroly
			insert.putInt("scroly_" + (savedHistory), mWebView.getScrollY());
			insert.putString("tgroup_" + savedHistory, tgroup);

			// Save the new preferences
			insert.commit();

			//takes screen shot from siman
			mWebView.setDrawingCacheEnabled(true);
			Bitmap bitmap = Bitmap.createBitmap(mWebView.getDrawingCache());
			mWebView.setDrawingCacheEnabled(false);

			try{
				// create dir and file
				File file= new File(Environment.getExternalStorageDirectory() + "/MishnaBerura");
				if(!file.exists()) {
					file.mkdir();
				}
				File to = new File(Environment.getExternalStorageDirectory()+ "/MishnaBerura/",screenshot_name+"_"+savedHistory+".jpg");
				to.createNewFile();

				FileOutputStream fos = new FileOutputStream(to);
				try {
					//stores screen shot
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				} finally {
					fos.close();
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores siman position 
	 * when user quits application
	 * 
	 */
	@Override
	protected void onStop() {

		Log.i(TAG, " stopped");
		// stores list position
		storePosition();
		// History needs external storage for its screenshot; the last position is saved either
		// way.
		if (MishnaBerura.hasExternal) {
			storeHistory();
		}
		super.onStop();
	}

	/**
	 * clears cache and child windows
	 * 
	 */
	@Override
	protected void onDestroy() {
		Log.i(TAG, " destroyed"); 
		super.onDestroy();
		// clears cache and disables cache resources
		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.destroy();
		mWebView=null;
		mWebView1.destroy();
		finish();			
		System.gc();
	}// end of onDestroy()


}// end of Webscreen class

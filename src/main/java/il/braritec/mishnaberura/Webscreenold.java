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
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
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
 * Shows a page in mWebView and a companion page in mWebView1, which follows mWebView's links. The
 * reading position is saved to preferences on stop, and up to ten history slots are kept, each
 * with a screenshot.
 */
public class Webscreenold extends Activity implements View.OnLongClickListener, View.OnClickListener, View.OnTouchListener {

	private static final int SEARCH_MENU_ID = Menu.FIRST;
	private static final int GOTO_MENU_ID = Menu.FIRST + 1;
	public static final String EXTRADATA = ""; //set the strings to be passed
	private WebView mWebView;
	private WebView mWebView1;
	private FrameLayout mWebContainer;
	private FrameLayout mWebContainer1;
	private TableLayout mTableLayout;
	private LinearLayout container;
	private EditText findBox;
	private Button closeButton;
	private Button nextButton;
	public static final String PREFS_NAME = "MyPrefsFile"; // preferences file for storing links visited
	public static String tgroup = "";
	public static String surl = "";
	public static String turl = "";
	public static String mishna_url = "";
	public static int fontPref = 18;
	/**
	 * -1 restores from the plain keys ("surl", "turl"…). A value from 0 to 9 restores from history
	 * slot "_n". storePosition sets it back to -1.
	 */
	public static int historyPosition = -1;
	int saved_myturl;
	int saved_scroly;
	String saved_surl;
	String saved_tgroup;
	String saved_turl;
	public static String url_mishna_beur = "";
	public static int myturl;
	/**
	 * 0 means a fresh open from the intent extras. 1 means scroll to scroly once the page is
	 * drawn. 2 means the scroll is done; it returns to 0 when the load finishes.
	 */
	public static int restorePosition; 
	/**
	 * 1 means mWebView1 has just loaded a new base page and still needs its anchor once the load
	 * finishes.
	 */
	public static int restorePosition1; 
	public static int scroly;
	/**
	 * Holds the base URL and the anchor last sent to mWebView1. The starting values, set again by
	 * each onCreate, make the first link count as a new page.
	 */
	public static String[] urlSplit = {"0", "1"};
	public static boolean storeHistory = true;
	
	
	
	private static final String TAG = "Class Webscreen";


	@SuppressLint({ "ShowToast", "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.webscreen);
		
		View promotion_view = findViewById(R.id.imageButton1);
		promotion_view.setOnClickListener(this);
		
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS,Window.PROGRESS_VISIBILITY_ON); // shows loading bar

		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		saved_scroly = settings.getInt("scroly", 0);
		scroly = saved_scroly;	
		// With restorePosition 0, the intent must carry a String array of at least four elements
		// under EXTRADATA. Otherwise getExtras or the indexing throws.
		if(restorePosition == 0)
		{
			surl = this.getIntent().getExtras().getStringArray(EXTRADATA)[0]; // loads the selected link passed to the intent, and sets destination, toast total, and group total		
			turl = this.getIntent().getExtras().getStringArray(EXTRADATA)[1]; // loads the selected link passed to the intent, and sets destination, toast total, and group total		
			tgroup = this.getIntent().getExtras().getStringArray(EXTRADATA)[2]; // loads the selected link passed to the intent, and sets destination, toast total, and group total		
			mishna_url = this.getIntent().getExtras().getStringArray(EXTRADATA)[3]; // loads the selected link passed to the intent, and sets destination, toast total, and group total		
		}
		else
		{	
			if(historyPosition == -1)
			{
				saved_surl = settings.getString("surl", ""); // loads stored link visited
				saved_turl = settings.getString("turl", ""); // loads stored link visited
				saved_myturl = settings.getInt("myturl", 0); 
				saved_tgroup = settings.getString("tgroup", ""); // loads stored link visited
			}
			else
			{
				saved_surl = settings.getString("surl_"+historyPosition, ""); // loads stored link visited
	   			saved_turl = settings.getString("turl_"+historyPosition, ""); // loads stored link visited
	   			saved_myturl = settings.getInt("myturl_"+historyPosition,0); // loads stored link visited
	   			// Only a history slot restores its own scroll. A plain restore keeps the "scroly"
	   			// value read above.
	   			scroly = settings.getInt("scroly_"+historyPosition,0); 
	   			saved_tgroup = settings.getString("tgroup_"+historyPosition, ""); // loads stored link visited
			}
			surl = saved_surl; // loads stored link visited
			turl = saved_turl; // loads stored link visited
			myturl = saved_myturl; // loads stored link visited
			tgroup = saved_tgroup; // loads stored link visited
			Log.i(TAG, "surl:" + surl);
			Log.i(TAG, "turl:" + myturl);
		}
		Log.i(TAG, " URL = " + surl);
		
		// Create the WebView programmatically to control all the settings of the webview, onto Mishna Berura
		mWebContainer = (FrameLayout) findViewById(R.id.web_container);
		mWebView = new WebView(getApplicationContext());
		mWebContainer1 = (FrameLayout) findViewById(R.id.web_container1);
		mWebView1 = new WebView(getApplicationContext());
		mWebContainer1.addView(mWebView1);
		mWebView.setWebViewClient(new WebViewClient(){
       		@Override
       		public boolean shouldOverrideUrlLoading(WebView view,
       				String url){
       			url_mishna_beur = url;
       			// A link without a '#' anchor has an empty one.
       			String[] parts = url.split("#");
       			String anchor = parts.length > 1 ? parts[1] : "";
       			if(Webscreenold.urlSplit[0].equals(url.split("#")[0]))
    			{
    					// same page, only the anchor changed
    					if(!Webscreenold.urlSplit[1].equals(anchor))
    					{   				
    						Webscreenold.urlSplit[1] = anchor;   
    					    // url_mishna_beur is static and is read when the Runnable fires, 400
    					    // ms later. A second click inside that window changes which URL gets
    					    // loaded.
    					    new Handler().postDelayed(new Runnable() {
    							@Override
    							public void run() {
    								
    								mWebView1.loadUrl(url_mishna_beur);
    							}
    		                	}, 400);
    						// Cleared so the mWebView1 progress handler does not apply the anchor
    						// a second time.
    						restorePosition1 = 0;
    				}
    			}
    			else
    			{
    				// new page: load it first, the anchor is applied once loading finishes
    				Webscreenold.urlSplit[0] = url.split("#")[0]; 
    				Webscreenold.urlSplit[1] = anchor; 					
    				Log.i(TAG, " URL[0] = " + Webscreenold.urlSplit[0]);
    				Log.i(TAG, " URL[1] = " + Webscreenold.urlSplit[1]);
    				// The base page loads without its anchor. With restorePosition1 set to 1, the
    				// progress handler appends urlSplit[1] once loading reaches 100.
    				mWebView1.loadUrl(Webscreenold.urlSplit[0]);
    				restorePosition1 = 1;
    			}
       			// mWebView never follows its own links. They only drive mWebView1.
       			return true;// Return true to indicate that the host application wishes to handle loading the URL and false for the WebView to handle the URL loading itself.
       		}

       		
       	});
		final Activity MyActivity = this;
       	mWebView1.setWebViewClient(new WebViewClient(){

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			Toast.makeText(MyActivity, "nn", Toast.LENGTH_LONG).show();
			// After a load error on one of its anchors, mWebView1 falls back to the base page without
			// the anchor; a base page that fails is not reloaded.
			if(failingUrl.startsWith(Webscreenold.urlSplit[0] + "#"))
				mWebView1.loadUrl(Webscreenold.urlSplit[0]);
			
		}
       	});
		mWebContainer.addView(mWebView);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setDefaultFontSize(fontPref);	
		WebSettings webSettings1 =mWebView1.getSettings();
		// The companion page uses 80% of the main font size, truncated. For example, 18 gives 14
		// (from 14.4).
		webSettings1.setDefaultFontSize((int) (fontPref*0.8));
		webSettings.setJavaScriptEnabled(true); // javascript must be enabled
		mWebView.setOnLongClickListener(this); // long click opens the siman chooser
		mWebView.setOnTouchListener(this); // touching the page hides the top table
		
		mWebView.setWebChromeClient(new WebChromeClient() // used for loading screen while page loads
        {
            		@Override
            		public void onProgressChanged(WebView view, int progress) 
            		{
            				MyActivity.setTitle("Loading...");
                       		// setProgress expects 0 to 10000, so the WebView's 0 to 100 is scaled
                       		// by 100.
                       		MyActivity.setProgress(progress * 100);
            				if(progress == 100) {
            				Log.i(TAG, " progress " + progress);
		               			MyActivity.setTitle(R.string.app_name);
		               			MyActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		               	
		               			if(restorePosition == 0)
		               			{
		               				// Below API 18 the anchor jump waits for the load of surl itself,
		               				// without an anchor, to finish; later loads keep their anchor. On
		               				// API 18 and up, onCreate calls doMenu directly instead.
		               				if (Build.VERSION.SDK_INT < 18 && surl.equals(view.getOriginalUrl())) 
		               				{
		               					doMenu(mWebView, myturl);
		               				}
		               				Log.i(TAG, " restorePosition=0 ");
		               			}
		               			else if(restorePosition == 2)
		               			{
		               				// Once the scroll has been restored, later loads count as
		               				// fresh opens.
		               				restorePosition = 0;
		               			}
		               			MyActivity.setTitle(R.string.app_name);
		               }
            			}
        });
		
		
		mWebView.setPictureListener(new WebView.PictureListener(){
            @Override
            public void onNewPicture(WebView view, Picture picture)
          {
            	// restore the stored scroll position once the page is drawn
            	if(restorePosition == 1)
            	{

               	 Log.i(TAG, " restorePosition=1 ");
            		 mWebView.scrollTo(0, scroly);
					MyActivity.setTitle(R.string.app_name);
                	// The picture listener fires on every redraw. Moving to 2 limits the scroll
                	// restore to the first picture.
                	restorePosition = 2;
               }
          }
    });
		
		
		mWebView1.setWebChromeClient(new WebChromeClient()
        {
            		@Override
            		public void onProgressChanged(WebView view, int progress) 
            		{
            				MyActivity.setTitle("Loading...");
                       		MyActivity.setProgress(progress * 100);
            				if(progress == 100) 
            				{
		               			MyActivity.setTitle(R.string.app_name);
	               				// Only pages whose base URL contains "htm" get the delayed anchor
	               				// reload.
	               				if(urlSplit[0].contains("htm") && restorePosition1 == 1)
	               				{
	               					
	               					 Log.i(TAG, " restorePosition1=1 ");
	               					 new Handler().postDelayed(new Runnable() {
		               						@Override
		               						public void run() {
		               							 
		               							 mWebView1.loadUrl(urlSplit[0]+"#"+urlSplit[1]);
		               						}
		               	                }, 400);
	               					 restorePosition1 = 0;	
	               				}
            				}
            			}
           }); 

		urlSplit = new String[] {"0", "1"}; // each screen's mWebView1 starts with no link shown
		mWebView1.loadUrl(getResources().getString(R.string.mishna_berura_url));

		// mWebView1 has already started on its default page. mWebView then either loads surl with
		// an anchor through doMenu, or loads plain surl.
		if (Build.VERSION.SDK_INT >= 18 && restorePosition == 0) // on newer versions jump straight to the anchor
			doMenu(mWebView, myturl);
		else
			mWebView.loadUrl(surl);
	}
	


			
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { // Options menu lists options on UI

		super.onCreateOptionsMenu(menu);
		menu.add(0, SEARCH_MENU_ID, 0, R.string.search);
		menu.add(0, GOTO_MENU_ID, 0, R.string.go_to_siman);
		return true;
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }
	
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		switch (item.getItemId()) {
		case SEARCH_MENU_ID:
				search();
			return true;
			case GOTO_MENU_ID:
					// The siman chooser is offered only after a tgroup has been saved to
					// preferences.
					if(settings.getString("tgroup", "").length() > 0)
					processMenu(mWebView);
			return true;
			default:
		return true;
		}
		
		
		
	}
	
	/**
	 * Each call appends a new close button, next button and search box. Only the close button
	 * removes them.
	 */
	public void search() {
		// Shows a close button, a next button and a search box for find-in-page

	     container = (LinearLayout) findViewById(R.id.layoutId);
		 mTableLayout = (TableLayout) findViewById(R.id.maintable);
	     mTableLayout.setVisibility(View.GONE);
	     closeButton = new Button(this);
	     closeButton.setText("סגור");
	     closeButton.setOnClickListener(new View.OnClickListener()
	     {
	    	 @Override
	    	 public void onClick(View v)
	    	 {
	    		 container.removeAllViews();
	    		 mTableLayout.setVisibility(View.VISIBLE);
	    	 }
	     }  
	        );
	     container.addView(closeButton);
	     
	     nextButton = new Button(this);
	     nextButton.setText("הבא");
	     nextButton.setOnClickListener(new View.OnClickListener()
	     {
	    	 @Override
	    	 public void onClick(View v)
	    	 {
	    		 mWebView.findNext(true);
	    		 
	    	 }
	     }  
	        );
	     container.addView(nextButton);

	     findBox = new EditText(this);
	     findBox.setMinEms(30);
	     findBox.setSingleLine(true);
	     findBox.setHint("חפש"); 
	     findBox.setOnKeyListener(new View.OnKeyListener()
		 {
		    	
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacting only to ACTION_DOWN keeps one Enter press from searching twice, once
				// for key down and once for key up.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
	    			String str = findBox.getText().toString();
	    			
   
				    // Below API 13 the typed text is reversed before findAll.
				    if (Build.VERSION.SDK_INT < 13) 
					str = new StringBuilder(str).reverse().toString();
		    		mWebView.findAll(str);
	    			try {
						Method m = WebView.class.getMethod("setFindIsUp", Boolean.TYPE);
						m.invoke(mWebView, true);
						
					} catch (Exception ignored) {
						// setFindIsUp is hidden and may be missing on this platform
		    		}
		    			
	    			
				}
				// Returning false lets the EditText still handle the key itself.
				return false;
			}
	    			
			});
	     container.addView(findBox);
	     
		
	}
	

	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig); // force orientation to portrait
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public boolean onLongClick(View v) { // long click inside the webview opens the siman chooser

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		if(settings.getString("tgroup", "").length() > 0)
			processMenu(v);

		return true;
	}
	
	private void processMenu(final View v) { // Processes the tags pages alert box
		// tgroup must be the decimal form of an array resource id, and turl a decimal integer.
		// Otherwise parseInt throws NumberFormatException.
		new AlertDialog.Builder(this)
		.setTitle(R.string.processMenu_title)			
			.setItems(Integer.parseInt(tgroup),new DialogInterface.OnClickListener(){//sets title and array for alert box			
				@Override
				public void onClick(DialogInterface dialog, int which) { // creates and handles the alert box object.
					// which starts at 0. For example, turl "5" with the third item picked (which
					// 2) gives index 6.
					doMenu(v, (which + Integer.parseInt(turl)-1));
				}
			}).show();	
	}
	
	/**
	 * Only the first section name that matches adds its offset. The result is padded to four
	 * digits: surl with "Shabat-C" and index 5 gives 74, so the anchor is "#HtmpReportNum0074_L2".
	 */
	private void doMenu(View v, int index)
	{
		// offset the index by the part of the book the page belongs to
		if(surl.contains("Shabat-B"))
			index += 38;
		else if(surl.contains("Shabat-C"))
			index += 69;
		else if(surl.contains("Shabat-D"))
			index += 91;
		else if(surl.contains("Shabat-E"))
			index += 124;
		else if(surl.contains("Shabat-F"))
			index += 146;
		else if(surl.contains("Pesah-B"))
		{
			index += 22;
			Log.i(TAG, " INDEX = " + index);
		}
		// anchors are zero padded to four digits
		if(index < 10)			
		((WebView)v).loadUrl(surl + "#" +"HtmpReportNum000" +index + "_L2");
		else if(index < 100)			
		((WebView)v).loadUrl(surl + "#" +"HtmpReportNum00" +index + "_L2");
		else	
		((WebView)v).loadUrl(surl + "#" +"HtmpReportNum0" +index + "_L2");

	}

	
	@Override
	public void onClick(View v) {
		// Opens the promoted app's page on Google Play
		Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.promoapp&referrer=utm_source=SOURCE_ID&utm_medium=promoter&utm_term=subscription");
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The onStop that follows skips the history snapshot. onResume turns it back on.
		storeHistory = false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// hides the table layout that appears on start
		mTableLayout = (TableLayout) findViewById(R.id.maintable);
		mTableLayout.setVisibility(View.GONE);
		
		// Returning false lets the WebView still scroll and receive the long click.
		return false;
	}
	
	@Override
	protected void onResume()
	{
		Log.i(TAG, "resumed webscreen");
		super.onResume();
		storeHistory = true;
	}
	
	private void storePosition() 
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("surl", surl);
        editor.putString("turl", turl);
        editor.putInt("myturl", myturl);
		editor.putInt("scroly", mWebView.getScrollY());
		editor.putString("tgroup", tgroup);
		// After this, the next onCreate reads the intent extras, unless restorePosition is set
		// again before the activity starts.
		restorePosition = 0;
		historyPosition = -1;
		// Commit the edits!
		editor.commit();
	}

	private void storeHistory() 
	{// keeps the last ten positions with a screenshot of each on external storage
		// Saves only when the scroll differs from the one read in onCreate and storeHistory is
		// set.
		if(saved_scroly != mWebView.getScrollY() && storeHistory)
		{
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			 
			// Holds the index of the last filled slot, or -1 when empty. After the increment it is
			// the slot to write, capped at 9. Writing an eleventh entry shifts slots 1–9 down to
			// 0–8 and writes the new one at 9.
			int numOfHistory = settings.getInt("numOfHistory", -1);

			Log.i(TAG, "savedHistory" + numOfHistory);
			
			if(++numOfHistory >= 10)
			{
				numOfHistory = 9;
				
				// drop the oldest entry by shifting the rest down
				for(int i=0 ; i<numOfHistory ; i++)
				{
					editor.putString("surl_"+i, settings.getString("surl_"+(i+1), ""));
					editor.putString("turl_"+i, settings.getString("turl_"+(i+1), ""));
					editor.putInt("myturl_"+i, settings.getInt("myturl_"+(i+1), 0));
					editor.putInt("scroly_"+i, settings.getInt("scroly_"+(i+1), 0));
					editor.putString("tgroup_"+i, settings.getString("tgroup_"+(i+1), ""));
				}
				File folder = new File(Environment.getExternalStorageDirectory() + "/MishnaBerura");
				if(!folder.exists())
					folder.mkdir();
				
				for(int i=0 ; i<numOfHistory ; i++)
				{
					try{
						// Renames run in ascending order, so each target has just been moved away.
						// The oldest file, History_0, is the one replaced.
						new File(Environment.getExternalStorageDirectory() + "/MishnaBerura/", "History_"+(i+1)+".jpg").renameTo(new File(Environment.getExternalStorageDirectory() + "/MishnaBerura/", "History_"+(i)+".jpg"));
						}catch(Exception e){e.printStackTrace();}
				}
			}
			editor.putInt("numOfHistory", numOfHistory);
			editor.putString("surl_"+numOfHistory, surl);
			editor.putString("turl_"+numOfHistory, turl);
			editor.putInt("myturl_"+numOfHistory, myturl);
			editor.putInt("scroly_"+numOfHistory, mWebView.getScrollY());
			editor.putString("tgroup_"+numOfHistory, tgroup);

			editor.commit();
			
			mWebView.setDrawingCacheEnabled(true);
			// The bitmap is copied before the drawing cache is disabled, because disabling it
			// releases the cache.
			Bitmap bitmap = Bitmap.createBitmap(mWebView.getDrawingCache());
			mWebView.setDrawingCacheEnabled(false); 
			
				FileOutputStream fos;
				try { 
					File folder = new File(Environment.getExternalStorageDirectory() + "/MishnaBerura");
					if(!folder.exists())
						folder.mkdir();
			        File f = new File(Environment.getExternalStorageDirectory() + "/MishnaBerura/", "History_"+numOfHistory+".jpg");
			        f.createNewFile();
					fos = new FileOutputStream(f); 
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos); 
					} finally {
						fos.close();  
					}
				} catch (Exception e) { 
					e.printStackTrace(); 
				}
		}
	}
	
	@Override
    protected void onStop() {
    	// save the current position and history when leaving the screen
    	Log.i(TAG, " stopped");
    	// The position is always saved. History and screenshots are saved only when
    	// MishnaBerura.hasExternal is set.
    	storePosition();
    	if(MishnaBerura.hasExternal)
    		storeHistory();
    	super.onStop();
    	
      }
	
	
	 @Override
	    protected void onDestroy() {
	    	// when app is destroyed clean up webviews and set them to null for garbage collection
	      Log.i(TAG, " destroyed");
	    	super.onDestroy();
	    	mWebView.clearCache(true);
	    	mWebView.clearHistory();
	    	mWebView.destroy();
	    	mWebView = null;
	    	finish();
	    	System.gc();
	      }

}

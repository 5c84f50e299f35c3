package il.braritec.mishnaberura;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Shows the promotion page in one WebView. The main table and the second container stay hidden, so
 * only web_container is visible.
 */
public class Webscreen1 extends Activity {
	
	public static int fontPref = 18;
	private WebView mWebView;
	private FrameLayout mWebContainer;
	private FrameLayout mWebContainer1;

	 private static final String TAG = "Class Webscreen1";

	@SuppressLint({ "ShowToast", "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		 
		setContentView(R.layout.webscreen);
		findViewById(R.id.maintable).setVisibility(View.GONE);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS,Window.PROGRESS_VISIBILITY_ON); // shows loading bar

		// Create the WebView programmatically to control all the settings of the webview
		mWebContainer = (FrameLayout) findViewById(R.id.web_container);
		mWebView = new WebView(getApplicationContext());
		mWebContainer.addView(mWebView);
		mWebContainer1 = (FrameLayout) findViewById(R.id.web_container1);
		mWebContainer1.setVisibility(View.GONE);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setDefaultFontSize(fontPref);	
		webSettings.setJavaScriptEnabled(true); // javascript must be enabled
       	mWebView.loadUrl(getResources().getString(R.string.promotion_url)); // default URL	

       	mWebView.setWebViewClient(new WebViewClient(){
       		@Override
       		public boolean shouldOverrideUrlLoading(WebView view,
       				String url){
       			// A link whose scheme is not http or https goes to launchIntent. http links, and
       			// links that start with '#', load in this view and also open in the browser
       			// activity named below.
       			if (!url.startsWith("http") && !url.startsWith("#")) { // if link is external open in an intent
       				launchIntent(url);
       			}else{
       				view.loadUrl(url); // load the link and also open it in the browser
       				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
       				// setClassName pins the target to this one package. Where that browser is not
       				// installed, the link is only shown in this view.
       				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
       				try {
       					startActivity(intent);
       				} catch (ActivityNotFoundException e) {
       				}
       			}

       			
       			return true;// Return true to indicate that the host application wishes to handle loading the URL and false for the WebView to handle the URL loading itself.
       		}
       	});
       	mWebView.setHorizontalScrollBarEnabled(true);
		
	}

	// Creates intent for opening URL's outside of app		
	private void launchIntent(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));            	
		// When no installed app handles the URI's scheme, the page stays as it is.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}
        
    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig); // force orientation to portrait
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
    
    
    public void onResume(View v)
    {// clear cache and history from the webview to save memory space
    	WebView view = (WebView) v;
    	view.clearCache(true);
       Log.i(TAG, " resumed");
	    view.clearHistory();
    }
    
    @Override
    protected void onDestroy() {
    	// when app is destroyed clean up webviews and set them to null for garbage collection
      Log.i(TAG, " destroyed");
    	super.onDestroy();
    	// The WebView is detached from its container before clearCache and destroy run on it.
    	mWebContainer.removeAllViews();
    	mWebView.clearCache(true);
    	mWebView.clearHistory();
    	mWebView.destroy();
    	mWebView = null;
    	finish();
    	System.gc();
      }

}

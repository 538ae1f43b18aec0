/*
 * Signs the patron in through a full-screen WebView. onCreate stores the device id and display
 * metrics in Singleton, sets up the WebView, and shows a progress dialog. If preferences already
 * hold a patron id and authentication key, it goes straight to SplashScreen; otherwise it loads
 * the login URL. When a page finishes on a wereward.com "/landing" URL with a query, the page is
 * fetched with scrapeJSON and the JSON inside its code element with id "patron" is parsed. The
 * parsed data is saved to preferences, Singleton and the application's Patron before WeRewardMain
 * opens. JavaScript alerts and confirms appear as native dialogs.
 */
package com.beltavia.wereward;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.loopj.android.airbrake.AirbrakeNotifier;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class LoginScreen extends Activity {
    private static final int PERMISSIONREQUESTCODE = 1;
	/**
	 * Set by showDialog.onPreExecute and dismissed in onPageFinished or on the stored-login path.
	 */
	private ProgressDialog dialog;
	public WebView mLoginView;
	
    /**
     * Back is not intercepted here; every key goes to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	return super.onKeyDown(keyCode, event);
	}

    /**
     * The host is lowercased, then it must equal wereward.com or end with ".wereward.com". The
     * path must also be exactly "/landing" with a non-null query. For example, host
     * "m.wereward.com" with path "/landing" and any query passes. The same URL with no query
     * fails, and so does a host that only begins with "wereward.com".
     */
    private static boolean isLandingUrl(String url) {
    	if (url == null)
    		return false;
    	Uri uri = Uri.parse(url);
    	String host = uri.getHost();
    	if (host == null)
    		return false;
    	host = host.toLowerCase(Locale.US);
    	return (host.equals("wereward.com") || host.endsWith(".wereward.com"))
    			&& "/landing".equals(uri.getPath())
    			&& uri.getEncodedQuery() != null;
    }
    
    protected void onActivityStart(){
    	Log.e(getClass().getCanonicalName(), "on activity start");
    }
    
    /**
     * Any result, whatever its request or result code, opens WeRewardMain and closes this screen.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	
		Intent myIntent = new Intent(this, WeRewardMain.class);
		startActivity(myIntent);
		finish();
    	
    }

    public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);

     // The Airbrake notifier is registered first in onCreate, before the rest of the setup.
     AirbrakeNotifier.register(this, "YOUR_AIRBRAKE_API_KEY");
 	 // the weReward API is a singleton
 	 final WeRewardAPI api = Singleton.getInstance().getWeRewardAPI();
     
     // authentication/landing screen is just a webview
     requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
     // The WebView is built in code and later becomes the whole content view.
     mLoginView = new WebView(this);
     
     // get device id
     String identifier = Settings.System.getString(getContentResolver(),
             Settings.System.ANDROID_ID); 
     if(identifier != null){
     	Singleton.getInstance().setDeviceId(identifier);
     }
    	
     mLoginView.setBackgroundColor(Color.TRANSPARENT);
     // setContentView comes after requestWindowFeature and before setFeatureInt; the window
     // requires this order for the custom title.
     this.setContentView(mLoginView);
     getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

     // show a progress dialog
     new showDialog().execute();

     // configure the webview...
     WebSettings webSettings = mLoginView.getSettings();
     // JavaScript must be enabled for the page's alert and confirm calls to reach the handlers
     // below.
     webSettings.setSavePassword(true);
     webSettings.setSaveFormData(true);
     webSettings.setJavaScriptEnabled(true);
     webSettings.setSupportZoom(false);
     mLoginView.setVerticalScrollBarEnabled(false);

     /* try to figure out screen density */
     DisplayMetrics metrics = new DisplayMetrics();
     getWindowManager().getDefaultDisplay().getMetrics(metrics);
     
     // save metrics
     Singleton.getInstance().setMetrics(metrics);
     
      // The page scales with density: 100 at default density (160 dpi), and 150 at high density
      // (240 dpi, and 240/160 = 1.5). Other densities keep the WebView's default scale.
      if ( metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT) { 
              mLoginView.setInitialScale(100);
      }
      if ( metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) { 
          mLoginView.setInitialScale(150);
      }
	
     mLoginView.getSettings().setUseWideViewPort(false);
     
     // need a handler on JavaScript alerts
     final LoginScreen screen = this;
     // Returning true marks the alert as handled. The page's script waits until result.confirm()
     // runs, and the dialog is not cancelable, so OK is the only way out.
     mLoginView.setWebChromeClient(new WebChromeClient() {
         @Override
         public boolean onJsAlert(WebView view, String url, String message,
         final JsResult  result)
         {
			 new AlertDialog.Builder(screen)
			     .setTitle("WeReward")
			     .setIcon(R.drawable.icon)
			     .setMessage(message)
			     .setPositiveButton(android.R.string.ok,
			          new AlertDialog.OnClickListener() 
			          {
			             public void onClick(DialogInterface dialog, int which) 
			             { 
			                result.confirm();
			             } 
			          }
			          )
			     .setCancelable(false) 
			     .create()
			     .show();
			  return true;
         };
         
         // OK shows a new progress dialog before confirming, and the next onPageFinished dismisses
         // it. Cancel only cancels the JavaScript result.
         public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) 
         {
        	 new AlertDialog.Builder(screen)
     	     .setTitle("WeReward")
     	     .setIcon(R.drawable.icon)
     	     .setMessage(message)
     	     .setPositiveButton(android.R.string.ok,
     	          new AlertDialog.OnClickListener() 
     	          {
     	             public void onClick(DialogInterface dialog, int which) 
     	             { 
     	            	new showDialog().execute();
     	            	
     	            	result.confirm();
     	  			      
     	             } 
     	          }
     	          )
     	     .setNegativeButton(android.R.string.cancel, 
     	          new DialogInterface.OnClickListener() 
     	          { 
     	             public void onClick(DialogInterface dialog, int which) 
     	             { 
     	                result.cancel();
     	             } 
     	          }
     	          )
     	     .create()
     	     .show();
     	     
     	   return true;
         };
     });
     
     // need to capture the response to the Login and Auth request
     mLoginView.setWebViewClient(new WebViewClient() {
    	 
        // The dialog is dismissed on every finished page, landing or not, before the URL is
        // checked.
        public void onPageFinished(WebView view, String url) {
		
          // remove the progress dialog, we got a response!
          if(dialog != null)
  	  	     dialog.dismiss();
        	  	
          // look for a landing page...
          if(isLandingUrl(url)){
        	  
        	  	// we need to scrape the user data
                String patronData = api.scrapeJSON(url);
                // null when the page could not be fetched; nothing is stored then
                if (patronData == null)
                	return;
                
                // Strips line breaks and removes runs of spaces from longest to shortest. For
                // example, a run of 9 spaces loses 6, then its last 3. A run of 7 is left with 1.
                // Single spaces survive.
                String newPatronData = patronData.replace("\r", "").replace("\n","").replace("      ","")
                		                         .replace("     ","").replace("    ","").replace("   ","")
                		                         .replace("  ","");

        		// The start tag is 18 characters long. endIndex is the first "</code>" after it. If
        		// either tag is missing, patronJSON is null and nothing is stored.
        		int startIndex = newPatronData.indexOf("<code id=\"patron\">");
        		// If startIndex is -1, the search for "</code>" starts from 0, so the startIndex <
        		// 0 test below is what rejects that case. With startIndex 10, the JSON begins at
        		// 28.
        		int endIndex = newPatronData.indexOf("</code>", startIndex);
        		String patronJSON = (startIndex < 0 || endIndex < 0) ? null : newPatronData.substring(startIndex+"<code id=\"patron\">".length(), endIndex);
        		if(patronJSON != null){
        			JSONObject obj;
        			try {
        				obj = new JSONObject(patronJSON);
        				// getString and getJSONObject throw JSONException when a key is missing,
        				// so any absent field ends in the catch below.
        				String patronId = obj.getString("public_id");
        				
        				// The id and key are saved before the remaining fields are read. If a
        				// later field throws, the catch below clears them again.
        				WeRewardPreferences prefs = new WeRewardPreferences(getApplicationContext());
        				prefs.savePatronId(patronId);
        				prefs.saveAuthenticationKey(obj.getString("authentication_key"));
        				
        				JSONObject connectionIdsObj = null;
        				
        				String twitterId = null;
        				String facebookId = null;
        				String foursquareId = null;
        						
        				// A missing "connection_ids" throws as well, so every successful sign-in
        				// has read all three network ids.
        				connectionIdsObj = obj.getJSONObject("connection_ids");
        				
        				if(connectionIdsObj != null){
        					twitterId = connectionIdsObj.getString("twitter_user_id");
        				    facebookId = connectionIdsObj.getString("facebook_user_id");
        				    foursquareId = connectionIdsObj.getString("foursquare_user_id");
        				}
        				
        				String paypalEmailAddress = obj.getString("paypal_email");
        				
        				Singleton.getInstance().setPatronShortLink(obj.getString("referral_short_link"));
        				Singleton.getInstance().setCustServiceId(obj.getString("customer_service_id"));
        				Singleton.getInstance().setHasAddress(obj.getBoolean("has_address"));
        				Singleton.getInstance().setPatronAvatar(obj.getString("avatar"));
        				
        				// The avatar bitmap is built from the URL just stored and kept in
        				// Singleton. This and scrapeJSON run inside the WebView callback.
        				BitmapFromUrl bm = new BitmapFromUrl(Singleton.getInstance().getPatronAvatar(),79,79);
        				
        				Singleton.getInstance().setPatronBitmap(bm.getMyBitmap());
        				
        				// The pending and approved counts arrive as strings and are parsed, for
        				// example "12" becomes 12L. current_points is read directly as a long.
        				Singleton.getInstance().setTotalPending(Long.parseLong(obj.getString("count_of_pending_bonuses")));
        				Singleton.getInstance().setTotalApproved(Long.parseLong(obj.getString("count_of_approved_bonuses")));
        				Singleton.getInstance().setCurrentBalance(obj.getLong("current_points"));
        				
        				// These connection ids decide which networks HollaScreen and InfoScreen
        				// enable.
        				Patron patron = new Patron(patronId,twitterId,facebookId,foursquareId,paypalEmailAddress);
        				WeRewardApplication wereward = (WeRewardApplication) getApplicationContext();
        				wereward.setPatron(patron);

        				// This screen finishes, so back from WeRewardMain does not return to the
        				// login page.
        				Intent myIntent = new Intent(LoginScreen.this, WeRewardMain.class);
        				startActivity(myIntent);
        				finish();
        				
       			     } catch (JSONException e) {
    						Log.e(getClass().getCanonicalName(), e.getMessage());
    						((WeRewardApplication) getApplicationContext()).clearPatronData();
    						Toast.makeText(LoginScreen.this, "Oh no! Sign in failed.", Toast.LENGTH_SHORT).show();
    			    }		
        		}
          }
        }
        
        // Returning false lets the WebView load every link itself, so redirects to the landing URL
        // reach onPageFinished.
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		return false;
        }
        
        // The WebView's error description is shown in a short toast.
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
        	
            Toast.makeText(LoginScreen.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
         }
     });
     
     // test the authentication, if passed forward
     WeRewardPreferences prefs = new WeRewardPreferences(getApplicationContext());
     
     // dialog is non-null here because onPreExecute runs on this thread during execute(). A stored
     // login goes to SplashScreen instead of WeRewardMain.
     if(prefs.getPatronId() != null && prefs.getAuthenticationKey() != null){
       dialog.dismiss();
       Intent intent = new Intent(this,SplashScreen.class);
       startActivity(intent);
       finish();
     }
     else{
	     // show landing page
    	 mLoginView.loadUrl(api.getPatronLoginUrl(this));
     }
   }
   
   // private class to show a progress dialog
   private class showDialog extends AsyncTask<Void,Void,Void>{
	   // show dialog
       @Override
	   protected void onPreExecute(){
			  // This shares the activity's dialog field with onPageFinished, which dismisses it.
			  dialog = ProgressDialog.show(LoginScreen.this, "WeReward", "Please wait...", true,false);
			  dialog.setIcon(R.drawable.icon);
	   }

   	   /**
   	    * The background step does nothing. The task exists only to create the dialog in
   	    * onPreExecute on the UI thread.
   	    */
   	   @Override
	   protected Void doInBackground(Void... params) {
		   return null;
	   }
   }
}

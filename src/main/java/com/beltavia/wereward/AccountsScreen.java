/*
 * Shows the patron's account page in a full-screen WebView and keeps the app's Patron object in
 * step with what that page reports. onCreate configures the view, puts up a blocking progress
 * dialog, turns JavaScript alert and confirm calls into native dialogs, and loads the account URL
 * built from the patron id and the installed version name. When a page whose URL contains
 * /webview/account finishes, the URL goes to the API's scrapeJSON, the JSON inside the patron code
 * block is cut out, and a Patron built from it replaces the current one. The options menu opens
 * the info screen or signs the patron off to the login screen.
 */
package com.beltavia.wereward;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountsScreen extends Activity {
	
	/**
	 * Shared between showDialog, which stores each new dialog here, and onPageFinished, which
	 * dismisses whatever is stored; it stays null until the first dialog is shown.
	 */
	private ProgressDialog dialog;
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
    	// Back finishes this screen and ends the whole process instead of returning to an earlier
    	// screen; every other key gets the default Activity handling.
    	boolean bHandled = false;
    	switch (keyCode)  {
			case KeyEvent.KEYCODE_BACK:
				// End the Activity and the App
				finish();
				System.exit(0);
				bHandled = true;
    	}
    	if (!bHandled)
    		bHandled = super.onKeyDown(keyCode, event);
    	return bHandled;
    }
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features can only be requested before setContentView, so this call has to stay
        // ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);	// remove the default title area

        // hide the title bar and set the view to our barebones WebView
        WebView mAccountView = new WebView(this);
        mAccountView.setBackgroundColor(Color.TRANSPARENT);
        setContentView(mAccountView);
        
        // show the spinning "loading" popup
        new showDialog().execute();
        
		WebSettings webSettings = mAccountView.getSettings();
		webSettings.setSavePassword(true);
		webSettings.setSaveFormData(true);
		webSettings.setJavaScriptEnabled(true);	// enable javascript support
		webSettings.setSupportZoom(false);		// disable zooming
		mAccountView.setVerticalScrollBarEnabled(false);	// disable scrollbars
		
		// The initial scale is fixed per screen density: 100 percent on medium-density screens and
		// 150 on high-density ones, while any other density keeps the WebView's own default.
		DisplayMetrics metrics = Singleton.getInstance().getMetrics();
		if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
		    mAccountView.setInitialScale(100);
		}
		if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
			mAccountView.setInitialScale(150);
		}
		
		// disable wide viewport
		mAccountView.getSettings().setUseWideViewPort(false); 
		
		final Activity screen = this; // used for access on the WebView anon class
		// Returning true from these handlers tells the WebView the call was handled here, and the
		// page's script waits until result.confirm or result.cancel is called.
		mAccountView.setWebChromeClient(new WebChromeClient() {
			@Override
			// handle js alerts
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
               // This dialog cannot be cancelled, so OK is the only way to close it and
               // result.confirm always runs.
               new AlertDialog.Builder(screen)
               .setTitle("WeReward")
               .setIcon(R.drawable.icon)
               .setMessage(message)
               .setPositiveButton(android.R.string.ok,
                        new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                        }
                     })
                     .setCancelable(false)
                     .create()
                     .show();
                return true;
            };
            
            @Override
            // handle js confirms
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            	new AlertDialog.Builder(screen)
            	.setTitle("WeReward")
            	.setIcon(R.drawable.icon)
            	.setMessage(message)
                .setPositiveButton(android.R.string.ok,
                     new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                    		// show spinny for next page, our page loading spinner is gone 
                    		// by the time the user presses ok
                    		new showDialog().execute();
                            result.confirm();
                    	}
                 })
                .setNegativeButton(android.R.string.cancel,
                    new AlertDialog.OnClickListener() {
                		public void onClick(DialogInterface dialog, int which) {
                			result.cancel();
                    	}
                })
                .create()
                .show();
            	return true;
            };
		});

		// If the package lookup or the encoding fails, the error is logged and no URL is loaded at
		// all.
		try {
			// determine application version
			WeRewardApplication wereward = ((WeRewardApplication)getApplicationContext());
			// The version name is URL-encoded for the query, so a name such as "1.2 beta" is sent
			// as 1.2+beta.
			PackageInfo info = getPackageManager().getPackageInfo("com.beltavia.wereward", 0);
			
			// load the account webview url
			mAccountView.loadUrl(
				"https://api.rewards-service.example/webview/account?" +
				"patron_id="+ wereward.getPatron().getId() +
				"&account_page="+ 1 +
				"&app_version=" + URLEncoder.encode(info.versionName, "utf-8") +
				"&apikey=YOUR_API_KEY");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e(this.getClass().getCanonicalName(),e.getMessage());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e(this.getClass().getCanonicalName(),e.getMessage());
		}

        mAccountView.setWebViewClient(new WebViewClient()  {
        	/**
        	 * When a page is finished, get rid of the spinny, and read the
        	 * patron data from account pages
        	 */
        	public void onPageFinished(WebView view, String url)	{
        		Log.w(getClass().getCanonicalName(), "page finished - url: " + url);
        		if (dialog != null)
        			dialog.dismiss();

        		// when a patron account page is loaded, parse out the patron data
        		if (url.contains("/webview/account")) {
        			WeRewardAPI api = Singleton.getInstance().getWeRewardAPI();
        			String scrape = api.scrapeJSON(url);
        			// null when the page could not be fetched; the Patron then stays as it was
        			if (scrape == null)
        				return;
        			
        			// remove all the formatting from the JSON
        			scrape = scrape.replace("\r","").replace("\n","").replace("      ","").replace("     ","").replace("    ","").replace("   ", "").replace("  ","");
        			// get the embedded patron JSON
        			int begIndex = scrape.indexOf("<code id=\"patron\">");
        			// The stripping above removes runs of six spaces first, then five down to two,
        			// and single spaces survive: seven spaces become one, while eight become none.
        			int endIndex = scrape.indexOf("</code>", begIndex);
        			// 18 is the length of <code id="patron">, so the slice starts right after the
        			// opening tag. The first </code> after it ends it; without the block patData is
        			// null. The whitespace stripping above also shortens runs of spaces inside JSON
        			// string values.
        			String patData = (begIndex < 0 || endIndex < 0) ? null : scrape.substring(begIndex + 18, endIndex);
        			if (patData != null) {
        				// push the data into the right globals
               			JSONObject jsonObject;
        				try {
        					// A missing connection_ids object or a missing key inside it or in the
        					// top-level object makes the org.json getters throw JSONException,
        					// which is caught below and leaves the current Patron unchanged.
        					jsonObject = new JSONObject(patData);
        					WeRewardApplication wereward = ((WeRewardApplication)getApplicationContext());
        					
        					// The id is kept from the current Patron; only the connection ids and
        					// the address come from the page's JSON.
        					String patronID = wereward.getPatron().getId();
        					String twitterID = null;
        					String facebookID = null;
        					String foursquareID = null;
        					JSONObject connectionIDs = jsonObject.getJSONObject("connection_ids");
        					if (connectionIDs != null) {
        						twitterID = connectionIDs.getString("twitter_user_id");
        						facebookID = connectionIDs.getString("facebook_user_id");
        						foursquareID = connectionIDs.getString("foursquare_user_id");
        					}
        					String paypalAddress = jsonObject.getString("paypal_address");
        					
        					Patron newPatron = new Patron(patronID, twitterID, facebookID, foursquareID, paypalAddress);
        					wereward.setPatron(null);
        					wereward.setPatron(newPatron);

        				} catch (JSONException je) {
        					Log.e(getClass().getCanonicalName(), je.getMessage());
        				}
        			}
        			
        		}
        	}
        	
        	/**
        	 * Handle wrmailto: links by sending an invite e-mail
        	 */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Only URLs containing wrmailto: return true, so the WebView skips loading them;
            	// every other URL returns false and loads normally in this view.
            	Boolean bHandled = false;
        		Log.w(getClass().getCanonicalName(), "override url: " + url);
            	if (url.contains("wrmailto:"))	{
                	// The invite is sent through an ACTION_SEND chooser whose HTML body carries
                	// the patron's short link from Singleton as both the link target and its
                	// visible text.
                	Intent emailIntent = new Intent(Intent.ACTION_SEND);
                	emailIntent.setType("text/html");
                	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });					
                	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "I signed up for WeReward");
            	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
            	    	Html.fromHtml("Hey!<p>I just signed up for WeReward. It lets you earn cash rewards for taking pictures at places, trying products and downloading apps. You can signup to be part of my network below.<p>" +
						"<a href='"+ Singleton.getInstance().getPatronShortLink() +"'>"+ Singleton.getInstance().getPatronShortLink() +"</a>"));
            	    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            	    bHandled = true;
            	}
            	return bHandled;
        	}
            
            public void onReceivedError(
                    WebView view,
                    int errorCode,
                    String description,
                    String failingUrl)	{
            	Toast.makeText(AccountsScreen.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
        	}
        });
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2 are the values onOptionsItemSelected switches on, so both places must
		// change together.
		menu.add(0, 1, 0, "Info");
		menu.add(0, 2, 0, "Sign Off");
		menu.findItem(1).setIcon(android.R.drawable.ic_menu_info_details);
		menu.findItem(2).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case (1):
				Intent infoIntent = new Intent(this, InfoScreen.class);
				startActivity(infoIntent);
				break;
			case (2):
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Sign Off");
                alertDialog.setMessage("Do you really want to Sign Off?");
                alertDialog.setButton("Sign Off", new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int which) {
	            		// clear the patron data
	            		WeRewardApplication wereward = ((WeRewardApplication)getApplicationContext());
	            		wereward.clearPatronData();

	            		// return to the login screen
	                	Intent myIntent = new Intent(AccountsScreen.this, LoginScreen.class);
	                	startActivity(myIntent);
	            		// finish removes this screen from the back stack, so pressing back on the
	            		// login screen does not return to the signed-off account page.
	            		finish();
	            	}
	    		});
                alertDialog.setButton2("No", new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int which) {
	            		// noop
	            	}
	            });
                alertDialog.setIcon(R.drawable.icon);
                alertDialog.show();
                return true;
		}
		
		return false;
	}
    
	// disable the built-in search
	@Override
    public boolean onSearchRequested() {
    	return false;
    }

    /**
     * Shows the progress dialog in onPreExecute, which runs on the UI thread; doInBackground does
     * nothing, so the task exists only to put the dialog up, and onPageFinished is what dismisses
     * it.
     */
    private class showDialog extends AsyncTask<Void, Void, Void> {
		@Override
        protected void onPreExecute() {
			// Indeterminate and not cancelable, so the back key cannot close it; it stays up until
			// a page finishes loading.
			dialog = ProgressDialog.show(AccountsScreen.this, "WeReward", "Please wait...", true, false);
			dialog.setIcon(R.drawable.icon);
        }

		@Override
		protected Void doInBackground(Void... params)	{
			return null;
		}
	}
}

/*
 * Hosts the app's five tabbed screens and drives start-up: onCreate records the device ID, hands
 * the location manager, screen metrics and this activity to the shared Singleton, builds the tabs,
 * then starts LoadScreenTask when a network is up and shows a location or network dialog when one
 * is missing. LoadScreenTask re-authenticates the stored patron off the UI thread, copies the
 * returned patron fields into preferences, the Singleton and the application object, then asks the
 * Places screen to refresh and starts and binds the push service. The tab index passed in the
 * launch intent is held in the Singleton and applied by setTabIndex only after loading ends.
 * onStop and onDestroy remove location listeners, clear shared lists and unbind the service.
 */
package com.beltavia.wereward;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import dalvik.system.VMRuntime;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeRewardMain extends TabActivity {
   TabHost      tabHost               = null;
   AlertDialog  enableLocationDialog  = null;
   /**
    * Request code that ties the return from the system location settings screen to the handling in
    * onActivityResult.
    */
   static final int SET_LOCATION_SETTINGS_REQUEST = 1;
   /**
    * True from doBindService until doUnbindService, so unbinding is only attempted on a connection
    * this activity made.
    */
   private Boolean isPushServiceBound = false;

   // Create runnable for posting
   public Runnable  setTabIndex = new Runnable() {
       @Override
       public void run() 
       {
           // Moves to the tab index stored in the Singleton, then resets it to 0 so a later run
           // without a new index lands on the first tab.
           tabHost.setCurrentTab(Singleton.getInstance().getNavigateIndex());
           Singleton.getInstance().setNavigateIndex(0);
       }
   };

   /**
    * Set when the binding connects and cleared on disconnect; binding is asynchronous, so users of
    * this field check it for null.
    */
   private WeRewardPushService pushService;
    
   private ServiceConnection mConnection = new ServiceConnection() {
       public void onServiceConnected(ComponentName className, IBinder service) {
           // The service is running in this process, so we cast the IBinder
           // that is returned to the concrete implementation of the WeReward service.
           pushService = ((WeRewardPushService.LocalBinder)service).getService();
           // Notifications are cleared as soon as the handle arrives, since the app is now in
           // front.
           pushService.clearNotifications();
       }
      
       public void onServiceDisconnected(ComponentName className) {
           // This is called when the connection with the service has been unexpectedly disconnected.
           pushService = null;
       }
    };

   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (VMRuntime.getRuntime() != null) {
          // Asks the runtime for a minimum heap of 4 × 1024 × 1024 = 4,194,304 bytes; skipped when
          // no runtime object is returned.
          VMRuntime.getRuntime().setMinimumHeapSize(4 * 1024 * 1024);
      }
      
      // Null when the activity is launched without extras; checked before reading the tab index
      // below.
      Bundle extras = getIntent().getExtras();  
      
      WeRewardPreferences preferences = new WeRewardPreferences(getApplicationContext());

      // save the device ID to the shared preferences for easy access later
      String deviceId = Settings.System.getString(this.getContentResolver(), Settings.System.ANDROID_ID);
      // ANDROID_ID can come back null, in which case a fixed placeholder is stored instead.
      if (deviceId == null)
         deviceId = "emulator";
      preferences.saveDeviceId(deviceId);
      
      // The custom title must be requested before setContentView and its layout set after it; in
      // another order the title layout is not applied.
      requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
      setContentView(R.layout.main);
      getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

      tabHost = getTabHost();
      tabHost.setBackgroundColor(0xFF3E3E3E);
      tabHost.getTabWidget().setBackgroundColor(0xFF3E3E3E);
      
      // Get a handle to GPS
      final LocationManager lm = ((LocationManager)getSystemService(Context.LOCATION_SERVICE));
      Singleton.getInstance().setLm(lm);
      Singleton.getInstance().setupGPS();
      
      // set Singleton instance to this
      Singleton.getInstance().setWeRewardMainScreen(this);

      {
         DisplayMetrics metrics = new DisplayMetrics();
         getWindowManager().getDefaultDisplay().getMetrics(metrics);
         Singleton.getInstance().setMetrics(metrics);
      }
         
      // Tab order fixes the indexes used by the navigate index: Places 0, Products 1, Tasks 2,
      // Rewards 3, Accounts 4.
      tabHost.addTab(tabHost.newTabSpec("Places")
            .setIndicator("Places", getResources().getDrawable(R.drawable.places_icon15))
            .setContent(new Intent(this, HomeScreen.class)));
      
      tabHost.addTab(tabHost.newTabSpec("Products")
            .setIndicator("Products", getResources().getDrawable(R.drawable.products_icon15))
            .setContent(new Intent(this, ProductListScreen.class)));
      
      tabHost.addTab(tabHost.newTabSpec("Tasks")
            .setIndicator("Tasks", getResources().getDrawable(R.drawable.tasks_icon15))
            .setContent(new Intent(this, TaskListScreen.class)));

      tabHost.addTab(tabHost.newTabSpec("Rewards")
            .setIndicator("Rewards", getResources().getDrawable(R.drawable.rewards))
            .setContent(new Intent(this, RewardsScreen.class)));

      tabHost.addTab(tabHost.newTabSpec("Accounts")
            .setIndicator("Accounts", getResources().getDrawable(R.drawable.accounts))
            .setContent(new Intent(this, AccountsScreen.class)));
      
      if (extras != null)
      {
          // getInt returns 0 when the bundle has no "index" key, so such a launch still ends on
          // Places.
          int index = extras.getInt("index");
          Singleton.getInstance().setNavigateIndex(index); 
      }

      // Always opens on Places; the requested tab is applied later by setTabIndex once loading
      // finishes.
      tabHost.setCurrentTab(0);

      if (isNetworkAvailable()){
      	// Starts once the tabs are built, so the Places screen it refreshes is there. With no
      	// network it never starts, and the dialog further down ends the activity.
      	new LoadScreenTask().execute();      	
      }
      
      // if location is not available, prompt user to turn on location
      if (isLocationAvailable() == false) {
          // Kept in a field so onActivityResult can show it again or dismiss it after the user
          // returns from Settings.
          enableLocationDialog = createEnableLocationDialog();
          enableLocationDialog.show();
      }
      else if (isNetworkAvailable() == false) {
          final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
          alertDialog.setTitle("WeReward");
          alertDialog.setMessage("Network is not available!");
          alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  alertDialog.dismiss();      
                  finish();          
              } 
          });
          alertDialog.setIcon(R.drawable.icon);    	    	  
          alertDialog.show();    	  
      }
      else
      {
          // The tab listener is installed only when both location and network are available; in
          // either dialog branch tabs switch without it.
          tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
              public void onTabChanged(String s) 
              {
                  // hide the soft keyboard
                  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                  // Any tab switch hides the soft keyboard so it does not stay open over the new
                  // screen.
                  imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
                  
                  // clear any pending push notifications
              	if (pushService != null)
              		pushService.clearNotifications();
              	
              	// call garbage collection on Singleton unless switching to Accounts
                  if (!s.equalsIgnoreCase("Accounts")) {
                      Singleton.gc();
                  }

                  // Each screen's images are released when another tab is chosen; for example
                  // switching to Rewards clears the Places and Products images but keeps the
                  // Rewards images.
                  if (!s.equalsIgnoreCase("Rewards")) {
                      RewardsScreen rs = Singleton.getInstance().getRewardsScreen();

                      if (rs != null) {
                          rs.clearRewardImages();
                      }
                  }

                  if (!s.equalsIgnoreCase("Places")) {
                      HomeScreen hs = Singleton.getInstance().getNearbyScreen();

                      if (hs != null) {
                          hs.clearBizImages(true);
                      }
                  }

                  if (!s.equalsIgnoreCase("Products")) {
                      ProductListScreen productList = Singleton.getInstance().getProductListScreen();

                      if (productList != null) {
                          productList.clearBizImages();
                      }
                  }

                  // Records the activity of the newly selected tab in the Singleton as the
                  // post-reward return screen.
                  Singleton.getInstance().setPostRewardReturnToScreen(getCurrentActivity());
              }
          });
      }
   }

   /**
    * When we are stopping, we need to remove location listeners
    */
   public void onStop() {
      super.onStop();
      // Each listener is removed only if the Singleton holds one; the general location listener is
      // removed separately in onDestroy.
      if (Singleton.getInstance().getCoarseLocationListener() != null)  {
          Singleton.getInstance().getLm().removeUpdates(Singleton.getInstance().getCoarseLocationListener());
      }
      if (Singleton.getInstance().getFineLocationListener() != null)  {
          Singleton.getInstance().getLm().removeUpdates(Singleton.getInstance().getFineLocationListener());
      }
   } 

   public void onDestroy() {
      super.onDestroy();

      try {
      	  // removeUpdates throws IllegalArgumentException for a null listener; it is caught and
      	  // logged so the rest of the teardown still runs.
      	  Singleton.getInstance().getLm().removeUpdates(Singleton.getInstance().getLocationListener());
      }
      catch(IllegalArgumentException e) {
          Log.e(getClass().getName(),"IllegalArgumentException: " + e);
      }
      
      // The Singleton is static and outlives this activity, so its business lists, notification id
      // and navigate index are reset for the next launch.
      Singleton.getInstance().getActionBusinesses().clear();
      Singleton.getInstance().getNearbyBusinesses().clear();
      Singleton.getInstance().setNotificationId(0);
      Singleton.getInstance().setNavigateIndex(0);
      // Unbinds only if doBindService ran, per isPushServiceBound.
      doUnbindService();
      // A dialog still showing would leak with this screen, e.g. when it is rotated while loading.
      if (postDialog != null) {
          postDialog.dismiss();
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
       // Only the location-settings request is handled; any other code is ignored.
       switch (requestCode) {
           case SET_LOCATION_SETTINGS_REQUEST:
               if (isLocationAvailable() == false) {
                   // location still off, prompt again
                   if(enableLocationDialog == null) {
                       enableLocationDialog = createEnableLocationDialog();
                   }
                   enableLocationDialog.show();
               }
               else {
                   // dismiss current location is enabled
                   if (enableLocationDialog != null) {
                       enableLocationDialog.dismiss();
                   }

                   WeRewardApplication wereward = (WeRewardApplication) getApplicationContext();
                   String patronId = wereward.getPatron().getId();
                   // With location now on, runs a nearby search for the current patron, filling
                   // the Singleton's nearby business list.
                   Singleton.getInstance().getWeRewardAPI().search(patronId,
                           Singleton.getInstance().getNearbyBusinesses(), 20, 2, "", "", false);
               }
               break;
           default:
               break;
       }
   }

   // The back key closes the activity
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) 
   {
      boolean rc = false;
      // Back closes this whole tab host directly; every other key gets the default handling.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
          finish();
          rc = true;
      } else {
          rc = super.onKeyDown(keyCode, event);
      }
      return rc;
   }

   private AlertDialog createEnableLocationDialog() {
       final AlertDialog alert = new AlertDialog.Builder(WeRewardMain.this).create();
       alert.setTitle("Turn on location");
       alert.setMessage("WeReward uses location services to find places nearby. To use WeReward, turn on GPS and wireless networks in Location Settings.");

       // Settings button handler
       alert.setButton("Settings", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
               // The result comes back through onActivityResult with
               // SET_LOCATION_SETTINGS_REQUEST, where location is checked again.
               startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), SET_LOCATION_SETTINGS_REQUEST);
           }
       });

       // Exit button handler
       alert.setButton2("Exit", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
               alert.dismiss();
               finish();
               // After finishing, the process itself is ended, so no static state such as the
               // Singleton survives.
               System.exit(0);
           }
       });

       alert.setIcon(R.drawable.icon);
       return alert;
   }

   /**
    * Created in LoadScreenTask.onPreExecute and dismissed in onPostExecute or onDestroy, whichever
    * comes first.
    */
   private ProgressDialog postDialog;

   /**
    * Task to re-authenticate the patron and load patron data while screen is loading
    */   
   private class LoadScreenTask extends AsyncTask<Void, Void, Void>
   {
   	WeRewardAPI api = null;
   	
	   @Override
       protected void onPreExecute() 
	   {
		   // Indeterminate and not cancelable, so the user cannot dismiss it while loading runs.
		   postDialog = ProgressDialog.show(WeRewardMain.this, 
		                                    "Please Wait", 
		                                    "Loading nearby businesses...", 
		                                    true, 
		                                    false);
		   postDialog.setIcon(android.R.drawable.ic_menu_search);
	   }

	   @Override
       protected void onPostExecute(Void result) 
	   {
		   postDialog.dismiss();
		   // Applied only after loading, so the requested tab opens once the dialog is gone.
		   setTabIndex.run();
	   }

	   @Override
       protected Void doInBackground(Void ... params) 
	   {
       	// Runs on a worker thread; any screen update below is posted through runOnUiThread.
       	api = Singleton.getInstance().getWeRewardAPI();
           
           WeRewardPreferences preferences = new WeRewardPreferences(getApplicationContext());
       	String patronId = preferences.getPatronId();
           String authenticationKey = preferences.getAuthenticationKey();

           // A null response skips parsing entirely; the screen refresh and service start below
           // still run.
           String patronJSON = api.reAuthPatron(getApplicationContext(), patronId, authenticationKey);
       	if (patronJSON != null) {
               try {
                   JSONObject json = new JSONObject(patronJSON);
   			    JSONArray errors = null;
   			    // create a status object from this JSON which will contain possible errors
   			    if (json.isNull("status") == false) {
   			        JSONObject status = json.getJSONObject("status");
   			        if (status != null && status.isNull("errors") == false) {
   			            errors = status.getJSONArray("errors");
   			        }
   			    }

   			    JSONObject patronJSONObject;
               // The patron may sit under a "patron" key or be the whole response object.
               if (json.isNull("patron") == false) {
                   patronJSONObject = json.getJSONObject("patron");
               }
               else {
                   patronJSONObject = json;
               }

               // A non-empty errors array logs the user out and ends the task early; onPostExecute
               // still runs because the task returns normally.
               if (patronJSONObject == null || (errors != null && errors.length() != 0)) {
                   // log out user
        
                   // clear data from the application context
                   WeRewardApplication wereward = (WeRewardApplication)getApplicationContext();
                   wereward.clearPatronData();
                
                   // return to the Login screen
                   Intent myIntent = new Intent(WeRewardMain.this, LoginScreen.class);
                   startActivity(myIntent);
                   finish();

                   return null;
               }
                       
   			    // The stored ID and key are replaced by the ones returned, so the next
   			    // re-authentication uses them.
   			    preferences.savePatronId(patronJSONObject.getString("public_id"));
   			    preferences.saveAuthenticationKey(patronJSONObject.getString("authentication_key"));
                   String twitterId = null;
                   String facebookId = null;
                   String foursquareId = null;
                   // getJSONObject and getString throw JSONException when a key is missing; the
                   // catch below then skips the remaining fields and the Patron is not set, while
                   // values saved earlier remain.
                   JSONObject connectionIds = patronJSONObject.getJSONObject("connection_ids");
                   if (connectionIds != null) {
                       twitterId = connectionIds.getString("twitter_user_id");
                       facebookId = connectionIds.getString("facebook_user_id");
                       foursquareId = connectionIds.getString("foursquare_user_id");
                   }
               String paypalEmailAddress = patronJSONObject.getString("paypal_email");

               Singleton.getInstance().setPatronShortLink(patronJSONObject.getString("referral_short_link"));
               Singleton.getInstance().setCustServiceId(patronJSONObject.getString("customer_service_id"));
                   Singleton.getInstance().setHasAddress(patronJSONObject.getBoolean("has_address"));
               Singleton.getInstance().setPatronAvatar(patronJSONObject.getString("avatar"));
               // The avatar is fetched at 79 by 79 pixels here on the worker thread, before being
               // stored in the Singleton.
               BitmapFromUrl bm = new BitmapFromUrl(Singleton.getInstance().getPatronAvatar(),79,79);
               Singleton.getInstance().setPatronBitmap(bm.getMyBitmap());
               // Both bonus counts arrive as strings and are parsed with Long.parseLong, unlike
               // the point totals read directly as longs.
               Singleton.getInstance().setTotalPending(Long.parseLong(patronJSONObject.getString("count_of_pending_bonuses")));
               Singleton.getInstance().setTotalApproved(Long.parseLong(patronJSONObject.getString("count_of_approved_bonuses")));
               Singleton.getInstance().setCurrentBalance(patronJSONObject.getLong("current_points"));
               Singleton.getInstance().setLifetimePoints(patronJSONObject.getLong("lifetime_points"));

               // Get patron
   			    Patron patron = new Patron(patronId, twitterId, facebookId, foursquareId, paypalEmailAddress);

               // Save off patron in WeRewardApplication object
               WeRewardApplication wereward = (WeRewardApplication)getApplicationContext();
               wereward.setPatron(patron);
   			} catch (JSONException e) {
   	          	Log.e(getClass().getCanonicalName(), e.getMessage());
   			} 
           }
           
           // Reached after parsing whatever its outcome, except when the logout branch returned.
           HomeScreen homeScreen = Singleton.getInstance().getNearbyScreen();

           if (homeScreen != null) {
               // Posted to the home screen's UI thread because views cannot be changed from this
               // worker thread.
               homeScreen.runOnUiThread(homeScreen.setUserAvatar);
           }
           
           if (homeScreen != null && isLocationAvailable()) {
               // Nearby places are refreshed only when a location provider is enabled.
               homeScreen.runOnUiThread(homeScreen.refreshEstablishments);
           }

           if (preferences.getPatronId() != null) {
               // The push service is started only when a patron ID is stored in preferences.
               startService();
           }

           return null;
	   } 
   } 

   public void startService() { 
   	// The patron ID comes from the application object here, not from preferences.
   	WeRewardApplication wereward = (WeRewardApplication) getApplicationContext();
       String patronId = wereward.getPatron().getId();
       
   	if (patronId != null) {
           // write file with the userId
           writeSettings(patronId.toLowerCase());
   	}
      
       // starting service makes sure it is running
   	startService(new Intent(this, WeRewardPushService.class));
    
   	// binding service gives us the handle to call methods in target service
   	doBindService();
   }
   
   void doBindService() {
       bindService(new Intent(this, WeRewardPushService.class), mConnection, Context.BIND_AUTO_CREATE);
       // The flag is set at once, before the connection callback arrives, so onDestroy unbinds
       // even if pushService is still null.
       isPushServiceBound = true;
   }
   
   void doUnbindService() {
       if (isPushServiceBound) {
           // Detach our existing connection.
           unbindService(mConnection);
           isPushServiceBound = false;
       }
   }

   private boolean isNetworkAvailable() {
       ConnectivityManager connec = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
       NetworkInfo mobileInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
       NetworkInfo wifiInfo   = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
       NetworkInfo wimaxInfo  = connec.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
       // WiMAX is checked only when the device reports that network type; mobile and Wi-Fi are
       // null on a device without that hardware. Any network that is connected or connecting counts.
       if( wimaxInfo != null ) {
       	return((mobileInfo != null && mobileInfo.isConnectedOrConnecting()) || (wifiInfo != null && wifiInfo.isConnectedOrConnecting()) || wimaxInfo.isConnectedOrConnecting());
       }
       else {
       	return((mobileInfo != null && mobileInfo.isConnectedOrConnecting()) || (wifiInfo != null && wifiInfo.isConnectedOrConnecting()));
       }
   }

   private boolean isLocationAvailable() {
       LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
       // True when either the GPS or the network provider is enabled; only with both off is the
       // location dialog shown.
       return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
   }
   
public void writeSettings(String patronId) {
	 OutputStreamWriter out = null;
     FileOutputStream fOut  = null;
     
     try {
         // Private to the app and overwritten on each call, so the file holds only the latest ID.
         fOut = openFileOutput("publicId.dat", MODE_PRIVATE);
         out = new OutputStreamWriter(fOut);
         out.write(patronId);
         out.flush();
     } 
     catch (Exception e) {
         e.printStackTrace();
     } 
     finally {
   	  try {
   		  // The writer is closed before the underlying stream.
   		  out.close();
   		  fOut.close();
   	  } catch (IOException e1) {
   		  e1.printStackTrace();
   	  }
     }
}
   
}

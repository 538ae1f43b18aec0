package com.beltavia.wereward;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListScreen extends ListActivity {
		
	/**
	 * Page number sent with getProducts: it starts at 1, REFRESH and refreshProducts reset it to
	 * 1, and NEXT adds one with no upper bound.
	 */
	private int m_page = 1;
	/**
	 * Wraps the singleton's business list itself, so changes made to that list appear once
	 * notifyDataSetChanged runs.
	 */
	private ProductAdapter m_adapter;
	/**
	 * Placeholder image decoded once in onCreate and shown in any row whose business has no bitmap
	 * yet.
	 */
	private Bitmap ph;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean used = false;
		// Back finishes the activity and ends the whole process; returning true keeps the default
		// back handling from running as well.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
	        finish();
	        System.exit(0);
	        used = true;
		}
		else
		{
			// Every other key gets the normal ListActivity handling.
			used = super.onKeyDown(keyCode, event);
		}
		return used;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);

        // ListActivity needs this layout to hold a ListView with the id android.R.id.list, looked
        // up just below.
        setContentView(R.layout.product_list_screen);
        
        Singleton.getInstance().setPostRewardReturnToScreen(this);
        
        final ListView lv1 = (ListView) findViewById(android.R.id.list);
        
        // webview with product ads inserted as header
        WebView wv = new WebView(this);
 		// Transparent, so the list's own background shows behind the ad page.
 		wv.setBackgroundColor(Color.TRANSPARENT);
        
        final WebSettings webSettings = wv.getSettings();
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        wv.setVerticalScrollBarEnabled(false);
        
        // magic to make webview full size of screen on different devices (part 1)
 		final DisplayMetrics metrics = Singleton.getInstance().getMetrics();
 		// Initial scale follows screen density: medium gives 100 and high gives 150, which is 240
 		// dpi over the 160 dpi baseline. Any other density keeps the WebView's default scale.
 		if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
 			wv.setInitialScale(100);
 		if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH)
 			wv.setInitialScale(150);
 		// magic to make webview full size of screen on different devices (part 2)
 		wv.getSettings().setUseWideViewPort(false);
         

        // The client decides which links the web view opens itself and which become product
        // requests.
        wv.setWebViewClient(new WebViewClient() {               
        	
        	public void onPageFinished(WebView view, String url)
 	        {
 	            Log.e(this.getClass().getCanonicalName(), "onPageFinished: " + url);
 	        }
 		
        	@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
        		Log.e(this.getClass().getCanonicalName(), "URL loading: " + url);
        		
        		if (url.contains("wra://"))
        		{
                	// get the product information and return it to us
                	final WeRewardApplication wereward = (WeRewardApplication)getApplicationContext();
            		final String patronId = wereward.getPatron().getId();
            		final String productid = url.replace("wra://", "");
            		// The request and the photo download run off the UI thread; the dialog, the
            		// message and the detail screen are shown back on it.
            		new AsyncTask<Void, Void, Void>() {
            		protected Void doInBackground(Void... v) {
                	// The network request runs here on the background thread, using the patron id
                	// and product id captured on the UI thread.
                	String action = Singleton.getInstance().getWeRewardAPI().getProduct(patronId, productid);
                	
                	try{
                		// No reply at all is told as a malformed one, below.
                		JSONObject ja = new JSONObject(action == null ? "" : action);
                		// A reply lacking "status" or "errors" throws JSONException and ends in
                		// the toast below.
                		JSONObject status = ja.getJSONObject("status");
                		
                		JSONArray errors = status.getJSONArray("errors");
                		// Only the first error is shown, and the method returns before any
                		// Business is built or any screen is opened.
                		if (errors.length()>0){
                			final String msg = errors.getString(0);
                			
            	        	Log.e(this.getClass().getName(), msg);
            	        	runOnUiThread(new Runnable() {
            	        	public void run() {
            	        	// The dialog is built inside the Runnable because views may only be
            	        	// touched on the UI thread.
            	        	final AlertDialog dialog = new AlertDialog.Builder(ProductListScreen.this).create();

            				dialog.setTitle("WeReward");
            				dialog.setMessage(msg);
            				dialog.setButton("OK", new DialogInterface.OnClickListener() {
            					public void onClick(DialogInterface dialog, int which) {
            						dialog.dismiss();
            			      }
            			   });
            				dialog.setIcon(R.drawable.icon);
            			   dialog.show();
            	        	}
            	        	});
            			   
            			   return null;
            				
                		}
                		
                		// Business that is filled from the reply and handed to the detail screen.
                		Business b = new Business();
                		
                		// if there aren't any errors, we can proceed to use the product information
                		JSONObject action2 = ja.getJSONObject("product");
        				if (action2 != null){
        					// Each field falls back to "" when the key is absent or JSON null, and
        					// numbers and flags fall back to 0 or false. The same pattern repeats
        					// for each field below.
        					if (!action2.isNull("name"))
        					{
        						b.businessName = action2.getString("name");
           	 				}else{
           	 					b.businessName = "";
           	 				}
           					if (!action2.isNull("id"))
           					{
           						// The id arrives as a string and is parsed as an int.
           						b.id = Integer.parseInt(action2.getString("id"));
           	 				}else{
           	 					b.id = 0;
           	 				}
           					if (!action2.isNull("public_id"))
           					{
           						b.publicId = action2.getString("public_id");
           	 				}else{
           	 					b.publicId = "";
           	 				}
           					if (!action2.isNull("city"))
        					{
        						b.city = action2.getString("city");
           	 				}else{
           	 					b.city = "";
           	 				}
           					if (!action2.isNull("photo_url"))
        					{
           						b.photoUrl = action2.getString("photo_url");
           	 				}else{
           	 					b.photoUrl = "";
           	 				}
           					if (!action2.isNull("photo_url_small"))
        					{
           						b.photoSmall = action2.getString("photo_url_small");
           	 				}else{
           	 					b.photoSmall = "";
           	 				}
           					if (!action2.isNull("photo_url_medium"))
        					{
           						b.photoMedium = action2.getString("photo_url_medium");
           	 				}else{
           	 					b.photoMedium = "";
           	 				}
           					if (!action2.isNull("photo_url_large"))
        					{
           						b.photoLarge = action2.getString("photo_url_large");
           	 				}else{
           	 					b.photoLarge = "";
           	 				}
           					if (!action2.isNull("address1"))
        					{
           						b.address1 = action2.getString("address1");
           	 				}else{
           	 					b.address1 = "";
           	 				}
           					if (!action2.isNull("address2"))
        					{
           						b.address2 = action2.getString("address2");
           	 				}else{
           	 					b.address2 = "";
           	 				}
           					if (!action2.isNull("address3"))
        					{
           						b.address3 = action2.getString("address3");
           	 				}else{
           	 					b.address3 = "";
           	 				}
           					if (!action2.isNull("country_code"))
        					{
           						b.countryCode = action2.getString("country_code");
           	 				}else{
           	 					b.countryCode = "";
           	 				}	             				
        					if (!action2.isNull("phone"))
        					{
           						b.phone = action2.getString("phone");
           	 				}else{
           	 					b.phone = "";
           	 				}	    
        					if (!action2.isNull("state_code"))
        					{
           						b.stateCode = action2.getString("state_code");
           	 				}else{
           	 					b.stateCode = "";
           	 				}	   
        					if (!action2.isNull("zip"))
        					{
           						b.zip = action2.getString("zip");
           	 				}else{
           	 					b.zip = "";
           	 				}	   
        					if (!action2.isNull("wee_verification_message"))
        					{
           						b.verificationMessage = action2.getString("wee_verification_message");
           	 				}else{
           	 					b.verificationMessage = "";
           	 				}     								
		       				if (!action2.isNull("short_description"))
       					{
       						b.shortDescription = action2.getString("short_description");
			       		} else {
			       			b.shortDescription = "";
			       		}
		       				
        					if (!action2.isNull("wee_points"))
        					{
        						// Points are parsed as a float and then cut toward zero, so "12.9"
        						// gives 12 and "-3.5" gives -3.
        						b.points = (int) Float.parseFloat(action2.getString("wee_points"));
        					} else {
           	 					b.points = 0;
           	 				}
        					if (!action2.isNull("wee_type"))
        					{
        						b.type = action2.getString("wee_type");
        					} else {
           	 					b.type = "";
           	 				}
        					if (!action2.isNull("wee_promotional"))
        					{
        						// parseBoolean is true only for "true" in any letter case, so "1"
        						// or "yes" gives false.
        						b.promotional = Boolean.parseBoolean(action2.getString("wee_promotional"));
        					} else {
           	 					b.promotional = false;
           	 				}
        					if (!action2.isNull("latitude"))
        					{
        						b.latitude = Float.parseFloat(action2.getString("latitude"));
           	 				}else{
           	 					b.latitude = 0;
           	 				}
           					if (!action2.isNull("longitude"))
        					{
        						b.longitude = Float.parseFloat(action2.getString("longitude"));
           	 				}else{
           	 					b.longitude = 0;
           	 				}		  
        					
    						// Uses the small photo URL, or the full photo URL when the small one
    						// is empty. The download happens here on the background thread, before
    						// the detail screen opens.
    						b.photoBitmap = new BitmapFromUrl((b.photoSmall == null || b.photoSmall.length() == 0) ? b.photoUrl : b.photoSmall,40,40).getMyBitmap();

    						// Stored before the activity starts, as the row click handler also
    						// does.
    						Singleton.getInstance().setBusinessParm(b); // save for later use
    						runOnUiThread(new Runnable() {
    						public void run() {
    						Intent myIntent = new Intent(ProductListScreen.this, ProductDetailScreen.class);
    				       	ProductListScreen.this.startActivity(myIntent);
    						}
    						});
    					}
    					
                	}catch (JSONException e) {
                		Log.e(getClass().getName(), e.getMessage());
                		e.printStackTrace();
                		// Any JSON failure is shown to the user as a short toast on the UI thread.
                		runOnUiThread(new Runnable() {
                		public void run() {
                			Toast.makeText(ProductListScreen.this, "Oh no! The product could not be loaded.", Toast.LENGTH_SHORT).show();
                		}
                		});
        			}
                	return null;
            		}
            		}.execute();
	                // True consumes the link so the web view does not navigate; false lets it load
	                // the URL itself.
	                return true;
        		} else {
        			return false;
        		}

            }
        	
        	 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
 	            // Web view load errors appear as a toast carrying the error description.
 	            Toast.makeText(ProductListScreen.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
 	        }
 	    });
        wv.loadUrl("https://api.rewards-app.example/webview/product_ads");

        // The header is added before setListAdapter; older platform versions accept headers only
        // before the adapter is set. The header takes position 0 in the ListView.
        lv1.addHeaderView(wv);
        
        
        // Passes the singleton's list itself, so the clear just below empties what the adapter
        // shows.
        m_adapter = new ProductAdapter(ProductListScreen.this, R.layout.product_row, Singleton.getInstance().getActionBusinesses());
		setListAdapter(m_adapter);
		
		if ((Singleton.getInstance().getActionBusinesses() != null) && (Singleton.getInstance().getActionBusinesses().size() > 0))
			Singleton.getInstance().getActionBusinesses().clear();
        
        // Called from the UI thread, so this runs at once: it redraws the now empty list and sets
        // the "No Products" text.
        runOnUiThread(returnRes);

    	Singleton.getInstance().setProductListScreen(this);
    	ph = BitmapFactory.decodeResource(getResources(), R.drawable.chops);
        
        lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        		// getItemAtPosition goes through the header-wrapping adapter, so ListView position
        		// 1 yields the first business.
        		Business b = (Business)lv1.getItemAtPosition(position);
        		Singleton.getInstance().setBusinessParm(b);
        		Intent myIntent = new Intent(ProductListScreen.this, ProductDetailScreen.class);
		       	ProductListScreen.this.startActivity(myIntent);

		       	Singleton.showMemory();
        	}
        });
        
        try
		{
			// RejectedExecutionException means the task could not be queued; it is logged and the
			// list stays as it is.
			new RefreshProductsTask().execute();
		}catch (RejectedExecutionException e){
			e.printStackTrace();
		}

    }
    
    @Override
   	public boolean onSearchRequested()
   	{
   		// Returning false stops the search key from opening search on this screen.
   		return false;
   	}
    
    /**
     * Set by each RefreshProductsTask before it runs, then dismissed when the task ends or when
     * the screen is destroyed.
     */
    private ProgressDialog postDialog;

    /*
     * A progress dialog and an async task, for reloading the list in a background thread.
     */
    private class RefreshProductsTask extends AsyncTask<Void, Void, Long>
    {

    	@Override
    	protected void onPreExecute()
    	{
    		// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
    		// it.
    		postDialog = ProgressDialog.show(ProductListScreen.this, "Please Wait...", "Loading products...", true, false);
    		postDialog.setIcon(android.R.drawable.ic_menu_search);
    	}
    	
    	protected Long doInBackground(Void... v)
    	{
    		Patron patron;
    		// pull the patron from our application information
            final WeRewardApplication wereward = (WeRewardApplication)getApplicationContext();
    		patron = wereward.getPatron();
    		
    		// get the ID
    		String patronID = patron.getId();
    		
			// The return value is not used here; the call is made with the patron's id and the
			// current page.
			Singleton.getInstance().getWeRewardAPI().getProducts(patronID, m_page);
			
			Business a, b;
        	if (Singleton.getInstance().getActionBusinesses().size() > 0)
    		{
    			a = Singleton.getInstance().getActionBusinesses().get(0);
    			for (int i = 1; i < Singleton.getInstance().getActionBusinesses().size(); i++)
    			{
    				b = Singleton.getInstance().getActionBusinesses().get(i);
    			}
    			
    		}
			
    		// The Long result is not read by onPostExecute.
    		return 0L;
    	}
    	
    	protected void onPostExecute(Long result)
    	{
    		// Runs on the UI thread after doInBackground returns.
    		postDialog.dismiss();
			
    	}
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// A dialog still showing would leak with this screen, e.g. when it is rotated while loading.
    	if (postDialog != null) {
    		postDialog.dismiss();
    	}
    }

    /*
     * An adapter class for the result display
     * Also loads images as rendered
     */
	private class ProductAdapter extends ArrayAdapter<Business> {

		private ArrayList<Business> businesses;

		/**
		 * Keeps its own reference to the same list it hands to ArrayAdapter, and getView reads
		 * from it.
		 */
		public ProductAdapter(Context context, int textViewResourceId, ArrayList<Business> businesses) {
			super(context, textViewResourceId, businesses);
			this.businesses = businesses;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Inflates a new row only when there is no recycled view to reuse.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.product_row, null);
			}
			
			LinearLayout view = (LinearLayout)v.findViewById(R.id.row_background);
			if (view != null){
				// Alternating stripes by adapter position, which excludes the header: odd rows are
				// white and even rows are grey.
				if (position % 2 != 0) {
					view.setBackgroundColor(0xFFFFFFFF); // color white
				} else {
					view.setBackgroundColor(0xFFE4E8DC); // light grey
				}
			}
			
			Business b = businesses.get(position);
			if (b != null) {
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView st = (TextView) v.findViewById(R.id.shorttext);
				TextView pt = (TextView) v.findViewById(R.id.pointstext);
				ImageView bm = (ImageView) v.findViewById(R.id.photobitmap);
				if (tt != null) tt.setText(b.businessName);
				if (st != null) st.setText(b.shortDescription);
				if (pt != null) pt.setText(""+b.points);
				
				if (bm != null)
				{
					// Cleared first so a reused row view never keeps the previous row's image.
					bm.setImageBitmap(null);
					if (b.photoBitmap != null)
					{
						// A recycled bitmap cannot be drawn, so such a row stays blank.
						if (b.photoBitmap.isRecycled() == false)
						{
							try{
								bm.setImageBitmap(b.photoBitmap);
							}catch(RuntimeException e)
							{
								// A drawing failure is logged and the row keeps no image.
								Log.e(this.getClass().getName(), e.getMessage());
							}
						}
					}
					else
					{
						// default icon set initially
						bm.setImageBitmap(ph);
						// and we'll create load requests when the list shows
		        		try
		        		{
		        			// Each time a row without a bitmap is drawn, a new download starts, so
		        			// a row scrolled past several times can have more than one download in
		        			// flight.
		        			new DownloadListImageTask().execute(b);
		        		}catch (RejectedExecutionException e){
		        			Log.e(this.getClass().getSimpleName(), "RejectedExecutionException: " + e.toString());
		        		}
					}
				}
			}
			
			return v;
		}

	}
    
	/**
	 * Redraws the rows and sets the empty text. It touches views, so it must run on the UI thread.
	 */
	public Runnable returnRes = new Runnable()
	{
		public void run()
		{
			if (m_adapter != null) m_adapter.notifyDataSetChanged();
			TextView empty = (TextView)findViewById(android.R.id.empty);
			if (empty != null) empty.setText("No Products");
			
			Log.d(this.getClass().getSimpleName(), "--- Products screen loaded ---");
			Singleton.showMemory();
		}
	};
	
	public Runnable refreshProducts = new Runnable()
	{
		public void run() {
			// Starts again from page 1, as REFRESH does, so a page loaded with NEXT is not appended twice.
			m_page = 1;
			// AsyncTask.execute has to be called from the UI thread, so this Runnable must run
			// there.
			new RefreshProductsTask().execute();
		}
	};
	
	/*
	 * Download thread for list images
	 */
	private class DownloadListImageTask extends AsyncTask<Business, Integer, Bitmap>
	{
		/**
		 * Set in doInBackground and read in onPostExecute; each task serves exactly one business.
		 */
		Business b;
		
		protected Bitmap doInBackground(Business ... businesses)
		{
			b = businesses[0];
			// Uses the same URL choice and 40 by 40 size as the product link path.
			BitmapFromUrl bfu = new BitmapFromUrl((b.photoSmall == null || b.photoSmall.length() == 0) ? b.photoUrl : b.photoSmall,40,40);
    		return bfu.getMyBitmap();
		}
		
		protected void onPostExecute(Bitmap result)
		{
			// A null result leaves photoBitmap null, so the next draw of that row shows the
			// placeholder and starts another download.
			b.photoBitmap = result;
			// A failed download redraws nothing, so it is not started again at once.
			if (m_adapter != null && result != null) m_adapter.notifyDataSetChanged();
		}
	}

	/*
	 * There is a businesses array in the singleton
	 * We want them all to garbage collect if they are not going to be used again very soon
	 * This does that on the UI thread, which draws the rows and their bitmaps
	 */
	public void clearBizImages()
	{
		// The list is captured on the calling thread, but it is walked later on the UI thread,
		// after runOnUiThread.
		final ArrayList<Business> bizzes = Singleton.getInstance().getActionBusinesses();
		Runnable t = new Runnable()
		{
			public void run()
			{
				for (int i = 0; i < bizzes.size(); i++)
				{
					Business b = bizzes.get(i);
					if (b != null)
					{
						if (b.photoBitmap != null)
						{
							// recycle frees the pixel memory. Setting the field to null makes
							// getView treat the row as needing a fresh download.
							b.photoBitmap.recycle();
							b.photoBitmap = null;
						}
					}
				}

				// ask the system to collect the released bitmaps
				System.gc();

				
				// when we're done clearing uneeded images, update the list to show markers for requests
				if (m_adapter != null) m_adapter.notifyDataSetChanged();
			}
		};
		runOnUiThread(t);
	}
    
    /*
     * Menu creation and handler methods
     */
	static final private int REFRESH = 0;
	/**
	 * These ids serve as item ids in onCreateOptionsMenu and as cases in onOptionsItemSelected.
	 */
	static final private int NEXT = 1;
	static final private int QUIT = 2;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0,REFRESH,0,"Refresh");
		menu.add(0,NEXT,0,"More");
		menu.add(0, QUIT, 0, "Sign Off"); //sign off
		menu.findItem(REFRESH).setIcon(R.drawable.ic_menu_refresh);
		menu.findItem(NEXT).setIcon(android.R.drawable.ic_menu_more);
		menu.findItem(QUIT).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case REFRESH:
				// Goes back to page 1 and empties the list before fetching, so rows from later
				// pages disappear.
				m_page = 1;
				Singleton.getInstance().getActionBusinesses().clear();
				Singleton.getInstance().setupGPS();
				try
				{
					new RefreshProductsTask().execute();
				}catch (RejectedExecutionException e)
				{
					e.printStackTrace();
				}
				return true;
			case NEXT:
				// Asks for the next page without clearing the list.
				m_page++;
				Singleton.getInstance().setupGPS();
				try
				{
					new RefreshProductsTask().execute();
				}catch (RejectedExecutionException e)
				{
					e.printStackTrace();
				}
				return true;
			case QUIT:
				// Sign off happens only after the user confirms in this dialog.
				final AlertDialog alertDialog = new AlertDialog.Builder(ProductListScreen.this).create();

				alertDialog.setTitle("Confirm Sign Off");
				alertDialog.setMessage("Do you really want to Sign Off?");
				alertDialog.setButton("Sign Off", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// pull the patron from our application information
				       final WeRewardApplication wereward = (WeRewardApplication)getApplicationContext();
					   // Clears the patron data, opens the login screen, and finishes this screen
					   // so that back does not return to it.
					   wereward.clearPatronData();
					
					   Intent myIntent = new Intent(ProductListScreen.this, LoginScreen.class);
				       ProductListScreen.this.startActivity(myIntent);
					   ProductListScreen.this.finish();
					}
				});
				alertDialog.setButton2("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});
				alertDialog.setIcon(R.drawable.icon);
				alertDialog.show();
			      return true;
		}
		// Unknown ids return false so the default menu handling can go on.
		return false;
	}
	
}

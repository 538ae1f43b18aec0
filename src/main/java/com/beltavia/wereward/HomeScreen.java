/*
 * Shows a list of nearby businesses. The list is backed by the shared list that
 * Singleton.getNearbyBusinesses returns. Each reload runs RefreshTasks: on the UI thread it
 * recycles row bitmaps, empties the shared list and drops the banner ad; it then searches in the
 * background into a private list and appends the results back on the UI thread. getView binds each
 * row and starts a DownloadListImageTask for any missing thumbnail, which stores the bitmap on the
 * Business and redraws the list. A horizontal fling slides one row open to expose its check-in
 * button. lastIndex and the Business's bCheckinWindowIsOpen flag track that open row, and the next
 * fling or any scroll closes it.
 */
package com.beltavia.wereward;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * Serves as its own gesture listener: the detector built in onCreate calls back into onFling and
 * onScroll. The remaining callbacks only log and return false, so taps and normal scrolling still
 * reach the list.
 */
public class HomeScreen extends ListActivity  implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	private NearbyAdapter m_adapter;
	/**
	 * A fling counts as a row swipe only if it moves at least 200 pixels across, drifts less than
	 * 100 pixels up or down, and has a horizontal speed of at least 45 pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 200;
	private static final int SWIPE_MAX_OFF_PATH = 100;
	private static final int SWIPE_THRESHOLD_VELOCITY = 45;

	// sort by range or by points
	private int sortMode=0;
	/**
	 * Touches reach this detector from two places: the list's touch listener and the activity's
	 * own onTouchEvent.
	 */
	GestureDetector mGestureDetector = null;
	OnTouchListener mGestureListener = null;

	/**
	 * Each animation has fill-after set in onCreate, so a row stays slid out or back once its
	 * animation ends. rightOutAnimation opens a row and leftInAnimation closes it, both with a
	 * bounce over 500 ms.
	 */
	private Animation leftInAnimation = null;
	private Animation leftOutAnimation = null;
	private Animation rightInAnimation = null;
	private Animation rightOutAnimation = null;

	/**
	 * List position of the row slid open; -1 means no row is slid open.
	 */
	private int lastIndex = -1; // last row expanded
	/**
	 * The same ListView that getListView returns; it is looked up in onCreate after
	 * setContentView.
	 */
	private ListView lv1 = null;
	/**
	 * Decoded once in onCreate; a geo check-in compresses it to JPEG and hands the bytes on
	 * through the singleton.
	 */
	private Bitmap geoPic = null;
	/**
	 * Shown in a row's image view while that row's thumbnail is still downloading.
	 */
	private Bitmap ph; // placeholder

	/**
	 * back key exits the app
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		// finish alone would return to the previous activity; System.exit also ends the process,
		// so back leaves the whole app.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			System.exit(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home_screen);
		// Registers this instance in the shared singleton before any of the screen's work starts.
		Singleton.getInstance().setNearbyScreen(HomeScreen.this);
		Singleton.getInstance().setPostRewardReturnToScreen(HomeScreen.this);
		// The adapter wraps the singleton's list itself, not a copy. A refresh therefore reaches
		// the screen by changing that list and then calling notifyDataSetChanged.
		m_adapter = new NearbyAdapter(this, R.layout.home_biz_row, Singleton.getInstance().getNearbyBusinesses());
		setListAdapter(m_adapter);

		leftInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		leftInAnimation.setFillAfter(true);		
		leftInAnimation.setInterpolator(new BounceInterpolator());
		leftInAnimation.setDuration(500);		        
		
		leftOutAnimation =  AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		leftOutAnimation.setFillAfter(true);		
		
		rightInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		rightInAnimation.setFillAfter(true);		
		
		rightOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
		rightOutAnimation.setFillAfter(true);		
		rightOutAnimation.setInterpolator(new BounceInterpolator());
		rightOutAnimation.setDuration(500);		        
		
		geoPic = BitmapFactory.decodeResource(getResources(), R.drawable.sc);

		mGestureDetector = new GestureDetector(this, this);

		ph = BitmapFactory.decodeResource(getResources(), R.drawable.chops);

		final ImageView bannerAd = (ImageView) findViewById(R.id.bannerAd);
		// With no ad the banner is hidden. It is shown only when both the ad and its image exist;
		// an ad without an image leaves the banner as the layout set it.
		if (bannerAd != null)  {

			if (Singleton.getInstance().getAd() == null) {
				bannerAd.setVisibility(ImageView.GONE);
			} else {
				if (Singleton.getInstance().getAdImage() != null) {
					bannerAd.setImageBitmap(Singleton.getInstance().getAdImage());
					bannerAd.setVisibility(ImageView.VISIBLE);
				}
			}

			// Puts the ad's business into the selected-business slot and opens the detail screen
			// only if that slot ends up non-null. Returning false leaves the event unconsumed.
			bannerAd.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Singleton.getInstance().setBusinessParm(Singleton.getInstance().getAdBusinessParm());
					if (Singleton.getInstance().getBusinessParm() != null) {
						Intent myIntent = new Intent(HomeScreen.this, EstablishmentDetailScreen.class);
						HomeScreen.this.startActivity(myIntent);
					}
					return false;
				}
			});	

		}

		final EditText et = (EditText) findViewById(R.id.search_text);
		if (et != null) {
			// The keyboard's search action hides the keyboard and reloads; doInBackground reads
			// the field's text as the search query.
			et.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						InputMethodManager imm = (InputMethodManager) HomeScreen.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
						// AsyncTask.execute throws this exception when its executor refuses the
						// task. The exception is only printed, so the screen keeps its current
						// list.
						try {
							new RefreshTasks().execute();
						} catch(RejectedExecutionException e) {
							e.printStackTrace();
						}

					}
					return false;
				}
			});

			Singleton.showMemory();
		}

		lv1 = (ListView) findViewById(android.R.id.list);

		// Sends every list touch through the gesture detector. It returns true only when the
		// detector reports the event handled (a row swipe); otherwise the ListView still scrolls
		// and takes clicks.
		mGestureListener = new OnTouchListener() 
        {
                @Override
                public boolean onTouch(View v, MotionEvent aEvent) 
                {
                        if (mGestureDetector != null) 
                        {
                                if (mGestureDetector.onTouchEvent(aEvent)) 
                                {
                                        return true;
                                }
                        }
                        return false;
                }
        };
        lv1.setOnTouchListener(mGestureListener);

		// The tapped business travels to the detail screen through the singleton, not as an intent
		// extra.
		lv1.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Business b = (Business) lv1.getItemAtPosition(position);
				Singleton.getInstance().setBusinessParm(b);

				Intent myIntent = new Intent(HomeScreen.this, EstablishmentDetailScreen.class);
				HomeScreen.this.startActivity(myIntent);	// call page

				Singleton.showMemory();
			}
		});

		// hookup "Holla Back" button
		ImageButton hollaButton = (ImageButton)findViewById(R.id.holla_button);
		hollaButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {					
				Intent myIntent = new Intent(HomeScreen.this, HollaScreen.class);
				HomeScreen.this.startActivity(myIntent);	// call page
			}
		});

		// hookup "Refer friend" button
		ImageButton referButton = (ImageButton)findViewById(R.id.refer_button);
		referButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {					
				Intent myIntent = new Intent(HomeScreen.this, ReferScreen.class);
				HomeScreen.this.startActivity(myIntent);	// call page
			}
		});

	} // end onCreate()

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	
		// Item ids run from Menu.FIRST to Menu.FIRST + 3, and onOptionsItemSelected switches on
		// them. The sort item's title depends on sortMode when the menu is built.
		menu.add(0, Menu.FIRST, 0, "Map");
		if(sortMode == 0) {
			menu.add(0, Menu.FIRST + 1, 0, "Sort By Range");
		} else {
			menu.add(0, Menu.FIRST + 1, 0, "Sort By Points");
		}

		menu.add(0, Menu.FIRST + 2, 0, "Refresh");
		menu.add(0, Menu.FIRST + 3, 0, "Sign Off");

		// add icons
		menu.findItem(Menu.FIRST).setIcon(android.R.drawable.ic_menu_mapmode);
		menu.findItem(Menu.FIRST + 1).setIcon(android.R.drawable.ic_menu_compass);
		menu.findItem(Menu.FIRST + 2).setIcon(R.drawable.ic_menu_refresh);
		menu.findItem(Menu.FIRST + 3).setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{	
		switch (item.getItemId())
		{
			// Hides the keyboard and reloads, the same as the search action in onCreate.
			case 0:
				// if text field exists, hide the keyboard
				final EditText et = (EditText) findViewById(R.id.search_text);
				if (et != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);				
				}

				try {
					new RefreshTasks().execute();
				} catch(RejectedExecutionException e) {
					e.printStackTrace();
				}

				break;

			// show the map view
			case Menu.FIRST:
				// Each coordinate is sent as a String built by concatenation; for example, 40.7
				// becomes "40.7".
				Intent mapIntent = new Intent(this, MapViewScreen.class);

				mapIntent.putExtra("latitude", "" + Singleton.getInstance().getLatitude()); 
				mapIntent.putExtra("longitude", "" + Singleton.getInstance().getLongitude()); 

				// launch the map view with a bubble for each location
				startActivityForResult(mapIntent, 0);

				break;

			case Menu.FIRST + 1:
				// setupGPS is called on the singleton before the search runs.
				Singleton.getInstance().setupGPS();

				// if text field exists, hide the keyboard
				final EditText et3 = (EditText) findViewById(R.id.search_text);
				if (et3 != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et3.getWindowToken(), 0);				
				}

				// The title and sortMode are switched before the reload, which reads sortMode.
				if(sortMode == 0) {
					// After this branch, sortMode is 1, so doInBackground passes true as the last
					// argument to search. The other branch sets it back to 0, which passes false.
					item.setTitle("Sort by Points");
					item.setIcon(android.R.drawable.ic_menu_search);
					sortMode = 1;
				} else {
					item.setTitle("Sort by Range");
					item.setIcon(android.R.drawable.ic_menu_compass);
					sortMode = 0;	
				}

				try {
					new RefreshTasks().execute();
				} catch(RejectedExecutionException e) {
					e.printStackTrace();
				}

				break;

			// refresh the list
			case Menu.FIRST + 2:
				// Unlike the cases that break and fall through to return false, this case returns
				// true.
				Singleton.getInstance().setupGPS();

				try {
					new RefreshTasks().execute();
				} catch(RejectedExecutionException e) {
					e.printStackTrace();
				}
				return true;

				// clear patron and signoff
			case Menu.FIRST + 3:
				// Confirming clears the patron data held by the application object, opens the
				// login screen and finishes this screen. "No" only closes the dialog.
				AlertDialog alertDialog = new AlertDialog.Builder(HomeScreen.this).create();
				alertDialog.setTitle("Confirm Sign Off");		
				alertDialog.setMessage("Do you really want to Sign Off?");
				alertDialog.setButton("Sign Off", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						WeRewardApplication wereward = (WeRewardApplication)getApplicationContext();
						wereward.clearPatronData();
						Intent myIntent = new Intent(HomeScreen.this, LoginScreen.class);
						HomeScreen.this.startActivity(myIntent);
						HomeScreen.this.finish();
						return;
					}
				});
				alertDialog.setButton2("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {			
						return;
					} }); 
				alertDialog.setIcon(R.drawable.icon);
				alertDialog.show();		

				return true;

		}
		return false;
	}





	/*
	 * The following method is intended to override the default Android Search and redirect
	 * it to hide the device keyboard properly.
	 * 
	 * @see android.app.Activity#onSearchRequested()
	 */
	public boolean onSearchRequested()
	{
		// An empty search field returns false and nothing reloads. A filled field hides the
		// keyboard before reloading. If the layout has no search field, the reload runs with an
		// empty query.
		final EditText et = (EditText) findViewById(R.id.search_text);
		if (et != null) {
			if (et.getEditableText().toString().length() > 0) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			}
			else
				return false;
		}
		
		try {
		new RefreshTasks().execute();
		} catch(RejectedExecutionException e) {
			e.printStackTrace();
		}
		
		return true;
	}	

	/**
	 * recycles the bitmaps of the nearby businesses; when async is true, later on the UI thread,
	 * which draws the rows and their bitmaps
	 */
	public void clearBizImages(Boolean async) {
		// This is the adapter's backing list, so recycling the bitmaps here affects rows that may
		// still be on screen.
		final ArrayList<Business> bizzes = Singleton.getInstance().getNearbyBusinesses();

		Thread t = new Thread() {
			public void run() {

				// clean up image data
				// bitmaps should be recycled before removed from the adapter
				// so that their memory is released
				for(int i=0; i<bizzes.size(); i++) {
					// Null entries are skipped. Each bitmap is recycled to free its pixel memory
					// and then set to null, so the next getView for that row sees null and
					// downloads it again.
					Business b = bizzes.get(i);
					if (b == null)
						continue;
					if (b.photoBitmap != null) {
						b.photoBitmap.recycle();
						b.photoBitmap = null;
					}
				}

				// Only asks the VM to collect; it does not guarantee that memory is freed.
				System.gc();

				// Redraws the rows so that none of them is left pointing at a recycled bitmap.
				if (m_adapter != null) {
					m_adapter.notifyDataSetChanged();
				}
			}
		};
		// run() executes the body on the calling thread; runOnUiThread posts it to the UI thread.
		if (async == true) {
			// RefreshTasks.onPreExecute passes false, so the recycling finishes on the UI thread
			// before the list is cleared.
			runOnUiThread(t);
		} else {
			t.run();
		}
	};

	/**
	 * A reload wrapped as a Runnable, so code holding this screen can post it; it belongs on the
	 * UI thread, where AsyncTask.execute is meant to be called.
	 */
	public Runnable refreshEstablishments = new Runnable() {
		public void run() {
			new RefreshTasks().execute();
		}
	};

	public Runnable setUserAvatar = new Runnable() {
		public void run() {
			ImageView avatar = (ImageView)findViewById(R.id.useravatar);
			TextView points =  (TextView)findViewById(R.id.points_text);
			TextView rewards =  (TextView)findViewById(R.id.rewards_text);
			LinearLayout li =  (LinearLayout)findViewById(R.id.avatarbackground);
			if (li != null) {				
				// draw the avatar background
				Bitmap bm = Bitmap.createBitmap(81, 81, Bitmap.Config.ARGB_8888);
				// Paint fills by default, and the rectangle runs past the 81-pixel edges and is
				// clipped, so the whole bitmap becomes one solid colour behind the avatar.
				Canvas c = new Canvas(bm);
				Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setColor(0xFFC3CB7A);
				p.setStrokeWidth(2);
				c.drawRect(0, 0, 83, 83, p);
				BitmapDrawable bd = new BitmapDrawable(bm);
				li.setBackgroundDrawable(bd);
			}
			
			// set the patron avatar
			if (Singleton.getInstance().getPatronBitmap() != null) {
				// A recycled bitmap cannot be drawn, so it is skipped. Any RuntimeException from
				// setting the image is logged instead of ending the runnable.
				if (Singleton.getInstance().getPatronBitmap().isRecycled() == false) {
					try {
						avatar.setImageBitmap(Singleton.getInstance().getPatronBitmap());
					} catch(RuntimeException e) {
						Log.e(getClass().getName(), e.getMessage());
					}
				}
			}
			
			// set points
			if (points != null) {
				// Groups thousands; for example, a balance of 12345 is shown as "12,345".
				NumberFormat formatter = new java.text.DecimalFormat("#,###");
				String s = formatter.format(Singleton.getInstance().getCurrentBalance());
				points.setText(s);
			}
			
			// set rewards
			if (rewards != null) {
				// Shown as approved/pending with no number formatting; for example, 3 approved and
				// 1 pending gives "3/1".
				rewards.setText(Singleton.getInstance().getTotalApproved() + "/" +
						Singleton.getInstance().getTotalPending());
			}
		}
	};

	/**
	 * Posting this re-inflates the home layout as the content view.
	 */
	public Runnable doScreenLoad = new Runnable() {
		public void run() {
			setContentView(R.layout.home_screen);
		}
	};

	/**
	 * Meant to run on the UI thread once a load is finished. It redraws the list, sets the
	 * empty-list text, shows the banner when both an ad and its image are present, and shows the
	 * user's address when one is known.
	 */
	public Runnable returnRes = new Runnable() {
		public void run() {

			if (m_adapter != null) {
				m_adapter.notifyDataSetChanged();
			}

			TextView empty = (TextView)findViewById(android.R.id.empty);
			if (empty != null) {
				empty.setText("No Nearby Businesses");
			}

			// A load that brought an ad shows it on the banner, as onCreate does.
			ImageView bannerAd = (ImageView) findViewById(R.id.bannerAd);
			if (bannerAd != null && Singleton.getInstance().getAd() != null && Singleton.getInstance().getAdImage() != null) {
				bannerAd.setImageBitmap(Singleton.getInstance().getAdImage());
				bannerAd.setVisibility(ImageView.VISIBLE);
			}

			TextView whereAmI =  (TextView)getWindow().findViewById(R.id.android_where_you_at_text);
			if(Singleton.getInstance().getUserAddress()!= null){
				whereAmI.setText(Singleton.getInstance().getUserAddress());
			}

			Log.d(getClass().getSimpleName(), "--- Home screen loaded ---");
			Singleton.showMemory();
		}
	};

	/**
	 * Shared by RefreshTasks and onDestroy. Each reload replaces it with a new dialog.
	 */
	private ProgressDialog postDialog;

	@SuppressWarnings("unchecked")
	private class RefreshTasks extends AsyncTask<Void, Void, Void> {

		// filled on the background thread, handed to the adapter's list on the UI thread
		ArrayList<Business> found = new ArrayList<Business>();

		/**
		 * onPreExecute runs on the UI thread before the search, so the list empties and the dialog
		 * appears before any network work starts.
		 */
		@Override
		protected void onPreExecute() {
			// The two final arguments make the dialog indeterminate and not cancelable, so the
			// user waits until onPostExecute dismisses it.
			postDialog = ProgressDialog.show(HomeScreen.this, "Please Wait...", "Loading nearby businesses...", true, false);
			postDialog.setIcon(android.R.drawable.ic_menu_search);
			// The bitmaps are recycled synchronously while the businesses are still in the list;
			// clearing the list first would leave nothing to recycle.
			clearBizImages(false);
			Singleton.getInstance().getNearbyBusinesses().clear();
			// The positions that lastIndex refers to no longer exist once the list is emptied.
			lastIndex = -1;
			if (m_adapter != null) {
				m_adapter.notifyDataSetChanged();
			}

			// The banner is hidden, and the ad and its recycled image are dropped only when the
			// banner view exists. doInBackground clears the ad fields again in every case.
			final ImageView iv = (ImageView) findViewById(R.id.bannerAd);
			if (iv != null) {
				iv.setVisibility(ImageView.GONE);
				Singleton.getInstance().setAd(null);
				if (Singleton.getInstance().getAdImage() != null) {
					Singleton.getInstance().getAdImage().recycle();
					Singleton.getInstance().setAdImage(null);
				}
			}
			return;
		}

		@Override
		protected Void doInBackground(Void... args0) {

			// Runs on the background thread; the patron id comes from the application object.
			WeRewardApplication wereward = (WeRewardApplication)getApplicationContext();
			String patronId = wereward.getPatron().getId();

			final EditText et = (EditText) findViewById(R.id.search_text);
			// clear the current ad and selection
			Singleton.getInstance().setAd(null);
			// The ad, ad business, ad image and selected business are reset before the search.
			// returnRes and the banner touch handler later read these values.
			Singleton.getInstance().setAdBusinessParm(null);
			Singleton.getInstance().setAdImage(null);
			Singleton.getInstance().setBusinessParm(null);
			// The query is empty when there is no search field, otherwise it is the field's text.
			// The last argument is true only when sortMode is 1.
			if (et == null) {
				Singleton.getInstance().getWeRewardAPI().search(patronId, found, 20, 2, "", "", (sortMode==1));
			} else {
				Singleton.getInstance().getWeRewardAPI().search(patronId, found, 20, 2, "", et.getEditableText().toString(), (sortMode==1));
			}

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			// Results are added to the shared list only here, on the UI thread, and then the list
			// is redrawn.
			Singleton.getInstance().getNearbyBusinesses().addAll(found);
			if (m_adapter != null) {
				m_adapter.notifyDataSetChanged();
			}
			postDialog.dismiss();

			return;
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
	 * Great-circle distance in miles (haversine formula)
	 */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		// Haversine formula with the earth's radius in miles. Example: two points one degree of
		// latitude apart give dLat = 0.017453 rad, a ≈ 7.615e-5 and c ≈ 0.017453, so the result is
		// about 69.09 miles.
		double earthRadius = 3958.75;
		double dLat = Math.toRadians(lat2-lat1);
		double dLng = Math.toRadians(lng2-lng1);
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
		Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
		Math.sin(dLng/2) * Math.sin(dLng/2);
		// The atan2 form stays accurate for very short distances, such as the 0.25-mile check-in
		// limit in getView.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		return earthRadius * c;
	}

	// updates the totals on the UI thread
	public void setNewTotals(final int balance, final int approved, final int pending)  {

			// Can be called from any thread, because the view updates are posted to the UI thread.
			// The "#,###,##0" pattern always prints at least one digit; for example, 1234567
			// becomes "1,234,567" and 0 becomes "0". Unlike setUserAvatar, it also formats
			// approved and pending.
			final NumberFormat formatter = new java.text.DecimalFormat("#,###,##0");
			// update display
			Runnable setNewVars = new Runnable() {
				public void run() {

					TextView points = (TextView)findViewById(R.id.points_text);
					if (points != null) {
						points.setText(formatter.format(balance));	
					}
					TextView rewards = (TextView)findViewById(R.id.rewards_text);
					if (rewards != null) {
						rewards.setText(formatter.format(approved) + "/" +
	                                formatter.format(pending));
					}
				}
			};			
	                         
            this.runOnUiThread(setNewVars);				        	
		}

	private class NearbyAdapter extends ArrayAdapter<Business> {

		/**
		 * The same list object that was passed to super, so businesses.get reads the singleton's
		 * list directly.
		 */
		private ArrayList<Business> businesses;

		public NearbyAdapter(Context context, int textViewResourceId, ArrayList<Business> businesses) {
			super(context, textViewResourceId, businesses);
			this.businesses = businesses;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Prints at most one decimal place; for example, 12.34 miles is shown as "12.3" and
			// 3.0 as "3".
			NumberFormat formatter = new java.text.DecimalFormat("###,###,###.#");

			View v = convertView;
			// A recycled row view comes back as convertView. Every field below is therefore set
			// again for each position, including the image and the click listener.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.home_biz_row, null);
			}

			// Rows alternate between two background colours by even or odd position.
			final LinearLayout view = (LinearLayout) v.findViewById(R.id.row_background);
			if (view != null) {
				if (position % 2 == 0) {
					view.setBackgroundColor(0xFFFFFFFF);
				} else {
					view.setBackgroundColor(0xFFE4E8DC);
				}
			}

			// Guards against a position past the end of the list, which can happen while a refresh
			// is clearing it.
			if (position <= businesses.size()-1) {
				final Business b = businesses.get(position);
				if (b != null) {
					// A reused view may still hold a fill-after slide from the row it showed
					// before; clearing it draws the row closed.
					view.clearAnimation();
					TextView tt = (TextView) v.findViewById(R.id.toptext);
					TextView dt = (TextView) v.findViewById(R.id.distancetext);
					TextView pt = (TextView) v.findViewById(R.id.pointstext);
					TextView st = (TextView) v.findViewById(R.id.simplepointstext);
					ImageView bm = (ImageView) v.findViewById(R.id.photobitmap);
					LinearLayout li =  (LinearLayout)v.findViewById(R.id.rewardimage);
					ImageView ci = (ImageView) v.findViewById(R.id.clock);
					ImageView hi = (ImageView) v.findViewById(R.id.highlight);
					ImageButton cb = (ImageButton)v.findViewById(R.id.geo_checkin_button);
					if (cb != null) {
						// The listener is replaced on each bind so that it captures the business
						// for this position, not the one the view showed before.
						cb.setOnClickListener(new OnClickListener() {	
							public void onClick(View clickedView) {						
								// An open row does a geo check-in, but only within 0.25 miles of
								// the business. For example, a distance of 0.3 shows the alert and
								// returns. A closed row opens the detail screen instead.
								if (b.bCheckinWindowIsOpen == true) {
									double distance = distance(Singleton.getInstance().getLatitude(), Singleton.getInstance().getLongitude(), b.latitude, b.longitude);
									Log.w(getClass().getSimpleName(), "(" + b.latitude + "," + b.longitude + ")"); 
									Log.w(getClass().getSimpleName(), "Distance: " + distance);
							        // show alert of distance rule
									if(distance > 0.25) {
										// The button runs as soon as the user is more than 0.25
										// miles away; the alert closes itself on OK.
										final AlertDialog alertDialog = new AlertDialog.Builder(HomeScreen.this).create();
										alertDialog.setTitle("WeReward");		
										alertDialog.setMessage("You are not close enough to this location to complete a simple checkin.");
										alertDialog.setButton("OK", new DialogInterface.OnClickListener() {				
											public void onClick(DialogInterface dialog, int which) {			
												alertDialog.cancel();
												return;
											} }); 	
										alertDialog.setIcon(R.drawable.icon);
										alertDialog.show();					        
										return;
									}
									Intent myIntent = new Intent(HomeScreen.this, PostClaimScreen.class);
									// The stored photo is compressed to JPEG at quality 100. The
									// bytes and the business go to the claim screen through the
									// singleton, and the intent carries only the "geoCheckin"
									// flag.
									ByteArrayOutputStream bytes = new ByteArrayOutputStream();
									geoPic.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
									myIntent.putExtra("geoCheckin", "yes");
									Singleton.getInstance().setBusinessParm(b);
									Singleton.getInstance().setJPEG(bytes.toByteArray());
									try {
										bytes.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
									HomeScreen.this.startActivity(myIntent);	// call page
									
								} else {
									Singleton.getInstance().setBusinessParm(b);
									Intent myIntent = new Intent(HomeScreen.this, EstablishmentDetailScreen.class)	;
									HomeScreen.this.startActivity(myIntent);	// call page
								}
								Singleton.showMemory();								
							}
						});
					}
					if (hi != null) {
						// The highlight is shown only when the business is enhanced and an ad
						// business is currently set.
						if(b.wee_enhanced == true && Singleton.getInstance().getAdBusinessParm() != null){
							hi.setVisibility(ImageView.VISIBLE);
						} else {
							hi.setVisibility(ImageView.INVISIBLE);						
						}
					}
					if (ci != null) {
						// The clock appears only for a business with zero points and noPromo
						// false.
						if (b.points == 0 && b.noPromo == false) {
							ci.setVisibility(View.VISIBLE);
						} else {
							ci.setVisibility(View.INVISIBLE);
						}
					}
					if (tt != null) {
						tt.setText(b.businessName);
					}
					if (dt != null) {
						String s = formatter.format(b.distance);
						dt.setText(s + " " + "miles");
					}
					if (li != null) {
						// The promotional flag decides which reward background the row shows.
						if (b.promotional == false) {
							li.setBackgroundResource(R.drawable.reward_amount_back);
						} else {
							li.setBackgroundResource(R.drawable.reward_checkin_only);
						}
					}
					if (pt != null) {
						pt.setText("" + b.points);
					}
					if (st != null) {
						st.setText("" + b.simplePoints);
					}
					if (bm != null) {
						// Cleared first so that a reused view never shows the previous row's
						// photo.
						bm.setImageBitmap(null);
						// if not bitmap, download
						if (b.photoBitmap == null) {
							// Until a result arrives, each redraw of this row starts another
							// download; DownloadListImageTask keeps only the first bitmap that
							// lands.
							bm.setImageBitmap(ph); // placeholder
							try {
								new DownloadListImageTask().execute(b);
							} catch(RejectedExecutionException e) {
								e.printStackTrace();
							}
						} else {
							// A bitmap recycled by clearBizImages is left undrawn, and the image
							// stays cleared.
							if (b.photoBitmap.isRecycled() == false) {
								try {
									bm.setImageBitmap(b.photoBitmap);
								} catch(RuntimeException e) {
									Log.e(getClass().getName(), e.getMessage());
								}
							}
						}
					}
				}
			}
			return v;
		}
	}

	/****************************************************************************************
	 * 
	 * Asynchronous, main-UI-thread-safe retrieval of thumbnail images
	 *  
	 */
	private class DownloadListImageTask extends AsyncTask<Business, Integer, Bitmap> {
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
		 * the value is visible on the UI thread.
		 */
		Business b;

		@Override
		protected Bitmap doInBackground(Business... parm) {
			String url = parm[0].photoSmall;
			b = parm[0];
			// Tries the small photo URL first, with the same size arguments as the fallback below.
			Bitmap bitmap = (new BitmapFromUrl(url, 40, 40)).getMyBitmap();
			// handle null result: fall back to the full photo, still off the UI thread
			if (bitmap == null) {
				bitmap = (new BitmapFromUrl(b.photoUrl, 40, 40)).getMyBitmap();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			if (b.photoBitmap == null) {
				// Only the first result for a business is stored; a later task finds photoBitmap
				// set and drops its bitmap. A null result leaves the field null, so a later
				// getView tries again.
				b.photoBitmap = result;
				// neither the thumbnail nor the full photo could be had
				if (result == null){
					Log.e(getClass().getSimpleName(), "missing bitmap: " + b.photoUrl);
					Log.e(getClass().getSimpleName(), "missing bitmap: " + b.photoSmall);
					Log.e(getClass().getSimpleName(), "missing bitmap: " + b.photoMedium);
					Log.e(getClass().getSimpleName(), "missing bitmap: " + b.photoLarge);
				}
				// A failed download redraws nothing, so it is not started again at once.
				if (m_adapter != null && result != null) {
					m_adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public void onLongPress(MotionEvent e) {
		Log.d(getClass().getCanonicalName(), " --- onLongPress --- ");
	}

	/**
	 * Returning false passes the down event on to the list, so it can still scroll and take
	 * clicks. The detector keeps tracking the gesture and reports a fling when the finger lifts.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		Log.d(getClass().getCanonicalName(), " --- onDown --- ");
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try {
			Log.d(getClass().getCanonicalName(), " --- onFling --- ");

			// dX is positive for a left-to-right fling. dY is measured only to reject flings that
			// stray too far vertically.
			float dX = e2.getX() - e1.getX();

			float dY = e1.getY() - e2.getY();

			// Example: dX 250, dY 30 and a velocity of 500 pass all three tests; dX 150 fails the
			// distance test, and the fling goes to the list unhandled.
			if (Math.abs(dY) < SWIPE_MAX_OFF_PATH && Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY && Math.abs(dX) >= SWIPE_MIN_DISTANCE) {

				// The row is found from the point where the fling started. A start outside any row
				// gives an invalid position, getItemAtPosition returns null, and the fling is left
				// unhandled.
				int row = lv1.pointToPosition((int) e1.getX(), (int) e1.getY());
				Log.e(getClass().getCanonicalName(), "Row: (" + row + ")");

				Business b1 = (Business) lv1.getItemAtPosition(row);
				if (b1 == null) {
					return false;
				}
				
				// lastIndex stores adapter positions, while getChildAt takes the index among the
				// rows on screen, so the first visible position is subtracted.
				int adapterIndex = getListView().pointToPosition((int) e1.getX(), (int)e1.getY());
				int firstViewItemIndex = getListView().getFirstVisiblePosition();
				// lastIndex stores the adapter position; viewIndex is the child index (position
				// among on-screen rows). With first visible 10 and adapter index 13, viewIndex is 3.
				int viewIndex = adapterIndex - firstViewItemIndex;
				LinearLayout rowBackground = (LinearLayout) getListView().getChildAt(adapterIndex - firstViewItemIndex).findViewById(R.id.row_background);
				
				if (lastIndex != adapterIndex && lastIndex != -1) {
					// A different row that is already open is slid closed first, but only while it
					// is still on screen, so at most one row is open.
					View oldRow = getListView().getChildAt(lastIndex - firstViewItemIndex);
					Business b0 = (Business) lv1.getItemAtPosition(lastIndex);
					if (oldRow != null) {
						if (b0.bCheckinWindowIsOpen == true) {
							LinearLayout ll1 = (LinearLayout) oldRow.findViewById(R.id.row_background);
							if (ll1 != null) {
								ll1.clearAnimation();
								ll1.startAnimation(leftInAnimation);
								b0.bCheckinWindowIsOpen = false;
								Log.e(getClass().getSimpleName(), "Alt Close: " + viewIndex);
							}
						}
					}
				}
				// left to right fling opens the row, right to left closes it
				if (dX > 0) {
					if (rowBackground != null && b1 != null) {	
						if (b1.bCheckinWindowIsOpen == false) {
							// Opens the row only if it is closed. lastIndex then remembers it for
							// the next fling or scroll.
							rowBackground.startAnimation(rightOutAnimation);
							b1.bCheckinWindowIsOpen = true;
							lastIndex = adapterIndex;
						}
					}
				} else {
					if (rowBackground != null && b1 != null) {
						Log.e(getClass().getCanonicalName(), "biz: " + b1.businessName);
						// Closes the row only if it is open, and resets lastIndex to -1.
						if (b1.bCheckinWindowIsOpen == true) {
							b1.bCheckinWindowIsOpen = false;
							rowBackground.startAnimation(leftInAnimation);
							lastIndex = -1;
							Log.e(getClass().getSimpleName(), "Close: " + viewIndex);
						} 
					}
				}
			} else {
				return false;
			}
		} catch(NullPointerException ex) {
			Log.e(getClass().getCanonicalName(), "onFling: " + ex.getMessage());
			return false;
		}
		// Returning true means the list's touch listener consumes the event.
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		Log.d(getClass().getCanonicalName(), " --- onScroll --- ");
		if (lastIndex != -1) {
			// lastIndex is always reset when the list is cleared, so it indexes the current list.
			// The open row is closed only if it is still on screen.
			Business b1 = Singleton.getInstance().getNearbyBusinesses().get(lastIndex);
			View oldRow = getListView().getChildAt(lastIndex - getListView().getFirstVisiblePosition());
			if (oldRow != null && b1 != null) {
				if (b1.bCheckinWindowIsOpen == true) {
					LinearLayout ll1 = (LinearLayout) oldRow.findViewById(R.id.row_background);
					if (ll1 != null) {
						b1.bCheckinWindowIsOpen = false;
						Log.e(getClass().getSimpleName(), "Scroll Close: " + lastIndex);
						lastIndex = -1;
						ll1.startAnimation(leftInAnimation);
					}
				}
			}
		}
		// Returns false, so the list scrolls as normal even when it has just closed a row.
		return false;	
	}

	@Override
	public void onShowPress(MotionEvent e) {
		Log.d(getClass().getCanonicalName(), " --- onShowPress --- ");
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Log.d(getClass().getCanonicalName(), " --- onSingleTapUp --- ");
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		Log.d(getClass().getCanonicalName(), " --- onDoubleTap --- ");
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		Log.d(getClass().getCanonicalName(), " --- onDoubleTapEvent --- ");
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		Log.d(getClass().getCanonicalName(), " --- onSingleTapConfirmed --- ");
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Receives touches that no view consumed. They also go to the detector, whose result is
		// ignored.
		Log.d(getClass().getCanonicalName(), " --- onTouchEvent --- ");	
		mGestureDetector.onTouchEvent(me);
		return super.onTouchEvent(me);
	}
}

/*
 * Shows one reward's details, reading the reward from the Singleton's reward parameter and its
 * status from the launching intent's "rewardType" extra. onCreate fills the labels and
 * backgrounds, picks a pending, approved or declined presentation, and starts DownloadImageTask to
 * load the reward photo into the image view. The follow button runs SendFollowTask, which calls
 * the API's follow with the business's Twitter id behind a progress dialog; that dialog's field is
 * shared with onDestroy. The options menu offers a logoff that clears patron data and opens the
 * login screen.
 */
package com.beltavia.wereward;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.RejectedExecutionException;

public class RewardDetailScreen extends Activity {
	
    /**
     * Twitter counts as linked only when the patron's Twitter id is present and is not the string
     * "0", so a "0" id is handled the same as no id.
     */
    private boolean isTwitterEnabled() {
    	WeRewardApplication wereward = (WeRewardApplication) getApplicationContext();
        return wereward.getPatron().getTwitterId() != null && !wereward.getPatron().getTwitterId().equals("0");
    }

    
    @Override
    // for the back button
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back calls Singleton.gc() before finishing, and returning true keeps the default back
        // handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Singleton.gc();
        	finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
	    // the app_title layout to become the custom title.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
	    setContentView(R.layout.reward_detail_screen);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

	    TextView desc = (TextView) findViewById(R.id.claim_description);
    	desc.setText(Singleton.getInstance().getRewardParm().business.businessName);

    	TextView approvedDesc = (TextView) findViewById(R.id.approved_description);
    	TextView comment = (TextView) findViewById(R.id.comment_description);
    	TextView commentHeader = (TextView) findViewById(R.id.comment_header);
	    TextView pt = (TextView) findViewById(R.id.point_total);
	    ImageView checkmark = (ImageView) findViewById(R.id.checkmark);
	    LinearLayout li = (LinearLayout) findViewById(R.id.main_back);
	    LinearLayout rb = (LinearLayout) findViewById(R.id.reward_background);
	    final ImageButton challengeButton = (ImageButton) findViewById(R.id.challenge_button);
	    final ImageButton followButton = (ImageButton) findViewById(R.id.twitter_follow_button);
	    
        // Type 2 marks a product reward; every other type goes on to the promotional check.
        if (Singleton.getInstance().getRewardParm().type == 2)
        {
        	// this is a product reward
        	rb.setBackgroundResource(R.drawable.product_amount_back);
        } else {
    		// Only an explicit false gets the amount background, while null and true both get the
    		// check-in-only one; testing for null first avoids unboxing a null Boolean.
    		if (Singleton.getInstance().getRewardParm().promotional != null && Singleton.getInstance().getRewardParm().promotional == false)
        	{
        		rb.setBackgroundResource(R.drawable.reward_amount_back);
        	} else {
        		rb.setBackgroundResource(R.drawable.reward_checkin_only);
        	}
        }

    	pt.setText(""+Singleton.getInstance().getRewardParm().point_value);

		Bundle extras = getIntent().getExtras();
	    if (extras != null) {
			// A bundle without "rewardType" makes getInt return 0, so it shows the pending layout;
			// values other than 0, 1 or 2 keep the layout's defaults.
			int objectType = extras.getInt("rewardType");

            switch(objectType)
            {
            case 0: // pending
            	Date d = Singleton.getInstance().getRewardParm().auto_approve_on;
            	Log.i(getClass().getSimpleName(), "Approve on " + d);
            	// The auto-approve date is formatted in the device locale's short date style.
            	String s = "Your submission will be manually approved or rejected by " + 
            		DateFormat.getDateInstance(DateFormat.SHORT).format(d) + ". If it is not reviewed by that time it will be automatically approved.";
            	comment.setText(s);
            	checkmark.setImageResource(R.drawable.clock_new_rw);
            	approvedDesc.setText("Pending");
            	challengeButton.setVisibility(View.INVISIBLE);
            	break;
            // Approved keeps the layout's default checkmark and label text; only the comment
            // changes and the challenge button is hidden.
            case 1: // approved
        		comment.setText(Singleton.getInstance().getRewardParm().approved_reason);
        		challengeButton.setVisibility(View.INVISIBLE);
        		break;
            // Declined is the only status that leaves the challenge button visible, and it hides
            // follow instead; 0xffcc3333 is an opaque red in ARGB, used for both the header and
            // the label.
            case 2: // declined
            	comment.setText(Singleton.getInstance().getRewardParm().reject_reason);
            	checkmark.setImageResource(R.drawable.declined_x_rw);
            	li.setBackgroundResource(R.drawable.reward_declined_back);
            	commentHeader.setTextColor(0xffcc3333);
            	approvedDesc.setText("Declined!");
            	approvedDesc.setTextColor(0xffcc3333);
            	followButton.setVisibility(View.INVISIBLE);
            	break;
            }
	    }

	    // execute throws RejectedExecutionException when the executor refuses the task; catching
	    // it lets the screen open without the photo.
	    try {
			new DownloadImageTask().execute(Singleton.getInstance().getRewardParm());
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
		
	    followButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
		    	// Disabling the button before starting the task keeps repeated taps from queuing
		    	// extra follow calls; nothing here enables it again.
		    	followButton.setEnabled(false);
				new SendFollowTask().execute(Singleton.getInstance().getRewardParm());
	        }
	    });
	    
	    challengeButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	Intent myIntent = new Intent(RewardDetailScreen.this, ChallengeScreen.class);
	        	RewardDetailScreen.this.startActivity(myIntent);
	        }
	    });

	    // Follow stays disabled unless the patron has linked Twitter and the reward's business has
	    // Twitter enabled; this runs after the declined case may already have hidden the button.
	    if (!isTwitterEnabled() || !Singleton.getInstance().getRewardParm().business.twitterEnabled) {
	    	followButton.setEnabled(false);
	    }

	}

	/**
	 * SendFollowTask and onDestroy share this field, so the dialog can be dismissed if the screen
	 * goes away mid-request.
	 */
	private ProgressDialog postDialog;

	private class SendFollowTask extends AsyncTask<Reward, Void, Void> {

		Reward reward;
		
		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and cannot be cancelled, so the user waits until the
			// follow call returns.
			postDialog = ProgressDialog.show(RewardDetailScreen.this, "Please Wait...","Following on Twitter...",true,false);
			postDialog.setIcon(R.drawable.icon);
		}
		
		@Override
		protected Void doInBackground(Reward... rewards) {

			reward = rewards[0];
	   		// This runs on a worker thread, and the twitterId is turned into a string by
	   		// concatenation.
	   		Singleton.getInstance().getWeRewardAPI().follow(""+reward.business.twitterId);

	   		return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			postDialog.dismiss();
		}
	}

	
	private class DownloadImageTask extends AsyncTask<Reward, Integer, Bitmap> {
		
	     protected Bitmap doInBackground(Reward... parm) {
	    	 String url = parm[0].photo_url;
	         // The photo is requested at 153 by 195, and the resulting Bitmap goes to
	         // onPostExecute on the UI thread.
	         return new BitmapFromUrl(url, 153, 195).getMyBitmap();
	     }

	     protected void onPostExecute(Bitmap result) {
	    	 ImageView image = (ImageView) findViewById(R.id.reward_image);
	    	 // The result is applied as returned, even when the download produced null.
	    	 image.setImageBitmap(result);
	     }
	 }
	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The id Menu.FIRST+1 is the key that onOptionsItemSelected matches on.
    	menu.add(Menu.NONE, Menu.FIRST +1 , Menu.NONE, "Logoff");
    	menu.findItem(Menu.FIRST+1).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case Menu.FIRST+1:
        	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    		alertDialog.setTitle("Confirm Logoff");
    		alertDialog.setMessage("Do you really want to logoff?");
    		alertDialog.setButton("Logoff",new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				WeRewardApplication wereward = (WeRewardApplication) getApplicationContext();
    		    	// Patron data is cleared before LoginScreen starts, and finish removes this
    		    	// screen from the back stack.
    		    	wereward.clearPatronData();
    			    Intent myIntent = new Intent(RewardDetailScreen.this, LoginScreen.class);
    			    RewardDetailScreen.this.startActivity(myIntent);
    			    finish();
    			}
    		});
    		alertDialog.setButton2("No", new DialogInterface.OnClickListener() {
    			// The empty handler relies on the dialog closing itself when a button is pressed.
    			public void onClick(DialogInterface dialog, int which) {}
    		});
    		alertDialog.setIcon(R.drawable.icon);
    		alertDialog.show();                
            return true; // event handled
        default:
            return false;
        }
    }
    
    /**
     * Returning false tells the system that no search started, so the search key does nothing
     * here.
     */
    @Override
    public boolean onSearchRequested() {
        // disable search button
        return false;
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// A dialog still showing would leak with this screen, e.g. when it is rotated while following.
    	if (postDialog != null) {
    		postDialog.dismiss();
    	}
    }
    
}

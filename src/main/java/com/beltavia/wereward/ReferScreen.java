/*
 * Lets a patron write a referral message, pick which linked networks (Twitter, Facebook,
 * Foursquare) to post it to, and send it in the background. onCreate reads the patron's linked
 * accounts to set the network buttons and check marks, keeps a 140-character countdown, and
 * prefills the message when a short link exists, setting linked. The visibility of each check mark
 * is the selection state. SendReferralTask reads the text and the check marks, calls tweetOut, and
 * closes the screen on success. postDialog is shared between the task and onDestroy.
 */
package com.beltavia.wereward;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ReferScreen extends Activity {
	
	/**
	 * Becomes true only when onCreate prefills the message with the patron's short link; it is
	 * passed as the last argument to tweetOut.
	 */
	boolean linked = false;
	
	/**
	 * True only when a patron exists and its Twitter id is neither null nor "0"; the id "0" counts
	 * as not linked.
	 */
	private Boolean isTwitterEnabled() {
		WeRewardApplication wereward = (WeRewardApplication)getApplicationContext();
		Patron p = wereward.getPatron();
		if(p != null)
			if(p.getTwitterId() != null)
				if(!p.getTwitterId().equals("0"))
					return true;
		
		return false;
	}
	/**
	 * Uses the same rule as isTwitterEnabled: a non-null Facebook id other than "0" means linked.
	 */
	private boolean isFacebookEnabled() {
		WeRewardApplication wereward = (WeRewardApplication)getApplicationContext();
		Patron p = wereward.getPatron();
		if(p != null)
			if(p.getFacebookId() != null)
				if(!p.getFacebookId().equals("0"))
					return true;
		
		return false;
	}
	/**
	 * Uses the same rule for the Foursquare id: it must be non-null and not "0".
	 */
	private boolean isFoursquareEnabled() {
		WeRewardApplication wereward = (WeRewardApplication)getApplicationContext();
		Patron p = wereward.getPatron();
		if(p != null)
			if(p.getFoursquareId() != null)
				if(!p.getFoursquareId().equals("0"))
					return true;
		
		return false;
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returner;
        // Back clears the Singleton state through gc() before closing; every other key gets the
        // default handling.
        if(keyCode==KeyEvent.KEYCODE_BACK) {
        	Singleton.gc();
            finish();
           returner = true;
        }
        else {
            returner = super.onKeyDown(keyCode, event);
        }
        return returner;
    }
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.refer_screen);
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        
        ImageButton cancelButton = (ImageButton) findViewById(R.id.cancel_button);
        ImageButton hollaButton = (ImageButton) findViewById(R.id.holla_button);
        final ImageView twitterCheck = (ImageView) findViewById(R.id.twitter_check);
        final ImageView facebookCheck = (ImageView) findViewById(R.id.facebook_check);
        final ImageView foursquareCheck = (ImageView) findViewById(R.id.foursquare_check);
        final EditText hollaText = (EditText) findViewById(R.id.holla_text);
        final TextView hollaCount = (TextView) findViewById(R.id.holla_count);
        final TextView hollaLabel = (TextView) findViewById(R.id.holla_label);
        Button twitterButton = (Button) findViewById(R.id.twitter_button);
        Button facebookButton = (Button) findViewById(R.id.facebook_button);
        Button foursquareButton = (Button) findViewById(R.id.foursquare_button);
        
        // All check marks start hidden and only linked networks turn theirs on, so each network
        // starts selected exactly when it is linked.
        twitterCheck.setVisibility(View.INVISIBLE);
        facebookCheck.setVisibility(View.INVISIBLE);
        foursquareCheck.setVisibility(View.INVISIBLE);
        if(isTwitterEnabled()) {
        	twitterButton.setBackgroundResource(R.drawable.twitter_selected);
        	twitterCheck.setVisibility(View.VISIBLE);
        }
        if(isFacebookEnabled()) {
        	facebookButton.setBackgroundResource(R.drawable.facebook_selected);
        	facebookCheck.setVisibility(View.VISIBLE);
        }
        if(isFoursquareEnabled()) {
        	foursquareButton.setBackgroundResource(R.drawable.foursquare_selected);
        	foursquareCheck.setVisibility(View.VISIBLE);
        }
        // Disable the buttons of networks the patron has not linked
        if(!isTwitterEnabled())
        	twitterButton.setEnabled(false);
        if(!isFacebookEnabled())
        	facebookButton.setEnabled(false);
        if(!isFoursquareEnabled())
        	foursquareButton.setEnabled(false);
        
        twitterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// isShown is true only when the check mark and all its ancestors are visible, so
				// each tap flips the selection that the send task reads later.
				if(twitterCheck.isShown())
					twitterCheck.setVisibility(View.INVISIBLE);
				else
					twitterCheck.setVisibility(View.VISIBLE);
			}
        	
        });
        facebookButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(facebookCheck.isShown())
					facebookCheck.setVisibility(View.INVISIBLE);
				else
					facebookCheck.setVisibility(View.VISIBLE);
			}
        	
        });
        foursquareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(foursquareCheck.isShown())
					foursquareCheck.setVisibility(View.INVISIBLE);
				else
					foursquareCheck.setVisibility(View.VISIBLE);
			}
        	
        });
        hollaText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Counts down from 140 using the full text length, not the change; a 150-character
				// message shows -10, and nothing here blocks sending it.
				hollaCount.setText(""+(140-hollaText.getText().toString().length()));
			}
        	
        });
        
        // Cancel closes the screen without sending anything.
        if(cancelButton != null)
            cancelButton.setOnClickListener( new  View.OnClickListener()   {
	    		public void onClick(View v) {
	    			finish();
	    		}
	        });
        
        if(cancelButton != null)
        {
        	// Each tap starts a new SendReferralTask and passes this activity, which the task
        	// closes on success.
        	hollaButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					new SendReferralTask().execute(ReferScreen.this);
				}
            	
            });
        }
        
        // Prefills only for a non-null, non-empty short link; otherwise the layout's own text,
        // label and button remain.
        if(Singleton.getInstance().getPatronShortLink() != null && Singleton.getInstance().getPatronShortLink().length() > 0) {
        	String newText = "I signed up for @wereward you can earn cash for local checkins -  tie it to your Twitter acct! " + Singleton.getInstance().getPatronShortLink();
        	hollaText.setText(newText);
        	// The counter is set from the prefilled message, using the same 140 minus length rule
        	// as the text watcher.
        	hollaCount.setText(""+(140-newText.length()));
        	hollaLabel.setText("Refer and earn more points!");
        	linked = true;
        	hollaButton.setBackgroundResource(R.drawable.refer_button);
        }
    }
    
    @Override
    public boolean onSearchRequested()
    {
    	return false;
    }
    
    /**
     * Null until the first send; onDestroy checks it before dismissing.
     */
    private ProgressDialog postDialog;

    private class SendReferralTask extends AsyncTask<ReferScreen, Void, Boolean> {
    	/**
    	 * The activity passed to execute, which is finished once the referral has been sent.
    	 */
    	ReferScreen rs;
    	
    	protected void onPreExecute() {
    		// Indeterminate and not cancelable, so the patron waits for tweetOut to return.
    		postDialog = ProgressDialog.show(ReferScreen.this, "Please Wait...", "Sending referral...", true, false );
            postDialog.setIcon(R.drawable.icon);
    	}
    	
	    @Override
	    protected Boolean doInBackground(ReferScreen... params) {
	    	WeRewardApplication wereward = (WeRewardApplication) getApplicationContext();
	    	// The patron id identifies the sender to the API call below.
	    	String patronId = wereward.getPatron().getId();
	    	
	    	rs = params[0];
	    	
	    	EditText hollaText = (EditText) findViewById(R.id.holla_text);
	        ImageView twitterCheck = (ImageView) findViewById(R.id.twitter_check);
	        ImageView facebookCheck = (ImageView) findViewById(R.id.facebook_check);
	        ImageView foursquareCheck = (ImageView) findViewById(R.id.foursquare_check);
	    	
	        // The three flags are the check-mark states at send time; the Boolean result decides
	        // in onPostExecute whether the screen closes.
	        return Singleton.getInstance().getWeRewardAPI().tweetOut(patronId, hollaText.getEditableText().toString(), twitterCheck.isShown(), facebookCheck.isShown(), foursquareCheck.isShown(), linked);
        }

        protected void onPostExecute(Boolean sent) {
        	Singleton.gc();
            // The dialog is dismissed before the activity finishes, so it never outlives its
            // window. A referral that was not sent keeps the screen open with its text.
            postDialog.dismiss();
            
            if (sent) {
            	rs.finish();
            } else {
            	Toast.makeText(ReferScreen.this, "Oh no! Your referral could not be sent.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// A dialog still showing would leak with this screen, e.g. when it is rotated while sending.
    	if (postDialog != null) {
    		postDialog.dismiss();
    	}
    }
}

/*
 * A screen shown after a reward claim where the patron writes a short message, gives a rating of
 * up to five stars, and picks which linked social services to share to, then sends the claim.
 * onCreate wires every view: each share toggle starts checked and clickable only when the patron
 * has an id for that service other than "0", and from then on the check icon's visibility is the
 * toggle's state. The star buttons keep their state in view tags. Pressing the send button runs
 * ClaimRewardTask, which reads those tags and check icons, sends them with the JPEG held by
 * Singleton and the geo check-in flag, and on success opens the submitted screen.
 */
package com.beltavia.wereward;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class PostClaimScreen extends Activity {
	/**
	 * Whether this claim is a geo check-in. It is read once in onCreate from the "geoCheckin"
	 * extra and passed unchanged to createTransaction, and it stays false when the intent has no
	 * extras.
	 */
	private Boolean bGeoCheckin = false;

	/**
	 * True only when a patron is loaded and its Twitter id is neither null nor "0", so the id "0"
	 * counts the same as no linked account. The patron is fetched from the application on each
	 * call.
	 */
	private Boolean isTwitterEnabled() {
        WeRewardApplication app = (WeRewardApplication)getApplicationContext();
        Patron patron = app.getPatron();
    	if (patron != null && patron.getTwitterId() != null && !patron.getTwitterId().equals("0")) {
    		return true;
    	} else {
    		return false;
    	}
	}
	/**
	 * Same test as isTwitterEnabled, applied to the Facebook id.
	 */
	private boolean isFacebookEnabled() {
        WeRewardApplication app = (WeRewardApplication)getApplicationContext();
        Patron patron = app.getPatron();
    	if (patron != null && patron.getFacebookId() != null && !patron.getFacebookId().equals("0")) {
    		return true;
    	} else {
    		return false;
    	}
	}
	/**
	 * Same test as isTwitterEnabled, applied to the Foursquare id.
	 */
	private boolean isFoursquareEnabled() {
        WeRewardApplication app = (WeRewardApplication)getApplicationContext();
        Patron patron = app.getPatron();
    	if (patron != null && patron.getFoursquareId() != null && !patron.getFoursquareId().equals("0")) {
    		return true;
    	} else {
    		return false;
    	}
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean bRet = false;
        // Back is consumed here: Singleton.gc() is called and the screen finishes, and returning
        // true stops the default back handling. Every other key goes to the default handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	Singleton.gc();
            finish();
            bRet = true;
        } else {
        	bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform throws if a window feature is requested after content is set, so the custom
        // title is requested first and its layout is attached only after setContentView.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.post_claim_screen);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        final ImageButton cancelButton = (ImageButton) findViewById(R.id.cancel_button);
        final ImageButton hollaButton = (ImageButton) findViewById(R.id.holla_button);
        final ImageView twitterCheck = (ImageView) findViewById(R.id.twitter_check);
        final ImageView facebookCheck = (ImageView) findViewById(R.id.facebook_check);
        final ImageView foursquareCheck = (ImageView) findViewById(R.id.foursquare_check);
        final EditText hollaText = (EditText) findViewById(R.id.holla_text);
        final TextView hollaCount = (TextView) findViewById(R.id.holla_count);
        final Button twitterButton = (Button) findViewById(R.id.twitter_button);
        final Button facebookButton = (Button) findViewById(R.id.facebook_button);
        final Button foursquareButton = (Button) findViewById(R.id.foursquare_button);
        
        // All check icons start hidden and are then shown only for linked services. From here on a
        // check icon's visibility is the toggle's state, read by the click handlers below and by
        // ClaimRewardTask.
        twitterCheck.setVisibility(View.INVISIBLE);
        facebookCheck.setVisibility(View.INVISIBLE);
        foursquareCheck.setVisibility(View.INVISIBLE);
        if (isTwitterEnabled()) {
	        twitterButton.setBackgroundResource(R.drawable.twitter_selected);
	        twitterCheck.setVisibility(View.VISIBLE);
        }
        if (isFacebookEnabled()) {
	        facebookButton.setBackgroundResource(R.drawable.facebook_selected);
	        facebookCheck.setVisibility(View.VISIBLE);
        }
        if (isFoursquareEnabled()) {
	        foursquareButton.setBackgroundResource(R.drawable.foursquare_selected);
	        foursquareCheck.setVisibility(View.VISIBLE);
        }
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// Only "yes", in any letter case, turns geo check-in on; any other value leaves it
        	// false.
        	bGeoCheckin = (extras.getString("geoCheckin").equalsIgnoreCase("yes"));
        }
        
        // An unlinked service cannot be toggled, so its check stays hidden and the claim never
        // shares to it.
        if (!isTwitterEnabled()) {
        	twitterButton.setEnabled(false);
        }
        if (!isFacebookEnabled()) {
        	facebookButton.setEnabled(false);
        }
        if (!isFoursquareEnabled()) {
        	foursquareButton.setEnabled(false);
        }

        twitterButton.setOnClickListener(new OnClickListener() {		
        	public void onClick(View v) {
	        	// isShown is true only while the check and all its ancestors are visible, so each
	        	// click flips the toggle: hidden becomes visible with the selected background, and
	        	// visible becomes hidden with the off background.
	        	if (twitterCheck.isShown()) {
	        		twitterCheck.setVisibility(View.INVISIBLE);
	        		twitterButton.setBackgroundResource(R.drawable.twitter_off);
	        	} else {
	        		twitterCheck.setVisibility(View.VISIBLE);
	        		twitterButton.setBackgroundResource(R.drawable.twitter_selected);
	        	}
	        }
		});
        facebookButton.setOnClickListener(new OnClickListener() {		
        	public void onClick(View v) {
	        	if (facebookCheck.isShown()) {
	        		facebookCheck.setVisibility(View.INVISIBLE);
	        		facebookButton.setBackgroundResource(R.drawable.facebook_off);
	        	} else {
	        		facebookCheck.setVisibility(View.VISIBLE);
	        		facebookButton.setBackgroundResource(R.drawable.facebook_selected);
	        	}
	        }
		});
        foursquareButton.setOnClickListener(new OnClickListener() {		
        	public void onClick(View v) {
	        	if (foursquareCheck.isShown()) {
	        		foursquareCheck.setVisibility(View.INVISIBLE);
	        		foursquareButton.setBackgroundResource(R.drawable.foursquare_off);
	        	} else {
	        		foursquareCheck.setVisibility(View.VISIBLE);
	        		foursquareButton.setBackgroundResource(R.drawable.foursquare_selected);
	        	}
	        }
		});

        hollaText.addTextChangedListener(new TextWatcher () {
        	public void  afterTextChanged (Editable s) {
        	}
        	public void  beforeTextChanged (CharSequence s, int start, int count, int after) {
        	}
        	public void onTextChanged (CharSequence s, int start, int before, int count) {
        		// Shows how many characters are left out of 110, recomputed from the whole text on
        		// every change; e.g. 30 typed characters shows 80.
        		hollaCount.setText("" + (110 - hollaText.getText().toString().length()));
        	}
        });
        
        // setText fires onTextChanged on the watcher attached above, so the counter shows 110 from
        // the start rather than the layout's text.
        hollaText.setText("");
        
    	// The null checks let a layout without these buttons still load; a missing button is
    	// simply left unwired.
    	if (cancelButton != null) {
	        cancelButton.setOnClickListener(new OnClickListener() {		
	        	public void onClick(View v) {
	                finish();
	        	}
			});
    	}
    	
    	if (hollaButton != null) {
	        hollaButton.setOnClickListener(new OnClickListener() {		
	        	public void onClick(View v) {
	    			// A new task is made on each press, because an AsyncTask instance can run only
	    			// once. The activity is passed in so the task can close it after a successful
	    			// send.
	    			new ClaimRewardTask().execute(PostClaimScreen.this);
	        	}
			});
    	}
    	
        final Button starButton1 = (Button) findViewById(R.id.star_1_button);
        final Button starButton2 = (Button) findViewById(R.id.star_2_button);
        final Button starButton3 = (Button) findViewById(R.id.star_3_button);
        final Button starButton4 = (Button) findViewById(R.id.star_4_button);
        final Button starButton5 = (Button) findViewById(R.id.star_5_button);
        // The five stars act as one rating. Clicking a dim star n lights stars 1 to n, and
        // clicking a lit star n dims only that star; either way every star above n is dimmed. E.g.
        // with three lit, clicking star 3 leaves stars 1 and 2 lit, while clicking star 2 instead
        // leaves only star 1 lit.
        if (starButton1 != null ) {
        	// Each star's tag records its state, "1" for lit and "0" for dim; ClaimRewardTask
        	// reads these tags to count the rating.
        	starButton1.setTag(new String("0"));
        	starButton1.setOnClickListener(new OnClickListener() {
	        	public void onClick(View v) {
	        		if (starButton1.getTag() == "1") {
	        			starButton1.setBackgroundResource(R.drawable.star_not_active);
	        			starButton1.setTag("0");
	        		} else {
	        			starButton1.setBackgroundResource(R.drawable.star_active);
	        			starButton1.setTag("1");
	        		}
	        		// Stars above this one are dimmed whether this star was just turned on or off.
	        		starButton2.setBackgroundResource(R.drawable.star_not_active);
	        		starButton2.setTag("0");
	        		starButton3.setBackgroundResource(R.drawable.star_not_active);
	        		starButton3.setTag("0");
	        		starButton4.setBackgroundResource(R.drawable.star_not_active);
	        		starButton4.setTag("0");
	        		starButton5.setBackgroundResource(R.drawable.star_not_active);
	        		starButton5.setTag("0");
	        	}
	        });
        }
        if (starButton2 != null ) {
        	starButton2.setTag(new String("0"));
        	starButton2.setOnClickListener(new OnClickListener() {
	        	public void onClick(View v) {
	        		if (starButton2.getTag() == "1") {
	        			starButton2.setBackgroundResource(R.drawable.star_not_active);
	        			starButton2.setTag("0");
	        		} else {
	        			// Lighting star 2 also lights star 1, so the lit stars stay a run that
	        			// starts at star 1.
	        			starButton1.setBackgroundResource(R.drawable.star_active);
	        			starButton1.setTag("1");
	        			starButton2.setBackgroundResource(R.drawable.star_active);
	        			starButton2.setTag("1");
	        		}
	        		starButton3.setBackgroundResource(R.drawable.star_not_active);
	        		starButton3.setTag("0");
	        		starButton4.setBackgroundResource(R.drawable.star_not_active);
	        		starButton4.setTag("0");
	        		starButton5.setBackgroundResource(R.drawable.star_not_active);
	        		starButton5.setTag("0");
	        	}
	        });
        }
        if (starButton3 != null ) {
        	starButton3.setTag(new String("0"));
        	starButton3.setOnClickListener(new OnClickListener() {
	        	public void onClick(View v) {
	        		if (starButton3.getTag() == "1") {
	        			starButton3.setBackgroundResource(R.drawable.star_not_active);
	        			starButton3.setTag("0");
	        		} else {
	        			starButton1.setBackgroundResource(R.drawable.star_active);
	        			starButton1.setTag("1");
	        			starButton2.setBackgroundResource(R.drawable.star_active);
	        			starButton2.setTag("1");
	        			starButton3.setBackgroundResource(R.drawable.star_active);
	        			starButton3.setTag("1");
	        		}
	        		starButton4.setBackgroundResource(R.drawable.star_not_active);
	        		starButton4.setTag("0");
	        		starButton5.setBackgroundResource(R.drawable.star_not_active);
	        		starButton5.setTag("0");
	        	}
	        });
        }
        if (starButton4 != null ) {
        	starButton4.setTag(new String("0"));
        	starButton4.setOnClickListener(new OnClickListener() {
	        	public void onClick(View v) {
	        		if (starButton4.getTag() == "1") {
	        			starButton4.setBackgroundResource(R.drawable.star_not_active);
	        			starButton4.setTag("0");
	        		} else {
	        			starButton1.setBackgroundResource(R.drawable.star_active);
	        			starButton1.setTag("1");
	        			starButton2.setBackgroundResource(R.drawable.star_active);
	        			starButton2.setTag("1");
	        			starButton3.setBackgroundResource(R.drawable.star_active);
	        			starButton3.setTag("1");
	        			starButton4.setBackgroundResource(R.drawable.star_active);
	        			starButton4.setTag("1");
	        		}
	        		starButton5.setBackgroundResource(R.drawable.star_not_active);
	        		starButton5.setTag("0");
	        	}
	        });
        }
        if (starButton5 != null ) {
        	starButton5.setTag(0);
        	starButton5.setOnClickListener(new OnClickListener() {
	        	public void onClick(View v) {
	        		// Star 5 has no stars above it, so dimming it changes only its own state.
	        		if (starButton5.getTag() == "1") {
	        			starButton5.setBackgroundResource(R.drawable.star_not_active);
	        			starButton5.setTag("0");
	        		} else {
	        			starButton1.setBackgroundResource(R.drawable.star_active);
	        			starButton1.setTag("1");
	        			starButton2.setBackgroundResource(R.drawable.star_active);
	        			starButton2.setTag("1");
	        			starButton3.setBackgroundResource(R.drawable.star_active);
	        			starButton3.setTag("1");
	        			starButton4.setBackgroundResource(R.drawable.star_active);
	        			starButton4.setTag("1");
	        			starButton5.setBackgroundResource(R.drawable.star_active);
	        			starButton5.setTag("1");
	        		}
	        	}
	        });
        }
    }
    
    /**
     * Progress dialog of the running claim task, kept on the activity so that onDestroy can
     * dismiss it if the screen goes away first. It is null until the first send.
     */
    private ProgressDialog postDialog;

    /**
     * Sends the claim off the main thread. onPreExecute shows the progress dialog, doInBackground
     * gathers the rating, the message and the share choices and calls createTransaction, and
     * onPostExecute acts on the returned code back on the main thread.
     */
    private class ClaimRewardTask extends AsyncTask<PostClaimScreen, Void, String> {

    	PostClaimScreen pcs;
    	    	
    	@Override
    	protected void onPreExecute() {
    		// Indeterminate and not cancelable, so the dialog stays up and blocks the screen until
    		// onPostExecute dismisses it.
    		postDialog = ProgressDialog.show(PostClaimScreen.this, 
		                                      "Please Wait...", "Sending claim...", true, false);
    		postDialog.setIcon(R.drawable.icon);

    	}

    	@Override
    	protected String doInBackground(PostClaimScreen... arg0)
        { 
            String retCode = null;

            // Get the patron id
            WeRewardApplication application = (WeRewardApplication)PostClaimScreen.this.getApplicationContext();
            String patronId = application.getPatron().getId();
        	
            // pcs is the activity passed to execute(), and onPostExecute closes it once the claim
            // is sent.
            pcs = arg0[0];
            
	        final EditText hollaText = (EditText) findViewById(R.id.holla_text);
	        final Button starButton1 = (Button) findViewById(R.id.star_1_button);
	        final Button starButton2 = (Button) findViewById(R.id.star_2_button);
	        final Button starButton3 = (Button) findViewById(R.id.star_3_button);
	        final Button starButton4 = (Button) findViewById(R.id.star_4_button);
	        final Button starButton5 = (Button) findViewById(R.id.star_5_button);
	        final ImageView twitterCheck = (ImageView) findViewById(R.id.twitter_check);
	        final ImageView facebookCheck = (ImageView) findViewById(R.id.facebook_check);
	        final ImageView foursquareCheck = (ImageView) findViewById(R.id.foursquare_check);
	    	// The rating is the highest star whose tag is "1": the checks run from star 1 upward
	    	// and each later match overwrites the count, e.g. stars 1 and 2 lit give 2. With no
	    	// star lit it stays 0.
	    	int nStars = 0;
	    	if (starButton1.getTag() == "1") nStars = 1;
	    	if (starButton2.getTag() == "1") nStars = 2;
	    	if (starButton3.getTag() == "1") nStars = 3;
	    	if (starButton4.getTag() == "1") nStars = 4;
	    	if (starButton5.getTag() == "1") nStars = 5;
	    	// Whatever createTransaction returns goes straight to onPostExecute. Each share flag
	    	// is the check icon's isShown value, so a service that was toggled off or never linked
	    	// is sent as false.
	    	retCode = Singleton.getInstance().getWeRewardAPI().createTransaction(patronId, 
	    																		 hollaText.getEditableText().toString(), 
	    																		 nStars, 
	    																		 twitterCheck.isShown(), 
	    																		 facebookCheck.isShown(), 
	    																		 foursquareCheck.isShown(),
	    																		 Singleton.getInstance().getJPEG(),
	    																		 bGeoCheckin);
            return retCode;
            }

    	@Override
    	protected void onPostExecute(String retCode) {
    		// Runs before either outcome, so the dialog closes whether or not the claim was sent.
    		Singleton.gc();
    		postDialog.dismiss();
    		Log.i(this.getClass().getSimpleName(), "create transaction return code: " + retCode);
            // Only a non-null return code opens the submitted screen, passed as "transactionId",
            // and closes this one. Otherwise this screen stays open and says so.
            if (retCode != null) {
	    		Intent myIntent = new Intent(PostClaimScreen.this, RewardSubmittedScreen.class);
	    		myIntent.putExtra("transactionId", retCode);
	    		startActivity(myIntent);
	            pcs.finish();
            } else {
            	Toast.makeText(PostClaimScreen.this, "Oh no! Your claim could not be sent.", Toast.LENGTH_SHORT).show();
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
    
    @Override
	public boolean onSearchRequested() {
		return false;
	}
}

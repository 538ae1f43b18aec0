/*
 * Lets the patron write a short post (a "holla") and send it to whichever of Twitter, Facebook and
 * Foursquare they pick. A network starts selected, with its check mark shown, when the patron has
 * an id for it other than "0". Otherwise its button is disabled. Tapping a button flips its check
 * mark and background, and the visibility of each check mark is the selection that gets sent. A
 * text watcher shows 140 minus the typed length. The send button runs SendHollaTask, which shows a
 * progress dialog held in postDialog, calls the shared API's tweetOut, then finishes the screen or
 * shows a toast.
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

public class HollaScreen extends Activity {
	
	/**
	 * Returns true only when a patron is loaded and its Twitter id is non-null and not "0", so "0"
	 * counts as no linked account. The boxed Boolean is unboxed where onCreate tests it.
	 */
	private Boolean isTwitterEnabled(){
		
		WeRewardApplication wereward = (WeRewardApplication) getApplicationContext();
		Patron patron = wereward.getPatron();
		
		if(patron != null && patron.getTwitterId() != null && !patron.getTwitterId().equals("0")){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Same rule as isTwitterEnabled, applied to the Facebook id.
	 */
	private boolean isFacebookEnabled(){
		
		WeRewardApplication wereward = (WeRewardApplication) getApplicationContext();
		Patron patron = wereward.getPatron();
		if(patron != null && patron.getFacebookId() != null && !patron.getFacebookId().equals("0")){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Same rule as isTwitterEnabled, applied to the Foursquare id.
	 */
	private boolean isFoursquareEnabled(){
		
		WeRewardApplication wereward = (WeRewardApplication) getApplicationContext();
		Patron patron = wereward.getPatron();
		if(patron != null && patron.getFoursquareId() != null && !patron.getFoursquareId().equals("0")){
			return true;
		}else{
			return false;
		}
	}
    
    /**
     * Back calls Singleton.gc() before finishing and returns true, so the default back handling is
     * skipped. Every other key goes to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean consumed = false;
    	if (( keyCode == KeyEvent.KEYCODE_BACK ) ) 
        {  
    		Singleton.gc();
    		finish();
    		consumed = true; 
        }else{
        	consumed = super.onKeyDown(keyCode, event);
        }

    	return consumed; 
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // requestWindowFeature must run before setContentView, and setFeatureInt after it. The
      // custom title layout is applied in that order.
      requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
      setContentView(R.layout.holla_screen);
      getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
      
      final ImageButton cancelButton = (ImageButton) this.findViewById(R.id.cancel_button);
      ImageButton hollaButton = (ImageButton) this.findViewById(R.id.holla_button);
      final ImageView twitterCheck = (ImageView) this.findViewById(R.id.twitter_check);
      final ImageView facebookCheck = (ImageView) this.findViewById(R.id.facebook_check);
      final ImageView foursquareCheck = (ImageView) this.findViewById(R.id.foursquare_check);
      final ImageView bonus = (ImageView) this.findViewById(R.id.bonus);
      final EditText hollaText = (EditText) this.findViewById(R.id.holla_text);
      final TextView hollaCount = (TextView) this.findViewById(R.id.holla_count);
      final Button twitterButton = (Button) this.findViewById(R.id.twitter_button);
      final Button facebookButton = (Button) this.findViewById(R.id.facebook_button);
      final Button foursquareButton = (Button) this.findViewById(R.id.foursquare_button);
      
      // All check marks start hidden, so after the checks below only networks with a linked id
      // show one.
      twitterCheck.setVisibility(View.INVISIBLE);
      facebookCheck.setVisibility(View.INVISIBLE);
      foursquareCheck.setVisibility(View.INVISIBLE);
      
      if(isTwitterEnabled()){
    	  twitterButton.setBackgroundResource(R.drawable.twitter_selected);
    	  twitterCheck.setVisibility(View.VISIBLE);
      }
      
      if(isFacebookEnabled()){
    	  facebookButton.setBackgroundResource(R.drawable.facebook_selected);
    	  facebookCheck.setVisibility(View.VISIBLE);
      }
      
      if(isFoursquareEnabled()){
    	  foursquareButton.setBackgroundResource(R.drawable.foursquare_selected);
    	  foursquareCheck.setVisibility(View.VISIBLE);
      }
      
      // Networks without a linked id stay unselected and cannot be toggled on. These calls look up
      // the patron a second time.
      if(!isTwitterEnabled())
    	  twitterButton.setEnabled(false);
      if(!isFacebookEnabled())
    	  facebookButton.setEnabled(false);
      if(!isFoursquareEnabled())
    	  foursquareButton.setEnabled(false);
     
      twitterButton.setOnClickListener(new Button.OnClickListener(){
    	  @Override
  		  public void onClick(View v) {
    			 
    		// isShown holds the toggle state. A shown check mark is hidden and the button gets its
    		// off background; a hidden one is shown with the selected background.
    		if(twitterCheck.isShown()){
    		  twitterCheck.setVisibility(View.INVISIBLE);
              twitterButton.setBackgroundResource(R.drawable.twitter_off);
              	  
    		}
    		else{
    		  twitterCheck.setVisibility(View.VISIBLE);
              twitterButton.setBackgroundResource(R.drawable.twitter_selected);
              	
    		}
             	  
    	  };  
      });
      
      facebookButton.setOnClickListener(new Button.OnClickListener(){
    	  @Override
  		  public void onClick(View v) {
    		if(facebookCheck.isShown()){
    		  facebookCheck.setVisibility(View.INVISIBLE);
    		  facebookButton.setBackgroundResource(R.drawable.facebook_off);
    			
    		}else{
    		  facebookCheck.setVisibility(View.VISIBLE);
    		  facebookButton.setBackgroundResource(R.drawable.facebook_selected);
    			 
    		}
              	  
    	  };  
      });

      foursquareButton.setOnClickListener(new Button.OnClickListener(){
    	  @Override
  		  public void onClick(View v) {
    		if(foursquareCheck.isShown()){
    		  foursquareCheck.setVisibility(View.INVISIBLE);
              foursquareButton.setBackgroundResource(R.drawable.foursquare_off);
              	  
    		}else{
    		  foursquareCheck.setVisibility(View.VISIBLE);
              foursquareButton.setBackgroundResource(R.drawable.foursquare_selected);
              	 
    		}
              	  
    	  };  
      });

      // Only onTextChanged does any work; the other two callbacks are empty.
      final TextWatcher txwatcher = new TextWatcher() {
          public void afterTextChanged(Editable s) {

          }

          public void beforeTextChanged(CharSequence s, int start, int count, int after) {

          }

          public void onTextChanged(CharSequence s, int start, int before, int count) {
          	 // The remaining count is recomputed from the whole text on every change. For example,
          	 // 12 characters shows "128" and 150 characters shows "-10".
          	 hollaCount.setText(""+(140-hollaText.getText().toString().length()));
          }
      };
      
      hollaText.addTextChangedListener(txwatcher);
      
      bonus.setVisibility(View.INVISIBLE);
      // Setting the text after the watcher is attached fires onTextChanged, so the counter starts
      // at "140".
      hollaText.setText("");
      
      // Cancel closes the screen without sending. Unlike the back key, it does not call
      // Singleton.gc().
      if(cancelButton != null){
    	  cancelButton.setOnClickListener(new Button.OnClickListener(){
    		  @Override
  			public void onClick(View v) {
              	  finish();
    		};  
    	  });
      }
      if(cancelButton != null){
    	  hollaButton.setOnClickListener(new Button.OnClickListener(){
    		  @Override
  			public void onClick(View v) {
    			  // The activity goes to the task and becomes hs. onPostExecute later finishes it
    			  // through hs.
    			  new SendHollaTask().execute(HollaScreen.this);
    		};  
    	  });
      }
      
    }
    
    /**
     * Returning false stops the search key from opening search on this screen.
     */
    @Override 
    public boolean onSearchRequested() {
        return false;
    }
    
    /**
     * Created in SendHollaTask.onPreExecute and dismissed in onPostExecute or onDestroy. It stays
     * null until the first send.
     */
    private ProgressDialog postDialog;

    /**
     * Shows a blocking progress dialog, posts the holla off the UI thread, then dismisses the
     * dialog and closes the screen once the holla is sent.
     */
    private class SendHollaTask extends AsyncTask<HollaScreen,Void,Boolean>{
		/**
		 * Set in doInBackground from the task's first argument. onPostExecute uses it to finish
		 * the screen.
		 */
		HollaScreen hs;
		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user cannot dismiss it while the post is in
			// flight.
			postDialog = ProgressDialog.show(HollaScreen.this, "Please Wait...", "Sending holla...", true, false);
			postDialog.setIcon(R.drawable.icon);
		}
		
		@Override
		protected Boolean doInBackground(HollaScreen... arg0) {
			
			// The patron id comes from the application's patron. A null patron would throw a
			// NullPointerException here.
			WeRewardApplication wereward = (WeRewardApplication) getApplicationContext();
			String patronId = wereward.getPatron().getId();
			
				hs =  arg0[0];
				
				// The views are looked up again through the outer activity. The text and the three
				// isShown values become tweetOut's arguments, one flag per network in Twitter,
				// Facebook, Foursquare order.
				final EditText hollaText = (EditText) HollaScreen.this.findViewById(R.id.holla_text);
				final ImageView twitterCheck = (ImageView) HollaScreen.this.findViewById(R.id.twitter_check);
				final ImageView facebookCheck = (ImageView) HollaScreen.this.findViewById(R.id.facebook_check);
				final ImageView foursquareCheck = (ImageView) HollaScreen.this.findViewById(R.id.foursquare_check);
				
				
				return Singleton.getInstance().getWeRewardAPI().tweetOut(patronId, hollaText.getEditableText().toString(), 
						twitterCheck.isShown(), facebookCheck.isShown(), foursquareCheck.isShown(), false);
		}
		
		@Override
		  protected void onPostExecute(Boolean sent) {
			// The dialog is dismissed before hs.finish(), so it is not left attached to a
			// finishing activity. A holla that was not sent keeps the screen open with its text.
			Singleton.gc();
    	  	postDialog.dismiss();
			if (sent) {
				hs.finish();
			} else {
				Toast.makeText(HollaScreen.this, "Oh no! Your holla could not be sent.", Toast.LENGTH_SHORT).show();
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

/*
 * Shows the patron's customer service id and the app's version name, and offers two Twitter follow
 * buttons plus a feedback button. Both follow buttons are disabled when the patron has no Twitter
 * id. When the patron does have one, each account's relationship is fetched while the screen is
 * created, and a button is disabled when its relationship reports m_target.m_followedBy. Back
 * calls Singleton.gc() and finishes.
 */
package com.beltavia.wereward;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class InfoScreen extends Activity {
    
	/**
	 * Returns true when the patron has a Twitter id ("0" means none). The follow buttons
	 * below are disabled when this returns false.
	 */
	private boolean isTwitterEnabled(){
		
		WeRewardApplication wereward = (WeRewardApplication) getApplicationContext();
		
		// getPatron() is called twice and not null-checked here, unlike HollaScreen's version of
		// this check.
		if(wereward.getPatron().getTwitterId() != null && !wereward.getPatron().getTwitterId().equals("0")){
			return true;
		}
		else{
			return false;
		}
	}
	
    /**
     * Back calls Singleton.gc(), finishes, and consumes the key; other keys go to the superclass.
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
      requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
      setContentView(R.layout.new_info_screen);
      getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
      
      final TextView customerServiceId = (TextView) this.findViewById(R.id.customer_service_id);
      final TextView tv = (TextView) this.findViewById(R.id.version_name);
      
      // The id label is filled only when the layout has that view.
      if(customerServiceId != null){
    	  customerServiceId.setText("Your WeReward ID: "+Singleton.getInstance().getCustServiceId());
      }
      
      PackageInfo packageInfo;
      try {
          // Looks up this app's own package with flags 0 and shows "WeReward " plus its
          // versionName. If the lookup fails, the error is logged and the label keeps its layout
          // text.
          packageInfo = getApplication().getPackageManager().getPackageInfo(
              "com.beltavia.wereward", 0);

          if(tv != null)
        	  tv.setText("WeReward "+packageInfo.versionName);
      
      } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
          Log.e(getClass().getCanonicalName(), e.getMessage());
      }
      
      final ImageButton followIzeaButton = (ImageButton) findViewById(R.id.follow_izea_button);
      final ImageButton followWeRewardButton = (ImageButton) findViewById(R.id.follow_wereward_button);
      final ImageButton feedbackButton = (ImageButton) findViewById(R.id.feedback_button);
      
      
      
      followIzeaButton.setOnClickListener(new View.OnClickListener(){
    	  @Override
    	  public void onClick(View v) {
    		  // The account is passed as a numeric string here. The same number is used as a long
    		  // for the relationship check below. The toast is shown right after the call,
    		  // whatever its outcome.
    		  Singleton.getInstance().getWeRewardAPI().follow("10247222");
    		  CharSequence text = "following izea...";
      		  int duration = Toast.LENGTH_SHORT;
      		  Toast toast = Toast.makeText(getApplicationContext(), text, duration);
      		  toast.show();
    	  	
    	  }
      });
      
      followWeRewardButton.setOnClickListener(new View.OnClickListener(){
    	  @Override
    	  public void onClick(View v) {
    		  Singleton.getInstance().getWeRewardAPI().follow("114923648");
    		  CharSequence text = "following wereward...";
    		  int duration = Toast.LENGTH_SHORT;
    		  Toast toast = Toast.makeText(getApplicationContext(), text, duration);
    		  toast.show();
    	  }
      });
      
      
      feedbackButton.setOnClickListener(new View.OnClickListener(){
    	  public void onClick(View v) {
    		  // FeedbackScreen opens on top, and this screen stays in the back stack beneath it.
    		  Intent myIntent = new Intent(InfoScreen.this, FeedbackScreen.class);
    		  startActivity(myIntent);
    	  }
      });
   
      
      if(!isTwitterEnabled()){
    	  followIzeaButton.setEnabled(false);
    	  followWeRewardButton.setEnabled(false); 
      }else {
				// The lookup runs during onCreate. A null relationship leaves the button enabled;
				// otherwise the button is disabled when m_target.m_followedBy is true.
				TwitterRelationship izearelationship = Singleton.getInstance().
						    getWeRewardAPI().getTwitterRelationship(
								Singleton.getInstance().getWeRewardAPI().m_userId, 10247222L);
				
				if(izearelationship != null)
					 if(izearelationship.m_target.m_followedBy)
						 followIzeaButton.setEnabled(false);
				
				 TwitterRelationship werewardrelationship = Singleton.getInstance().
					    getWeRewardAPI().getTwitterRelationship(
							Singleton.getInstance().getWeRewardAPI().m_userId, 114923648L);
				
				if(werewardrelationship != null)
					 if(werewardrelationship.m_target.m_followedBy)
						 followWeRewardButton.setEnabled(false);
		}
    }
    
    /**
     * Returning false stops the search key from opening search here.
     */
    @Override 
    public boolean onSearchRequested() {
        return false;
    }
}

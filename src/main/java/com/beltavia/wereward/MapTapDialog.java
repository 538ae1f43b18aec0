/*
 * Small popup shown after a map pin is tapped: it titles itself with the business name and shows
 * the address passed as extras by PinItemizedOverlay, and a press on the flyout opens
 * EstablishmentDetailScreen and closes the popup.
 */
package com.beltavia.wereward;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MapTapDialog extends Activity implements View.OnTouchListener
{

	protected void onCreate(Bundle savedInstanceState)
	{
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.map_tap_dialog);
	 
	  LinearLayout layMain = (LinearLayout) findViewById(R.id.flyout);
	  layMain.setOnTouchListener(this);
	 
	  Bundle extras = getIntent().getExtras();
	  if (extras != null)
	  {
		  setTitle(extras.getString("businessName"));
		  
		  String businessAddress = extras.getString("businessAddress");
		  
		  TextView bn = (TextView) findViewById(R.id.text);
		  bn.setText(businessAddress);		  
	  }

	}
	 
	/**
	 * Acts on ACTION_DOWN alone; the business was already stored in Singleton by the pin tap, so
	 * no extras are passed on.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
	  switch (event.getAction())
	  {
	    case MotionEvent.ACTION_DOWN:
	    	Intent myIntent = new Intent(this, EstablishmentDetailScreen.class);
	    	startActivity(myIntent);	
	        finish();
	        return true;	        
	  }
	  return false;
	}
}

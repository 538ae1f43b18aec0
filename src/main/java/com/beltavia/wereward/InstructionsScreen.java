/*
 * Shows the instructions layout under the app's custom title bar. The "cool" button and the back
 * key both call Singleton.gc() and then close the screen.
 */
package com.beltavia.wereward;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

public class InstructionsScreen extends Activity {
       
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
      setContentView(R.layout.instructions_screen);
      getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
      // The button does exactly what back does.
      final ImageButton coolButton = (ImageButton) findViewById(R.id.cool_button);
      coolButton.setOnClickListener(new View.OnClickListener(){
    	  public void onClick(View v) {
    		  Singleton.gc();
    		  finish();
    	  }
      });
    }
    
    @Override 
    public boolean onSearchRequested() {
        return false;
    }
}

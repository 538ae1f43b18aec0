/*
 * Displays in a WebView the page at the url extra, under the app's custom title; back finishes the
 * screen and the search key is ignored.
 */
package com.beltavia.wereward;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;

public class PicViewScreen extends Activity
{
	// KEYDOWN EVENT HANDLER
	
	public boolean onKeyDown(int keyCode, KeyEvent msg) 
	{ 
	   // Returning true after finish consumes the back key.
	   if (keyCode==KeyEvent.KEYCODE_BACK)
	   {
		   finish();
		   return true;
	   }
	   return super.onKeyDown(keyCode, msg); 
	} 
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);        
        setContentView(R.layout.pic_view_screen);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);        
 
	    WebView wv = (WebView) findViewById(R.id.webview);
	    
	    if (null != wv)
	    {
	    	Bundle extras = getIntent().getExtras();
	    	   
	    	// Without extras, or without the webview in the layout, nothing is loaded.
	    	if (extras != null)
	    	{
	    		String url = extras.getString("url");
	    		wv.loadUrl(url);
	    	}
	    }
    }
    
    public boolean onSearchRequested() 
    { 
    	return false;
    }
}

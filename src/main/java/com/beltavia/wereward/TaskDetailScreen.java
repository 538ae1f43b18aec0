/*
 * Shows the current task from Singleton as a web page, polls the page every 500 ms to find out
 * whether its answer can be submitted, and enables the claim button when it can. Pressing the
 * button submits through the page's script. When the result page loads, its transaction id is
 * passed back through the HTMLOUT bridge, stored in Singleton, and TaskShareScreen is opened. The
 * poll timer is cancelled on Back, on destroy, and when a result arrives.
 */
package com.beltavia.wereward;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class TaskDetailScreen extends Activity {
	public WebView taskDetailWebView;
	private ProgressDialog dialog;
	/**
	 * Once set true it stays true for this activity, so late poll results cannot re-enable the
	 * button after a submit.
	 */
	private Boolean isTaskSubmitting = false;
	public ImageButton submitButton;
	public Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The custom title must be requested before setContentView and filled after it; Android
		// rejects requestWindowFeature once content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.task_detail_screen);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

		taskDetailWebView = (WebView) findViewById(R.id.task_detail_webview);
		WebSettings webSettings = taskDetailWebView.getSettings();
		// Needed because both polling and submitting run the page's own functions through
		// javascript: URLs.
		webSettings.setJavaScriptEnabled(true);

    	// handle zoom by dpi
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
	    webSettings.setSupportZoom(false);
	    DisplayMetrics dm = Singleton.getInstance().getMetrics();
		// The initial scale is a percentage: medium density shows at 100 and high density at 150.
		// Other densities keep the WebView default.
		if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
	    	taskDetailWebView.setInitialScale(100);  
	    }

		if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH) {
		    taskDetailWebView.setInitialScale(150); 
	    }
		
		webSettings.setUseWideViewPort(false);
		
		// The name HTMLOUT must match the window.HTMLOUT calls made in the javascript: URLs below.
		taskDetailWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
		taskDetailWebView.setWebViewClient(new WebViewClient() {
		    public void onPageFinished(WebView view, String url) {
		    	if(url.contains("/webview/poll?")){
		        	// poll the page until the answer can be submitted
		        	int delay = 0; // start immediately
		        	int period = 500; // repeat every 500 ms.
		        	// A reload of the poll page replaces the timer of the earlier load.
		        	if(timer!=null)
		        		timer.cancel();
		        	timer = new Timer();
		        	timer.scheduleAtFixedRate( new TimerTask() {
		                public void run() {
		                	// The WebView must be called on the UI thread, not the timer's.
		                	runOnUiThread(new Runnable() {
		                		public void run() {
		                			// Each tick evaluates the page's submittable() and hands its
		                			// string result to testREADY, e.g. "true" enables the button.
		                			taskDetailWebView.loadUrl("javascript:window.HTMLOUT.testREADY(submittable());");
		                		}
		                	});
		                }
		        	}, delay, period);		        			        		
		    	}
		        if(url.contains("/webview/poll_submitted")) {
			    	// Reads the text of the page element with id transaction_id and sends it to
			    	// showHTML.
			    	taskDetailWebView.loadUrl("javascript:window.HTMLOUT.showHTML(''+document.getElementById('transaction_id').innerHTML+'');");		    		
		        }
		    }
		});
        
     	WeRewardApplication wereward = (WeRewardApplication) getApplicationContext();
        // The query carries the current task's public id and the patron's id from the application
        // object.
        taskDetailWebView.loadUrl("https://api.appservice.example/webview/poll?public_id="+Singleton.getInstance().getCurrentTask().publicId+"&patron_id="+wereward.getPatron().getId());
        
        TextView points = (TextView)findViewById(R.id.pointstext);
        // Concatenating with an empty string turns the int points into text for setText.
        points.setText(""+Singleton.getInstance().getCurrentTask().points);
        
        submitButton = (ImageButton)findViewById(R.id.claim_button);
        // Starts disabled and is enabled only when a poll reports "true".
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// The flag is set before the submit script runs, so a "true" poll result arriving
        		// in between cannot re-enable the button.
        		isTaskSubmitting = true;
        		submitButton.setEnabled(false);
        		taskDetailWebView.loadUrl("javascript:submit_answer()"); 
        	}
		});
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		boolean handled = false;
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back is always consumed here: the activity finishes and polling stops, instead
				// of the default key handling.
				finish();
				if(timer!=null)
					timer.cancel();
				handled = true;
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The screen may go other than by Back, e.g. when it is rotated; the polling goes with it.
		if(timer!=null)
			timer.cancel();
	}
	
    /**
     * Shows a progress dialog.
     */
    private class showDialog extends AsyncTask<Void,Void,Void> {


        protected void onPreExecute() {
            
        	dialog = ProgressDialog.show(TaskDetailScreen.this,"WeReward", "Please wait...", true,false);
            dialog.setIcon(R.drawable.icon);
        }

		@Override
		protected Void doInBackground(Void... params) {
			
			return null;
		}
        
    }
    
    class MyJavaScriptInterface {

    	/**
    	 * An "error" result, compared in any letter case, stops polling but leaves the user on
    	 * this screen with the button disabled. Any other text is taken as the transaction id.
    	 */
    	public void showHTML(String html) {
    		if(timer!=null)
    			timer.cancel();
    		if(!html.toLowerCase().equals("error")){
        		Singleton.getInstance().setTaskTID(html);
	    		Intent myIntent = new Intent(TaskDetailScreen.this, TaskShareScreen.class);
	    		startActivity(myIntent);
	    		finish();
    		}
    	}
    	
    	/**
    	 * JavaScript bridge calls do not arrive on the UI thread, so the button change is posted
    	 * to it. Strings other than "true" and "false" change nothing.
    	 */
    	public void testREADY(final String html) {
    		TaskDetailScreen.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(html.equals("false"))
                    	submitButton.setEnabled(false);
                    if(html.equals("true") && !isTaskSubmitting)
                    	submitButton.setEnabled(true);
                }
            });    		
    	}
    	
    }
        
}

/*
 * Shows the page that follows a reward submission in a WebView, loading the transaction-complete
 * page for the "transactionId" extra at a scale chosen from the screen density. The done button
 * takes the activity stored in the Singleton as the post-reward return screen, runs its refresh
 * runnable when it is a home, task list or product list screen, and then finishes. SendFollowTask
 * and onDestroy share the progress dialog field.
 */
package com.beltavia.wereward;

import android.app.Activity;
import android.app.ProgressDialog;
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

public class RewardSubmittedScreen extends Activity {
	@Override
    // for the back button
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back calls Singleton.gc() and finishes, returning true so the default back handling does
        // not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Singleton.gc();
        	finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
	
	private ProgressDialog postDialog;

	private class SendFollowTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			postDialog = ProgressDialog.show(RewardSubmittedScreen.this, "Please Wait...","Following on Twitter...",true,false);
			postDialog.setIcon(R.drawable.icon);
		}
		
		@Override
		protected Void doInBackground(Void... voids) {

	   		// With no task argument, the business is read from the Singleton's business parameter.
	   		Singleton.getInstance().getWeRewardAPI().follow(""+Singleton.getInstance().getBusinessParm().twitterId);

	   		return null;
		}

		@Override
		protected void onPostExecute(Void result) {
        	// After the follow call returns, the shared state is released, the dialog closes and
        	// the done button is disabled.
        	Singleton.gc();
			postDialog.dismiss();
			ImageButton done = (ImageButton) findViewById(R.id.done_button);
			done.setEnabled(false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
	    setContentView(R.layout.rewards_submitted_profile);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

	    final WebView webView = (WebView) this.findViewById(R.id.comeon);
	    if (webView != null) {
	    	webView.getSettings().setJavaScriptEnabled(true);
	    	webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
	    	DisplayMetrics metrics = Singleton.getInstance().getMetrics();
	        // The initial scale is 100 at default density (160 dpi) and 150 at high density (240
	        // dpi), matching density ratios of 1.0 and 1.5; other densities keep the WebView's own
	        // scale.
	        if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT) {
	        	webView.setInitialScale(100);
	        }
	        if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
	        	webView.setInitialScale(150);
	        }
	    	webView.getSettings().setUseWideViewPort(false);
	    	// Every link loads in this same WebView instead of going to a browser, and returning
	    	// true marks the URL as handled.
	    	webView.setWebViewClient(new WebViewClient() {
	    		public boolean shouldOverrideUrlLoading(WebView view, String
	    				url)
	    		{
	    			webView.loadUrl(url);
	    				return true;
	    		}
	    	});

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				String transactionId = extras.getString("transactionId");
				// When the extras or the transactionId are missing, nothing is loaded and the view
				// stays blank.
				if (transactionId != null) {				
			        webView.loadUrl("https://api.loyalty-app.example/webview/transaction_complete?public_id="+transactionId);
				}
			}
	    }
	    
	    
	    final ImageButton done_button = (ImageButton) findViewById(R.id.done_button);
	    done_button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            //set the run function for the going back screen by activity
	        	Activity returnToScreen = Singleton.getInstance().getPostRewardReturnToScreen();
	        	if (returnToScreen != null) {
	        		if (returnToScreen.getClass().equals(HomeScreen.class)) {
				    	HomeScreen hs = (HomeScreen) returnToScreen;
		        		hs.refreshEstablishments.run();
	        		} else if (returnToScreen.getClass().equals(TaskListScreen.class)) {
				    	TaskListScreen ts = (TaskListScreen) returnToScreen;
		        		ts.refreshTasks.run();
	        		} else if (returnToScreen.getClass().equals(ProductListScreen.class)) {
				    	ProductListScreen ps = (ProductListScreen) returnToScreen;
		        		ps.refreshProducts.run();
	        		}
	        	}
	        	// finish runs on every path, after any refresh.
	        	RewardSubmittedScreen.this.finish();
	        }
	    });

	}
	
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

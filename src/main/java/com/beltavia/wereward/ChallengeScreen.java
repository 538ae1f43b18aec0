/*
 * Lets the patron answer a business's rejection of a reward by sending a challenge. The business
 * name and the reject reason come from the reward parameters in Singleton, which must be set
 * before this screen opens. Submit runs SendChallengeTask: a progress dialog goes up, the text
 * typed into the feedback field is sent with the reward's public id through the API's challenge
 * call, and the returned Boolean is handed to onPostExecute. postDialog is shared by the task and
 * onDestroy.
 */
package com.beltavia.wereward;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class ChallengeScreen extends Activity {

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
    	// Back runs Singleton.gc and closes only this screen; every other key keeps the default
    	// handling.
    	boolean bHandled = false;
    	switch (keyCode)  {
			case KeyEvent.KEYCODE_BACK:
	            Singleton.gc();
	            finish();
				bHandled = true;
    	}
    	if (!bHandled)
    		bHandled = super.onKeyDown(keyCode, event);
    	return bHandled;
    }
	
	@Override
    public boolean onSearchRequested() {
		return false;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.challenge_screen);
        
        // Set title by using the custom layout
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        
        // the merchant's rejection message
        final TextView bizWroteText = (TextView) findViewById(R.id.biz_wrote_text);
        final TextView bizText = (TextView) findViewById(R.id.biz_text);
        
        if (bizWroteText != null) {
        	// Each label is set only when its view exists in the layout.
        	bizWroteText.setText(Singleton.getInstance().getRewardParm().business.businessName + " Wrote:");
        }
        if (bizText != null) {
        	bizText.setText(Singleton.getInstance().getRewardParm().reject_reason);
        }
        final ImageButton cancel = (ImageButton)findViewById(R.id.cancel_button);
		final ImageButton submit = (ImageButton)findViewById(R.id.submit_button);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
            }
        });

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap starts a new task; the modal dialog it shows at once keeps the buttons
				// from being tapped again until the task ends.
				new SendChallengeTask().execute();
			}
        });
	}

	private ProgressDialog postDialog;

	private class SendChallengeTask extends AsyncTask<Void, Void, Boolean> {
        
		@Override
		protected void onPreExecute() {
			// Not cancelable, so back cannot hide it while the request is running; onPostExecute
			// dismisses it.
			postDialog = ProgressDialog.show(ChallengeScreen.this, "Please Wait...", "Sending challenge...", true, false);
			postDialog.setIcon(R.drawable.icon);
		}

		protected Boolean doInBackground(Void... unused) {
			final EditText feedbackText = (EditText) findViewById(R.id.feedback_text);
			
			WeRewardAPI api = Singleton.getInstance().getWeRewardAPI();
			return api.challenge(Singleton.getInstance().getRewardParm().public_id, feedbackText.getEditableText().toString());
		}

		/**
		 * The screen closes once the challenge is sent; otherwise it stays open with the typed
		 * text and says so.
		 */
		protected void onPostExecute(Boolean success) {
        	postDialog.dismiss();
			if (success) {
				finish();
			} else {
				Toast.makeText(ChallengeScreen.this, "Oh no! Your challenge could not be sent.", Toast.LENGTH_SHORT).show();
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

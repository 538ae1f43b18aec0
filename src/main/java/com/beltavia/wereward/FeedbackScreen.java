/*
 * Sends free-text feedback tagged with the signed-in patron's id. Submit starts SendFeedbackTask,
 * which puts up a progress dialog, then in the background reads the patron from the application
 * object and the text from the feedback field and posts both through the API's feedback call. The
 * Boolean result reaches onPostExecute, and onDestroy also dismisses postDialog if it was ever
 * set.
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
import android.widget.Toast;

public class FeedbackScreen extends Activity {

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
    	// Back runs Singleton.gc before finishing; all other keys fall through to the default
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
        setContentView(R.layout.feedback_screen);
        
        // Set title by using the custom layout
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        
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
				new SendFeedbackTask().execute();
			}
        });
	}

	private ProgressDialog postDialog;

	private class SendFeedbackTask extends AsyncTask<Void, Void, Boolean> {
        
		@Override
		protected void onPreExecute() {
			// Not cancelable, so back cannot dismiss it mid-request, and the buttons stay blocked
			// until onPostExecute.
			postDialog = ProgressDialog.show(FeedbackScreen.this, "Please Wait...", "Sending feedback...", true, false);
			postDialog.setIcon(R.drawable.icon);
		}

		protected Boolean doInBackground(Void... unused) {
			WeRewardApplication wereward = ((WeRewardApplication)getApplicationContext());
			// A Patron must be present on the application object by the time the task runs.
			String patronID = wereward.getPatron().getId();
			final EditText feedbackText = (EditText) findViewById(R.id.feedback_text);
			WeRewardAPI api = Singleton.getInstance().getWeRewardAPI();
			// The screen closes once the feedback is sent; otherwise it stays open with the text.
			return api.feedback(patronID, feedbackText.getEditableText().toString());
		}

		protected void onPostExecute(Boolean success) {
        	// Dismissed first, whatever the outcome.
        	postDialog.dismiss();
			if (success) {
				finish();
			} else {
				Toast.makeText(FeedbackScreen.this, "Oh no! Your feedback could not be sent.", Toast.LENGTH_SHORT).show();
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

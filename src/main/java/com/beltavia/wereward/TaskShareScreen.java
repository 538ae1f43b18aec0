/*
 * Lets the patron edit a share message about the current task and send it to Twitter, Facebook or
 * both. A network's toggle works only for a linked account, and the visibility of its check image
 * is the selected state that TaskShareTask reads when sending. A counter shows how many of 110
 * characters are left. Cancel and a successful share both move on to RewardSubmittedScreen with
 * Singleton's task transaction id, while a failed share stays on this screen and shows a toast.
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
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class TaskShareScreen extends Activity {

	/**
	 * A patron counts as linked to Twitter only when the patron is present and holds a non-null id
	 * other than "0"; a missing patron gives false.
	 */
	private Boolean isTwitterEnabled() {
		WeRewardApplication wereward = (WeRewardApplication) getApplicationContext();
		Patron patron = wereward.getPatron();

		Boolean isTwitterEnabled;

		if ((patron != null) && (patron.getTwitterId() != null)
				&& (!patron.getTwitterId().equals("0"))) {
			isTwitterEnabled = true;
		} else {
			isTwitterEnabled = false;
		}

		return isTwitterEnabled;
	}

	/**
	 * Uses the same rule as isTwitterEnabled, applied to the Facebook id.
	 */
	private boolean isFacebookEnabled() {
		WeRewardApplication wereward = (WeRewardApplication) getApplicationContext();
		Patron patron = wereward.getPatron();

		boolean isFacebookEnabled;

		if ((patron != null) && (patron.getFacebookId() != null)
				&& (!patron.getFacebookId().equals("0"))) {
			isFacebookEnabled = true;
		} else {
			isFacebookEnabled = false;
		}

		return isFacebookEnabled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue;

		// Back is consumed after Singleton.gc(), and finish is not called, so the key does not
		// leave this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Singleton.gc();
			retValue = true;
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}

		return retValue;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.task_share_screen);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

		ImageButton cancelButton = (ImageButton) findViewById(R.id.cancel_button);
		ImageButton hollaButton = (ImageButton) findViewById(R.id.holla_button);

		final ImageView twitterCheck = (ImageView) findViewById(R.id.twitter_check);
		final ImageView facebookCheck = (ImageView) findViewById(R.id.facebook_check);

		final EditText hollaText = (EditText) findViewById(R.id.holla_text);
		final TextView hollaCount = (TextView) findViewById(R.id.holla_count);

		final Button twitterButton = (Button) findViewById(R.id.twitter_button);
		final Button facebookButton = (Button) findViewById(R.id.facebook_button);

		// Both checks start hidden. Each one is shown, together with its selected button image,
		// only for a linked account, and the buttons of unlinked accounts are disabled so they
		// cannot be toggled on.
		twitterCheck.setVisibility(View.INVISIBLE);
		facebookCheck.setVisibility(View.INVISIBLE);

		if (isTwitterEnabled()) {
			twitterButton.setBackgroundResource(R.drawable.twitter_selected);
			twitterCheck.setVisibility(View.VISIBLE);
		}

		if (isFacebookEnabled()) {
			facebookButton.setBackgroundResource(R.drawable.facebook_selected);
			facebookCheck.setVisibility(View.VISIBLE);
		}

		if (!isTwitterEnabled()) {
			twitterButton.setEnabled(false);
		}

		if (!isFacebookEnabled()) {
			facebookButton.setEnabled(false);
		}

		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isShown is true only while the check and all its ancestors are visible; a toggle
				// flips the check and the button image together, so a shown check becomes hidden
				// with twitter_off.
				if (twitterCheck.isShown()) {
					twitterCheck.setVisibility(View.INVISIBLE);
					twitterButton.setBackgroundResource(R.drawable.twitter_off);
				} else {
					twitterCheck.setVisibility(View.VISIBLE);
					twitterButton.setBackgroundResource(R.drawable.twitter_selected);
				}
			}
		});

		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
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

		hollaText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable e) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Shows the characters left out of 110, so a 30-character message shows 80;
				// nothing in this listener stops the count from going below zero.
				hollaCount.setText("" + (110 - hollaText.getText().toString().length()));
			}
		});

		// The watcher is added before this setText, so the counter is already filled for the
		// default message, which names the current task held in Singleton.
		hollaText.setText("I just answered the "
				+ Singleton.getInstance().getCurrentTask().name
				+ " poll from @WeReward");

		if (cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel skips sharing and moves on with the stored transaction id.
					Intent myIntent = new Intent(TaskShareScreen.this,
							RewardSubmittedScreen.class);
					myIntent.putExtra("transactionId",
							Singleton.getInstance().getTaskTID());
					TaskShareScreen.this.startActivity(myIntent);

					finish();
				}
			});
		}

		if (hollaButton != null) {
			hollaButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each press starts a new task, and its dialog cannot be cancelled, so it
					// covers the screen until the result arrives.
					new TaskShareTask().execute(TaskShareScreen.this);
				}
			});
		}

	}

	/**
	 * Written by TaskShareTask.onPreExecute and dismissed in its onPostExecute or in onDestroy.
	 */
	private ProgressDialog postDialog;

	private class TaskShareTask
			extends AsyncTask<TaskShareScreen, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			postDialog = ProgressDialog.show(TaskShareScreen.this, "Please Wait...",
					"Sending share...", true, false);
			postDialog.setIcon(R.drawable.icon);
		}

		@Override
		protected Boolean doInBackground(TaskShareScreen... arg0) {
			String tid = Singleton.getInstance().getTaskTID();
			// The text and the two check states are read again by id and passed to share, so the
			// toggles' visibility decides which networks receive the message.
			EditText hollaText = (EditText) findViewById(R.id.holla_text);
			ImageView twitterCheck = (ImageView) findViewById(R.id.twitter_check);
			ImageView facebookCheck = (ImageView) findViewById(R.id.facebook_check);

			return Singleton.getInstance().getWeRewardAPI().share(
					tid, hollaText.getEditableText().toString(),
					twitterCheck.isShown(), facebookCheck.isShown());
		}

		@Override
		protected void onPostExecute(Boolean shared) {
			// The dialog is dismissed before either branch runs, so it closes on success and on
			// failure alike.
			Singleton.gc();
			postDialog.dismiss();
			String transactionId = Singleton.getInstance().getTaskTID();

			// A share that was not sent keeps the screen open with its text.
			if (!shared) {
				Toast.makeText(TaskShareScreen.this, "Oh no! Your share could not be sent.", Toast.LENGTH_SHORT).show();
				return;
			}

			Log.i(getClass().getSimpleName(),
					"create transaction return code: " + transactionId);

			// Continue To Final Screen
			if (transactionId != null) {
				Intent myIntent = new Intent(TaskShareScreen.this,
						RewardSubmittedScreen.class);
				myIntent.putExtra("transactionId", transactionId);
				TaskShareScreen.this.startActivity(myIntent);
			}
			finish();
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

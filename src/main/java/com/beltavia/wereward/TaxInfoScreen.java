/*
 * Collects a patron's mailing address and SSN or FEIN and posts them through the WeReward API. The
 * submit handler checks the fields in a fixed order and shows an error on the first field that
 * fails, and only a full pass starts PostMoreInfoTask. That task reads the same views again and
 * sends them in the background behind a progress dialog. On success it marks Singleton as having
 * an address and closes the screen.
 */
package com.beltavia.wereward;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

public class TaxInfoScreen extends Activity {
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue;

		// Back runs Singleton.gc(), closes this screen and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Singleton.gc();
			finish();
			retValue = true;
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}

		return retValue;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.tax_info_screen);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

		ImageButton cancelButton = (ImageButton) findViewById(R.id.cancel_button);
		ImageButton submitButton = (ImageButton) findViewById(R.id.submit_button);

		final EditText address = (EditText) findViewById(R.id.address_text);
		final EditText city = (EditText) findViewById(R.id.city_text);
		final Spinner state = (Spinner) findViewById(R.id.state_text);
		// The spinner lists the entries of R.array.states, and the text of the selected item is
		// what gets checked and sent.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				TaxInfoScreen.this, R.array.states, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		state.setAdapter(adapter);
		final EditText zip = (EditText) findViewById(R.id.zip_text);
		final EditText ssnfein = (EditText) findViewById(R.id.ssnfein_text);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks stop at the first failure, in the order address, city, state, zip,
				// then SSN/FEIN, so one click shows at most one error. When the selected state's
				// text is empty, none of the later checks run and no error is set.
				if (address.getEditableText().toString().equalsIgnoreCase("")) {
					address.setError("Address is required!");
				} else if (city.getEditableText().toString().equalsIgnoreCase("")) {
					city.setError("City is required!");
				} else if (!state.getSelectedItem().toString().equalsIgnoreCase("")) {
					// Lengths count characters: a zip of "1234" fails and "12345" passes, and
					// "123-45-6789" has 11 characters, so it passes the SSN/FEIN length check.
					if (!zip.getEditableText().toString().equalsIgnoreCase("")
							&& zip.getEditableText().toString().length() == ZIP_LENGTH) {
						if (!ssnfein.getEditableText().toString().equalsIgnoreCase("")
								&& ssnfein.getEditableText().toString().length() == SSN_FEIN_LENGTH) {
							new PostMoreInfoTask().execute();
						} else {
							ssnfein.setError("SSN / FEIN is required and MUST be 11 digits long!");
						}
					} else {
						zip.setError("Zip Needed! 5 digits!");
					}
				}
			}
		});

	}

	/**
	 * The exact lengths the submit handler requires for the zip and SSN/FEIN fields.
	 */
	private static final int ZIP_LENGTH = 5;
	private static final int SSN_FEIN_LENGTH = 11;

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	private ProgressDialog postDialog;

	private class PostMoreInfoTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * These initializers run when the task is built in the submit handler, on the UI thread,
		 * and doInBackground later reads their text.
		 */
		final EditText address = (EditText) findViewById(R.id.address_text);
		final EditText city = (EditText) findViewById(R.id.city_text);
		final Spinner state = (Spinner) findViewById(R.id.state_text);
		final EditText zip = (EditText) findViewById(R.id.zip_text);
		final EditText ssnfein = (EditText) findViewById(R.id.ssnfein_text);

		@Override
		protected void onPreExecute() {
			postDialog = ProgressDialog.show(TaxInfoScreen.this, "Please Wait...",
					"Posting tax info...", true, false);
			postDialog.setIcon(R.drawable.icon);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			WeRewardApplication wereward = (WeRewardApplication) getApplicationContext();
			String patronId = wereward.getPatron().getId();
			return Singleton.getInstance().getWeRewardAPI().moreInfo(
					patronId,
					address.getEditableText().toString(),
					city.getEditableText().toString(),
					state.getSelectedItem().toString(),
					zip.getEditableText().toString(),
					ssnfein.getEditableText().toString());
		}

		@Override
		protected void onPostExecute(Boolean flag) {
			// The dialog is dismissed before the result is checked, so it closes in both branches.
			Singleton.gc();
			postDialog.dismiss();
			// Sets hasAddress and closes the screen only on true; otherwise it stays open with the form.
			if (flag) {
				Singleton.getInstance().setHasAddress(true);
				finish();
			} else {
				Toast.makeText(TaxInfoScreen.this, "Oh no! Your tax info could not be sent.", Toast.LENGTH_SHORT).show();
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

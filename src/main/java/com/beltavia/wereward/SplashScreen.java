/*
 * Forwards at once to WeRewardMain and finishes, so this layout-less screen is never left on the
 * back stack for Back to return to.
 */
package com.beltavia.wereward;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by LoginScreen when a patron id and key are stored: opens the main screen, which
 * re-authenticates the patron, and closes.
 */
public class SplashScreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, WeRewardMain.class));
		finish();
	}
}

/*
 * Keeps the signed-in Patron in memory for as long as the process lives; clearPatronData drops it
 * and erases the stored sign-in too.
 */
package com.beltavia.wereward;

import android.app.Application;

/**
 * Holds the signed-in patron for every screen.
 */
public class WeRewardApplication extends Application {

	/**
	 * Null until setPatron and after clearPatronData.
	 */
	private Patron patron;

	public Patron getPatron() {
		return patron;
	}

	public void setPatron(Patron patron) {
		this.patron = patron;
	}

	/**
	 * Forgets the patron and the stored patron id and authentication key.
	 */
	public void clearPatronData() {
		patron = null;
		new WeRewardPreferences(getApplicationContext()).clearPatronData();
	}
}

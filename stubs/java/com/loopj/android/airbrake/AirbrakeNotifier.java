/*
 * Stand-in for loopj's android-airbrake AirbrakeNotifier (com.loopj.android.airbrake), which no
 * registry serves: only register, which keeps the context and API key and sends nothing.
 */
package com.loopj.android.airbrake;

import android.content.Context;

/**
 * Crash-report service. Here it only keeps what register is given; no network.
 */
public class AirbrakeNotifier {
	private static Context context;
	private static String apiKey;

	/**
	 * Installs no uncaught-exception handler and sends nothing, unlike the library's register.
	 */
	public static void register(Context context, String apiKey) {
		AirbrakeNotifier.context = context;
		AirbrakeNotifier.apiKey = apiKey;
	}
}

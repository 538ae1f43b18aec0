/*
 * Fetches the patron's queued messages and posts one notification per message. Each start command
 * runs a FetchMessagesTask: its background step reads the id and asks the server through the
 * Singleton's WeRewardAPI, and onPostExecute, on the main thread, posts the notifications. Clients
 * that bind get a LocalBinder, through which they reach the service and can clear its
 * notifications.
 */
package com.beltavia.wereward;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the messages the server has queued for the patron whose id WeRewardMain wrote to
 * publicId.dat. Tapping one opens WeRewardMain on the tab it names.
 */
public class WeRewardPushService extends Service {

	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		WeRewardPushService getService() {
			return WeRewardPushService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new FetchMessagesTask().execute();
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	public void clearNotifications() {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	private String readPatronId() {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(openFileInput("publicId.dat")));
			// Only the first line is read; an empty file gives null, and a missing file throws
			// FileNotFoundException, an IOException, so it also gives null.
			return in.readLine();
		} catch (IOException e) {
			Log.e(getClass().getName(), "IOException: " + e.toString());
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void showNotification(String message, int index) {
		// Ids come from a counter in the Singleton, so each notification gets a new one and none
		// replaces another.
		int id = Singleton.getInstance().getNotificationId() + 1;
		Singleton.getInstance().setNotificationId(id);
		Intent intent = new Intent(this, WeRewardMain.class);
		intent.putExtra("index", index);
		// The id doubles as the request code, so every notification keeps its own PendingIntent
		// and index extra instead of FLAG_UPDATE_CURRENT overwriting one shared intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle("WeReward")
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.getNotification();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}

	private class FetchMessagesTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String patronId = readPatronId();
			if (patronId == null) {
				return null;
			}
			return Singleton.getInstance().getWeRewardAPI().scrapeJSON(
					"https://api.rewards-service.example/api/notifications?apikey=" + Keys.WEREWARD_API_KEY
					+ "&patron_id=" + patronId);
		}

		@Override
		protected void onPostExecute(String reply) {
			if (reply == null) {
				return;
			}
			try {
				JSONArray notifications = new JSONObject(reply).getJSONArray("notifications");
				for (int i = 0; i < notifications.length(); i++) {
					JSONObject o = notifications.getJSONObject(i);
					// A missing index defaults to 0; a bad entry ends the loop, leaving the
					// notifications already posted.
					showNotification(o.getString("message"), o.optInt("index"));
				}
			} catch (JSONException e) {
				Log.e(getClass().getName(), "JSONException: " + e.toString());
			}
		}
	}
}

/*
 * Shows a paged list of reward tasks and opens the detail screen for the tapped one. The list
 * adapter wraps the task list held by Singleton, so each load clears that list, asks the API for
 * the current page, and redraws from whatever the list then holds. A RefreshTasksTask runs the
 * load behind a modal progress dialog kept in postDialog, which onPostExecute and onDestroy
 * dismiss. Rows without a photo show a placeholder bitmap and start a DownloadListImageTask, whose
 * result is stored on the task and triggers a redraw. The options menu reloads page one, moves to
 * the next page, or signs the patron off.
 */
package com.beltavia.wereward;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class TaskListScreen extends ListActivity {

	private TaskAdapter m_adapter;

	/**
	 * Page number passed to the API; it starts at 1, Refresh resets it to 1 and More raises it by
	 * one.
	 */
	private int m_page = 1;
	/**
	 * Decoded once in onCreate from R.drawable.chops and shown in rows whose task has no bitmap
	 * yet.
	 */
	private Bitmap ph;

	/**
	 * Starts a fresh load when run; it has to run on the UI thread, because AsyncTask.execute and
	 * the progress dialog it opens need that thread.
	 */
	public Runnable refreshTasks = new Runnable() {
		@Override
		public void run() {
			new RefreshTasksTask().execute();
		}
	};

	/**
	 * Redraws the rows from the current list, and is skipped while the adapter is not yet built.
	 */
	public Runnable returnRes = new Runnable() {
		@Override
		public void run() {
			if (m_adapter != null) {
				m_adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue;

		// Back is consumed here: the screen finishes and System.exit(0) ends the whole process, so
		// the default back handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			System.exit(0);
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
		setContentView(R.layout.task_list_screen);

		// Passes this activity to Singleton through two setters, this one and setTaskListScreen
		// below.
		Singleton.getInstance().setPostRewardReturnToScreen(this);

		final ListView listView = (ListView) findViewById(android.R.id.list);

		// The adapter is built over the list object that getTasks returns here, so any change to
		// that object shows once the adapter is notified.
		m_adapter = new TaskAdapter(this, R.layout.task_row, Singleton
				.getInstance().getTasks());
		setListAdapter(m_adapter);

		// Tasks left over from an earlier visit are dropped before the first load; the null check
		// covers the case where Singleton holds no list.
		if ((Singleton.getInstance().getTasks() != null)
				&& (Singleton.getInstance().getTasks().size() > 0)) {
			Singleton.getInstance().getTasks().clear();
		}
		// onCreate already runs on the UI thread, so runOnUiThread runs returnRes at once and the
		// emptied list is drawn before loading starts.
		runOnUiThread(returnRes);

		Singleton.getInstance().setTaskListScreen(this);

		ph = BitmapFactory.decodeResource(getResources(), R.drawable.chops);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// The clicked task becomes Singleton's current task before TaskDetailScreen
				// starts, so it is already set when that screen opens.
				Task task = (Task) listView.getItemAtPosition(position);
				Singleton.getInstance().setCurrentTask(task);
				Intent myIntent = new Intent(TaskListScreen.this,
						TaskDetailScreen.class);
				TaskListScreen.this.startActivity(myIntent);
			}
		});

		// execute throws RejectedExecutionException when AsyncTask's executor refuses the task;
		// the exception is only printed, which leaves the list empty and shows no dialog.
		try {
			new RefreshTasksTask().execute();
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected, and findItem
		// looks the items up by those ids to set their icons.
		menu.add(0, 0, 0, "Refresh");
		menu.add(0, 1, 0, "More");
		menu.add(0, 2, 0, "Sign Off");
		menu.findItem(0).setIcon(R.drawable.ic_menu_refresh);
		menu.findItem(1).setIcon(android.R.drawable.ic_menu_more);
		menu.findItem(2).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;

		switch (item.getItemId()) {

		case 0:
			// Refresh goes back to page 1; onPreExecute clears the list as well, so this clear
			// only empties it before the task starts.
			m_page = 1;
			Singleton.getInstance().getTasks().clear();
			Singleton.getInstance().setupGPS();

			try {
				new RefreshTasksTask().execute();
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			}
			retValue = true;
			break;

		case 1:
			// More loads the next page in place of the current one, because onPreExecute clears
			// the list; for example, from page 2 it requests page 3 and shows only those tasks.
			m_page = m_page + 1;
			Singleton.getInstance().setupGPS();

			try {
				new RefreshTasksTask().execute();
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			}
			retValue = true;
			break;

		case 2:
			AlertDialog alertDialog = new AlertDialog.Builder(TaskListScreen.this).create();
			alertDialog.setTitle("Confirm Sign Off");
			alertDialog.setMessage("Do you really want to sign off?");
			alertDialog.setButton("Sign Off", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Sign Off clears the stored patron data, opens LoginScreen and finishes this
					// screen; No only closes the dialog.
					WeRewardApplication wereward = (WeRewardApplication) getApplicationContext();
					wereward.clearPatronData();

					Intent myIntent = new Intent(TaskListScreen.this,
							LoginScreen.class);
					TaskListScreen.this.startActivity(myIntent);

					finish();
				}
			});
			alertDialog.setButton2("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			});

			alertDialog.setIcon(R.drawable.icon);
			alertDialog.show();

			retValue = true;
			break;

		default:
			retValue = false;
		}

		return retValue;
	}

	/**
	 * Shared by every RefreshTasksTask; each onPreExecute overwrites it with a new dialog.
	 */
	private ProgressDialog postDialog;

	private class RefreshTasksTask extends AsyncTask<Void, Void, Long> {

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and cannot be cancelled, so the user waits until
			// onPostExecute dismisses it.
			postDialog = ProgressDialog.show(TaskListScreen.this, "Please Wait...",
					"Loading Tasks...", true, false);
			postDialog.setIcon(android.R.drawable.ic_menu_search);

			// Emptying the list and notifying here, on the UI thread, stops the adapter from
			// drawing stale rows while the background load runs.
			Singleton.getInstance().getTasks().clear();
			if (m_adapter != null) {
				m_adapter.notifyDataSetChanged();
			}

		}

		@Override
		protected Long doInBackground(Void... args) {
			WeRewardApplication wereward = (WeRewardApplication) getApplicationContext();
			String patronId = wereward.getPatron().getId();

			// The return value is not used; the rows come from Singleton's task list.
			Singleton.getInstance().getWeRewardAPI().getTasks(patronId, m_page);

			if (Singleton.getInstance().getTasks().size() > 0) {
				Task task = Singleton.getInstance().getTasks().get(0);

				for (int i = 1; i < Singleton.getInstance().getTasks().size(); i++) {
					task = Singleton.getInstance().getTasks().get(i);
				}

			}
			return 0l;
		}

		@Override
		protected void onPostExecute(Long result) {
			postDialog.dismiss();
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing would leak with this screen, e.g. when it is rotated while loading.
		if (postDialog != null) {
			postDialog.dismiss();
		}
	}

	/**
	 * Binds each Task to a task_row view and reuses convertView when one is given. It reads rows
	 * from the same list that was passed to the ArrayAdapter constructor, so positions and counts
	 * agree.
	 */
	private class TaskAdapter extends ArrayAdapter<Task> {

		private ArrayList<Task> tasks;

		public TaskAdapter(Context context, int textViewResourceId,
				ArrayList<Task> tasks) {
			super(context, textViewResourceId, tasks);
			this.tasks = tasks;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.task_row, null);
			}
			LinearLayout view = (LinearLayout) v
					.findViewById(R.id.row_background);

			if (view != null) {
				// Row colors alternate: even positions such as 0 and 2 get 0xFFE4E8DC, and odd
				// positions such as 1 and 3 get white.
				if ((position % 2) != 0) {
					view.setBackgroundColor(Color.WHITE);
				} else {
					view.setBackgroundColor(0xFFE4E8DC);
				}
			}
			Task task = tasks.get(position);
			if (task != null) {
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView st = (TextView) v.findViewById(R.id.shorttext);
				TextView pt = (TextView) v.findViewById(R.id.pointstext);
				ImageView bm = (ImageView) v.findViewById(R.id.photobitmap);

				if (tt != null) {
					tt.setText(task.name);
				}

				if (st != null) {
					st.setText(task.tagline);
				}

				if (pt != null) {
					// Joining with an empty string hands setText text, whatever the type of
					// points.
					pt.setText("" + task.points);
				}

				if (bm != null) {
					// Clearing the image first keeps a reused row from showing the previous task's
					// photo.
					bm.setImageBitmap(null);

					if (task.photoBitmap != null) {
						// A recycled bitmap cannot be drawn, so such a row stays blank; the catch
						// logs drawing errors so the list does not fail.
						if (!task.photoBitmap.isRecycled()) {
							try {
								bm.setImageBitmap(task.photoBitmap);
							} catch (RuntimeException e) {
								Log.e(getClass().getName(), e.getMessage());
							}
						}
					} else {
						// no photo yet: show the placeholder and start downloading it
						bm.setImageBitmap(ph);
						try {
							// Every bind of a task that still lacks a bitmap starts a download, so
							// a row drawn again before the first download finishes starts another
							// one.
							new DownloadListImageTask().execute(task);
						} catch (RejectedExecutionException e) {
							Log.e(getClass().getSimpleName(),
									"RejectedExecutionException: " + e.toString());
						}
					}
				}

			}

			return v;
		}

	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	private class DownloadListImageTask extends
			AsyncTask<Task, Integer, Bitmap> {
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it, so the
		 * finished bitmap reaches the right task.
		 */
		Task task;

		@Override
		protected Bitmap doInBackground(Task... params) {
			task = params[0];

			String url = task.photoUrlSmall;

			// The small photo URL is preferred; when it is null or empty the full photo URL is
			// used, and the bitmap is requested at 40 by 40.
			if ((url == null) || (url.length() == 0)) {
				url = task.photoUrl;
			}

			return (new BitmapFromUrl(url, 40, 40).getMyBitmap());
		}

		protected void onPostExecute(Bitmap result) {
			// If the result is null, photoBitmap stays null and nothing is redrawn, so the download
			// is not started again at once; the next redraw starts a new one.
			task.photoBitmap = result;
			if (m_adapter != null && result != null) {
				m_adapter.notifyDataSetChanged();
			}
		}
	}

}

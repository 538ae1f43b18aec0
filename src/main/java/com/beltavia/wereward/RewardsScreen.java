package com.beltavia.wereward;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class RewardsScreen extends ListActivity {

	/**
	 * The download tasks and returnRes notify whichever one is set, and switching tabs leaves only
	 * one of them non-null.
	 */
	private RewardAdapter m_adapter;
    private ReferralAdapter r_adapter;
	private Bitmap ph;

			/**
			 * Back finishes the screen and then ends the whole process, so no earlier screen is
			 * returned to.
			 */
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				boolean consume;
		    	
		    	if (keyCode == KeyEvent.KEYCODE_BACK) {
		    		finish();
		    		System.exit(0);
		    		consume = true;
		    	} else {
		    	
		    		consume = super.onKeyDown(keyCode, event);
		    	}		    	
		    	
				return consume;
			}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These codes are sent as the "rewardType" extra to RewardDetailScreen. They tell it which
		// list the tapped reward came from.
		final int PENDING = 0;
		final int APPROVED = 1;
		final int DECLINED = 2;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rewards_screen);
		
		ph = BitmapFactory.decodeResource(getResources(), R.drawable.chops);
		
		ImageButton pendingButton = (ImageButton)findViewById(R.id.pending_button);
		ImageButton approvedButton = (ImageButton)findViewById(R.id.approved_button);
		ImageButton declinedButton = (ImageButton)findViewById(R.id.declined_button);
		ImageButton referralButton = (ImageButton)findViewById(R.id.referral_button);
		
		// The tag of "1" marks the active tab, and the item click handler reads it. Pending is the
		// default, matching the adapter set further down.
		pendingButton.setTag("1");
		approvedButton.setTag("0");
		declinedButton.setTag("0");
		referralButton.setTag("0");

		TextView emptyText = (TextView)findViewById(android.R.id.empty);
		ScrollView referEmpty = (ScrollView)findViewById(R.id.refer_empty);
		
		if (referEmpty != null) {
			referEmpty.setVisibility(ScrollView.INVISIBLE);
			TextView referralLink = (TextView)findViewById(R.id.referral_link);
			if (referralLink != null) {
				referralLink.setText(Singleton.getInstance().getPatronShortLink());
			}
		}
		if (emptyText != null) {
			emptyText.setText("No Pending Claims");
		}
		
		pendingButton.setOnTouchListener(
				new View.OnTouchListener() { 
					// This runs for every touch event of a gesture, not once per tap. Returning
					// false lets the button still handle the touch normally.
					public boolean onTouch(View v, MotionEvent event)
					{
		            	pendingButton.setTag("1");
						approvedButton.setTag("0");
						declinedButton.setTag("0");
						referralButton.setTag("0");
						// Photos of the other lists are recycled before the pending list is shown,
						// which keeps only one list's bitmaps in memory.
						clearApproved();
						clearDeclined();
						clearReferrals();
						m_adapter = null;
						r_adapter = null;
						// The list is rebuilt from the Singleton's current pending list rather
						// than reused. Any rewards fetched since the last build are picked up.
						m_adapter = new RewardAdapter(RewardsScreen.this, R.layout.rewards_row, Singleton.getInstance().getPendingRewards());
						setListAdapter(m_adapter);
		        		m_adapter.notifyDataSetChanged();
		        		
		        		TextView emptyText = (TextView)findViewById(android.R.id.empty);
		        		ScrollView referEmpty = (ScrollView)findViewById(R.id.refer_empty);
						if (referEmpty != null) {referEmpty.setVisibility(ScrollView.INVISIBLE);}
						if (emptyText != null) {emptyText.setText("No Pending Claims");}
		        		
						return false;
					}
				}
		);

		approvedButton.setOnTouchListener(
				new View.OnTouchListener() { 
					public boolean onTouch(View v, MotionEvent event)
					{
		            	pendingButton.setTag("0");
						approvedButton.setTag("1");
						declinedButton.setTag("0");
						referralButton.setTag("0");
						clearPending();
						clearDeclined();
						clearReferrals();
						r_adapter = null;
						m_adapter = null;
						m_adapter = new RewardAdapter(RewardsScreen.this, R.layout.rewards_row, Singleton.getInstance().getApprovedRewards());
						setListAdapter(m_adapter);
		        		m_adapter.notifyDataSetChanged();
		        		
		        		TextView emptyText = (TextView)findViewById(android.R.id.empty);
		        		ScrollView referEmpty = (ScrollView)findViewById(R.id.refer_empty);
						if (referEmpty != null) {referEmpty.setVisibility(ScrollView.INVISIBLE);}
						if (emptyText != null) {emptyText.setText("No Approved Rewards");}
		        		
						return false;
					}
				}
		);

		declinedButton.setOnTouchListener(
				new View.OnTouchListener() { 
					public boolean onTouch(View v, MotionEvent event)
					{
		            	pendingButton.setTag("0");
						approvedButton.setTag("0");
						declinedButton.setTag("1");
						referralButton.setTag("0");
						clearApproved();
						clearPending();
						clearReferrals();
						m_adapter = null;
						r_adapter = null;
						m_adapter = new RewardAdapter(RewardsScreen.this, R.layout.rewards_row, Singleton.getInstance().getDeclinedRewards());
						setListAdapter(m_adapter);
		        		m_adapter.notifyDataSetChanged();
		        		
		        		TextView emptyText = (TextView)findViewById(android.R.id.empty);
		        		ScrollView referEmpty = (ScrollView)findViewById(R.id.refer_empty);
						if (referEmpty != null) {referEmpty.setVisibility(ScrollView.INVISIBLE);}
						if (emptyText != null) {emptyText.setText("No Declined Claims");}
		        		
						return false;
					}
				}
		);

		referralButton.setOnTouchListener(
				new View.OnTouchListener() { 
					public boolean onTouch(View v, MotionEvent event)
					{
		            	pendingButton.setTag("0");
						approvedButton.setTag("0");
						declinedButton.setTag("0");
						referralButton.setTag("1");
						clearApproved();
						clearPending();
						clearDeclined();
						m_adapter = null;
						r_adapter = null;
						// The referral list reuses the reward row layout. ReferralAdapter fills
						// its fields with name, location and points.
						r_adapter = new ReferralAdapter(RewardsScreen.this, R.layout.rewards_row, Singleton.getInstance().getReferrals());
						setListAdapter(r_adapter);
						r_adapter.notifyDataSetChanged();
						
						TextView emptyText = (TextView)findViewById(android.R.id.empty);
		        		ScrollView referEmpty = (ScrollView)findViewById(R.id.refer_empty);
		        		
						// For referrals, the plain empty text is hidden and the referral panel
						// with the share link is shown. If the empty view is missing, the panel is
						// hidden instead.
						if (emptyText != null) {
							emptyText.setVisibility(TextView.GONE);
		        		
							if (referEmpty != null) {
								referEmpty.setVisibility(ScrollView.VISIBLE);

								//email button
								ImageButton em = (ImageButton)findViewById(R.id.email_button);
								
								if (em != null) {
									
									// A new listener replaces any earlier one each time this tab
									// is touched.
									em.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
											emailIntent.setType("text/html");
											// The recipient list is left empty so the user picks
											// who to send to in the mail app.
											String[] emailArray = {""}; 
											emailIntent.putExtra(
											android.content.Intent.EXTRA_EMAIL, 
											emailArray); 
											emailIntent.putExtra(
											android.content.Intent.EXTRA_SUBJECT, 
											"I signed up for WeReward");
											// The short link is used both as the href and as the
											// visible link text.
											emailIntent.putExtra(
											Intent.EXTRA_TEXT, 
											Html.fromHtml("Hey!<p>I just signed up for WeReward. It lets you earn cash rewards for taking pictures at places, trying products and downloading apps. You can signup to be part of my network below.<p><a href='" + Singleton.getInstance().getPatronShortLink() + "'>" + Singleton.getInstance().getPatronShortLink() + "</a>"));

											startActivity(Intent.createChooser(emailIntent, "Send mail..."));
									    } 
									});
								}							

							}
						} else if (referEmpty != null) {
							referEmpty.setVisibility(ScrollView.INVISIBLE);
						}
		        		
						return false;
					}
				}
		);
		
		m_adapter = new RewardAdapter(this, R.layout.rewards_row, Singleton.getInstance().getPendingRewards());
		setListAdapter(m_adapter);

		
		// This registers this instance with the Singleton.
		Singleton.getInstance().setRewardsScreen(this);
        
        ImageButton cashOutHistoryButton = (ImageButton)findViewById(R.id.cashout_history_button);
        ImageButton cashOutPaypalButton = (ImageButton)findViewById(R.id.cashout_paypal_button);

        cashOutHistoryButton.setOnClickListener(new View.OnClickListener() {
            
			public void onClick(View v) {
				Intent myIntent = new Intent(RewardsScreen.this, CashOutHistoryScreen.class);
				startActivity(myIntent);
			}
        });

        cashOutPaypalButton.setOnClickListener(new View.OnClickListener() {
            
			public void onClick(View v) {

				// Without an address on file, cashing out first goes to the tax info screen.
				if (!Singleton.getInstance().getHasAddress()) {

					Intent myIntent = new Intent(RewardsScreen.this, TaxInfoScreen.class);
					startActivity(myIntent);

				} else {

					WeRewardApplication wereward = ((WeRewardApplication)getApplicationContext()); 
					String paypalEmailAddress = wereward.getPatron().getPaypalEmailAddress();

					
					// Both a null and an empty PayPal address send the user to the account tab, at
					// index 4, instead of cashing out.
					if (paypalEmailAddress == null || paypalEmailAddress.equals("")) {

				  	    final AlertDialog alertDialog = new AlertDialog.Builder(RewardsScreen.this).create();
				        
	        	alertDialog.setTitle("PayPal Cash Out");
	        	alertDialog.setMessage("Please go to the accounts screen and enter your PayPal email address.");
	        	alertDialog.setButton("Go There Now", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        			
	        			Singleton.getInstance().getWeRewardMainScreen().tabHost.setCurrentTab(4);
	        			alertDialog.dismiss();
			    	}
	        	});
	        	alertDialog.setIcon(R.drawable.icon);
	        	alertDialog.show();
	        	
				} else {
					
					Context context = getApplicationContext();
					CharSequence text = "Cashing out PayPal...";
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
					Singleton.getInstance().getWeRewardAPI().cashout(wereward.getPatron().getId());
				}
			}
		}
		}
        );
        
        ListView lv1 = (ListView) findViewById(android.R.id.list);

        lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Tags are compared by reference, so these checks match only because every setTag
            	// call passes the same interned literal "1". A tag built at run time, such as a
            	// parsed or concatenated string, would never match here.
            	if (pendingButton.getTag()=="1") {
            		Reward r = (Reward)(lv1.getItemAtPosition(position));
            		Singleton.getInstance().setRewardParm(r);
            		Intent myIntent = new Intent(RewardsScreen.this, RewardDetailScreen.class);
            		myIntent.putExtra("rewardType", PENDING);
					startActivity(myIntent);
				}
            	if (approvedButton.getTag()=="1") {
            		Reward r = (Reward)(lv1.getItemAtPosition(position));
            		Singleton.getInstance().setRewardParm(r);
            		Intent myIntent = new Intent(RewardsScreen.this, RewardDetailScreen.class);
            		myIntent.putExtra("rewardType", APPROVED);
					startActivity(myIntent);
	        	}
            	if (declinedButton.getTag()=="1") {
            		Reward r = (Reward)(lv1.getItemAtPosition(position));
            		Singleton.getInstance().setRewardParm(r);
            		Intent myIntent = new Intent(RewardsScreen.this, RewardDetailScreen.class);
            		myIntent.putExtra("rewardType", DECLINED);
					startActivity(myIntent);
            	}
            }
        });

		// RejectedExecutionException is thrown when the task executor cannot accept another task.
		// The refresh is then skipped and the stack trace is printed.
		try {
			new RefreshTasks().execute();
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}

	}
    
	/**
	 * This touches views, so it has to run on the UI thread. Missing header views are skipped.
	 */
	public Runnable headerVars = new Runnable() {
	    public void run() {
	        TextView pointBalance = (TextView) findViewById(R.id.point_balance);
	        if (pointBalance != null) {
	        	// Whole numbers are grouped by thousands, so 1234567 is shown as "1,234,567" and 0
	        	// is shown as "0".
	        	NumberFormat formatter = new DecimalFormat("###,##0");
	        	pointBalance.setText(formatter.format(Singleton.getInstance().getCurrentBalance()));
	        }
	        
	        TextView cashBalance = (TextView) findViewById(R.id.cash_balance);
	        if (cashBalance != null) {
	        	// The balance is divided by 100 for the cash figure. For example, 1234 gives
	        	// "$12.34" and 1234567 gives "$12,345.67".
	        	NumberFormat formatter = new DecimalFormat("$#,##0.00"); 
	        	cashBalance.setText(formatter.format(Singleton.getInstance().getCurrentBalance()/100.0));
	        }
	        
	        TextView lifetimePoints = (TextView) findViewById(R.id.lifetime_points);
	        if (lifetimePoints != null) {
	        	NumberFormat formatter = new DecimalFormat("###,##0");
	        	lifetimePoints.setText(formatter.format(Singleton.getInstance().getLifetimePoints()) + " Lifetime Points Earned * " + formatter.format(Singleton.getInstance().getTotalApproved()) + " Rewards");
	        }
	    }
	};	
	
	/**
	 * This refreshes whichever adapter currently exists, so any rows with new data are redrawn. It
	 * must run on the UI thread.
	 */
	public Runnable returnRes = new Runnable() {
		public void run() {
			ArrayList<Reward> rewards = Singleton.getInstance().getPendingRewards();
			if (rewards != null && rewards.size()>0) {
				if (m_adapter != null) {
					m_adapter.notifyDataSetChanged();
				}
				if (r_adapter != null) {
					r_adapter.notifyDataSetChanged();
				} 
			}
			if (m_adapter != null) {
				m_adapter.notifyDataSetChanged();
			}
			if (r_adapter != null) {
				r_adapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	/**
	 * This is called when the menu button is pressed.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Item ids 0 and 2 must match the cases in onOptionsItemSelected.
		menu.add(0, 0, 0, "Refresh");

		menu.add(0, 2, 0, "Sign Off");
		
		menu.findItem(0).setIcon(R.drawable.ic_menu_refresh);
		menu.findItem(2).setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}
	
	@Override
	/**
	 * This is called when a menu item is selected.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retVal = false;
		
		switch (item.getItemId()) {
		
			case 0:
		        
				try {
					new RefreshTasks().execute();
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				}
				retVal = true;
				break;

			case 2:

        	    final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	        
				alertDialog.setTitle("Confirm Sign Off");
				alertDialog.setMessage("Do you really want to Sign Off?");
				alertDialog.setButton("Sign Off", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						WeRewardApplication wereward = ((WeRewardApplication)getApplicationContext()); 
						
						// Patron data is cleared before the login screen opens, and this screen is
						// then finished so Back does not return to it.
						wereward.clearPatronData();

						Intent myIntent = new Intent(RewardsScreen.this, LoginScreen.class);
						startActivity(myIntent);
						finish();
			    	}
	        	});
				
				alertDialog.setButton2("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
		    			return;
			    	}
	        	});
				
				alertDialog.setIcon(R.drawable.icon);
				alertDialog.show();
				retVal = true;
				break;

			default:
				break;
		}
		
		return retVal;
	}	

	@Override
	/**
	* This is called when the search button is pressed.
	*/
	public boolean onSearchRequested() {
	    return false;
	}

	private ProgressDialog postDialog;

	private class RefreshTasks extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and cannot be cancelled, so it stays up until
			// onPostExecute dismisses it.
			postDialog = ProgressDialog.show(
	        	RewardsScreen.this, "Please Wait...", "Loading rewards...", true, false);
	        postDialog.setIcon(android.R.drawable.ic_menu_search);
	    }
		
		@Override
		protected String doInBackground(Void... arg0) {
			WeRewardApplication wereward = ((WeRewardApplication)getApplicationContext());
			String patronId = wereward.getPatron().getId();
			
			// This runs off the UI thread. The returned string goes to onPostExecute, which only
			// closes the dialog.
			return Singleton.getInstance().getWeRewardAPI().getRewards(patronId);
		}

		@Override
	    protected void onPostExecute(final String json) {
	    	postDialog.dismiss();
	    }
	}
	
	private class DownloadListAvatarTask extends AsyncTask<Referral, Integer, Bitmap> {
		Referral r;
	    
		@Override
	    protected Bitmap doInBackground(Referral... parm) {
			String url = parm[0].avatar;
			r = parm[0];
			return new BitmapFromUrl(url,40,40).getMyBitmap();
	    }
		
	    @Override
	    protected void onPostExecute(Bitmap result) {
			// Only the first result is kept. getView starts a download whenever avatarBitmap is
			// null, so several tasks can be running for the same referral, and later results are
			// dropped. A failed download redraws nothing, so it is not started again at once.
			if (r.avatarBitmap==null && result!=null) {
		    	r.avatarBitmap = result;
				
				if (r_adapter != null) {
					r_adapter.notifyDataSetChanged();
				}
			}
	    }
		
	}

	private class DownloadListImageTask extends AsyncTask<Business, Integer, Bitmap> {
	    Business b;
	    
		@Override
	    protected Bitmap doInBackground(Business... parm) {
			String url = parm[0].photoUrl;
			b = parm[0];
			return new BitmapFromUrl(url,40,40).getMyBitmap();
	    }
				
	    @Override
	    protected void onPostExecute(Bitmap result) {
			// Only the first result is kept. getView starts a download for a business each time
			// its row is drawn without a photo, so duplicate tasks can finish later and are
			// ignored. A failed download redraws nothing, so it is not started again at once.
			if (b.photoBitmap==null && result!=null) {
		    	b.photoBitmap = result;
				
				if (m_adapter != null) {
					m_adapter.notifyDataSetChanged();
				}
			}
	    }
		
	}
    
    private class RewardAdapter extends ArrayAdapter<Reward> {

        private ArrayList<Reward> rewards;

        public RewardAdapter(Context context, int textViewResourceId, ArrayList<Reward> rewards) {
                super(context, textViewResourceId, rewards);

                this.rewards = rewards;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {            	

        	View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The row is inflated without a parent, so a new row is built only when there
                    // is no view to reuse.
                    v = vi.inflate(R.layout.rewards_row, null);
                }
                
                LinearLayout view = (LinearLayout) v.findViewById(R.id.row_background);
                if (view != null) {
                	// Rows alternate colors: even positions are opaque white and odd positions are
                	// 0xFFE4E8DC.
                	if (position%2 == 0) {
                    	view.setBackgroundColor(0xFFFFFFFF);
                	} else {
                    	view.setBackgroundColor(0xFFE4E8DC);                		
                	}
                }

                Reward o = rewards.get(position);
                if (o != null) {
                        TextView tt = (TextView) v.findViewById(R.id.toptext);
                        TextView at = (TextView) v.findViewById(R.id.addresstext);
                        TextView pt = (TextView) v.findViewById(R.id.pointstext);
                        ImageView bm = (ImageView) v.findViewById(R.id.photobitmap);                        
                        LinearLayout li = (LinearLayout) v.findViewById(R.id.rewardimage);                        
                        if (tt != null) {
                              tt.setText(o.business.businessName);}
                        if(at != null) {
                              at.setText(o.business.address1);
                        }
                        if(li != null) {
                        	// A type of 2 gets the task background. Otherwise, promotional false
                        	// gets the amount background, and both null and true get the
                        	// check-in-only background.
                        	if (o.type == 2) {
                                li.setBackgroundResource(R.drawable.task_amount_back15);
                        	} else {
                        		// promotional is a Boolean object, and the null check comes first
                        		// so a missing value falls through to the check-in-only
                        		// background.
                        		if (o.promotional != null && !o.promotional) {
                                    li.setBackgroundResource(R.drawable.reward_amount_back);
                        		} else {
                        			li.setBackgroundResource(R.drawable.reward_checkin_only);
                        		}
                        	}
                        }
                        if(pt != null){
                              pt.setText("" + o.point_value);
                        }
                        if(bm != null){
                        	// Rows are reused through convertView. Clearing the image first stops
                        	// a recycled row from showing the previous item's photo.
                        	bm.setImageBitmap(null);
                        	if (o.business.photoBitmap!=null) {
                        		// Items may still hold a bitmap recycled by the clear* methods. A
                        		// recycled bitmap is skipped here and the row keeps its cleared
                        		// image.
                        		if (!o.business.photoBitmap.isRecycled()) {
                        			try {
                        				bm.setImageBitmap(o.business.photoBitmap);
                        			} catch (RuntimeException ex) { 
                        				Log.e(getClass().getName(), ex.getMessage());
                        			}
                        		}
                        	} else {
                        		// The placeholder is shown until the download finishes. Its
                        		// onPostExecute stores the photo and notifies m_adapter, which
                        		// redraws this row.
                        		bm.setImageBitmap(ph);
                        		if (o.business.photoUrl!=null) {
									try {
										new DownloadListImageTask().execute(o.business);
									} catch (RejectedExecutionException e) {
										e.printStackTrace();
									}
                        		}
                        	}
                        }
                }
                return v;
        }
    }
    
    private class ReferralAdapter extends ArrayAdapter<Referral> {

        private ArrayList<Referral> referrals;

        public ReferralAdapter(Context context, int textViewResourceId, ArrayList<Referral> referrals) {
                super(context, textViewResourceId, referrals);

                this.referrals = referrals;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {            	

        	View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.rewards_row, null);
                }
                
                LinearLayout view = (LinearLayout) v.findViewById(R.id.row_background);
                LinearLayout li = (LinearLayout) v.findViewById(R.id.rewardimage);
                // Referral rows always use the amount background.
                if(li != null) {
               		li.setBackgroundResource(R.drawable.reward_amount_back);
                }

                if (view != null) {
                	if (position%2 == 0) {
                    	view.setBackgroundColor(0xFFFFFFFF);
                	} else {
                    	view.setBackgroundColor(0xFFE4E8DC);                		
                	}
                }

                Referral r = referrals.get(position);
                if (r != null) {
                        TextView tt = (TextView) v.findViewById(R.id.toptext);
                        TextView at = (TextView) v.findViewById(R.id.addresstext);
                        TextView pt = (TextView) v.findViewById(R.id.pointstext);
                        ImageView bm = (ImageView) v.findViewById(R.id.photobitmap);                        
                        if (tt != null) {
                              tt.setText(r.name);}
                        if(at != null) {
                              at.setText(r.location);
                        }
                        if(pt != null){
                              pt.setText("" + r.pointsEarned);
                        }
                        if(bm != null){
                        	bm.setImageBitmap(null);
                        	if (r.avatarBitmap!=null) {
                        		// A referral avatar may have been recycled by clearReferrals, so it
                        		// is shown only while still usable.
                        		if (!r.avatarBitmap.isRecycled()) {
                        			try {
                        				bm.setImageBitmap(r.avatarBitmap);
                        			} catch (RuntimeException ex) { 
                        				Log.e(getClass().getName(), ex.getMessage());
                        			}
                        		}
                        	} else {
                        		bm.setImageBitmap(ph);
                        		if (r.avatar!=null) {
									try {
										new DownloadListAvatarTask().execute(r);
									} catch (RejectedExecutionException e) {
										e.printStackTrace();
									}
                        		}
                        	}
                        }
                }
                return v;
        }
    }
    
    private void clearPending() {
    	final ArrayList<Reward> rewards = Singleton.getInstance().getPendingRewards();
	   	 
		// The recycling runs on the UI thread, so no row draws a bitmap while it is recycled. The
		// list is the one the Singleton held when this method was called.
		Runnable t = new Runnable() {
		    public void run() {
		    	for (int i = 0; i< rewards.size(); i++) {
		    		Reward r = rewards.get(i);
		    		if (r.business.photoBitmap!=null) {
		    			r.business.photoBitmap.recycle();
		    			r.business.photoBitmap = null;
		    		}
		    	}
		    }
		};
		runOnUiThread(t);
    }
    
    private void clearApproved() {
    	final ArrayList<Reward> rewards = Singleton.getInstance().getApprovedRewards();
	   	 
		Runnable t = new Runnable() {
		    public void run() {
		    	for (int i = 0; i< rewards.size(); i++) {
		    		Reward r = rewards.get(i);
		    		if (r.business.photoBitmap!=null) {
		    			r.business.photoBitmap.recycle();
		    			r.business.photoBitmap = null;
		    		}
		    	}
		    }
		};
		runOnUiThread(t);

    }
    
    private void clearDeclined() {
    	final ArrayList<Reward> rewards = Singleton.getInstance().getDeclinedRewards();
	   	 
		Runnable t = new Runnable() {
		    public void run() {
		    	for (int i = 0; i< rewards.size(); i++) {
		    		Reward r = rewards.get(i);
		    		if (r.business.photoBitmap!=null) {
		    			r.business.photoBitmap.recycle();
		    			r.business.photoBitmap = null;
		    		}
		    	}
		    }
		};
		runOnUiThread(t);
    	
    }
    
    private void clearReferrals() {
    	final ArrayList<Referral> rf = Singleton.getInstance().getReferrals();
	   	 
		Runnable t = new Runnable() {
		    public void run() {
		    	for (int i = 0; i< rf.size(); i++) {
		    		Referral r = rf.get(i);
		    		if (r.avatarBitmap!=null) {
		    			r.avatarBitmap.recycle();
		    			r.avatarBitmap = null;
		    		}
		    	}
		    }
		};
		runOnUiThread(t);
    	
    }
    
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing would leak with this screen, e.g. when it is rotated while loading.
		if (postDialog != null) {
			postDialog.dismiss();
		}
	}

	public void clearRewardImages() {

		// Recycle all list images, then reset the list adapter to the pending rewards

		final Handler h1 = new Handler() {
			public void handleMessage(Message msg) {
				// The list goes back to the pending rewards, so rows are opened as pending ones.
				findViewById(R.id.pending_button).setTag("1");
				findViewById(R.id.approved_button).setTag("0");
				findViewById(R.id.declined_button).setTag("0");
				findViewById(R.id.referral_button).setTag("0");
				setListAdapter(m_adapter);

			}
	   };
		
		new Thread() {
		    public void run() {

		    	clearPending();
		    	clearApproved();
		    	clearDeclined();
		    	clearReferrals();
		    	// This runs only after the four clear* calls have posted their recycling to the UI
		    	// thread. It does not wait for them to finish recycling.
		    	System.gc();
				// The adapter is reset only when a reward adapter exists. Its replacement is built
				// from the pending list before the UI thread is told to show it.
				if (m_adapter!=null) {
					m_adapter = null;
					r_adapter = null;
		    		m_adapter = new RewardAdapter(RewardsScreen.this, R.layout.rewards_row, Singleton.getInstance().getPendingRewards());
		    		m_adapter.notifyDataSetChanged();
					h1.sendEmptyMessage(0);
				}

		    }
		}.start();

	}
	
}

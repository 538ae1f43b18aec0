/*
 * Shows one business's detail screen, with a reward panel, about and people web pages, a gallery
 * of shared photos and optional sponsor images, and lets the user take a camera photo to claim or
 * check in. The business comes from the Singleton and is shared with two background threads: one
 * in onCreate fetches photo shares into its bizPics list, and one in onDestroy recycles and clears
 * those bitmaps; both lock on the business. The camera flow runs in a fixed order: the claim
 * button inserts a MediaStore row into imageUri and starts the camera, onActivityResult calls
 * doCameraTake, and that method reads, downsamples, rotates and JPEG-compresses the photo into the
 * Singleton before opening PostClaimScreen.
 */
package com.beltavia.wereward;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class EstablishmentDetailScreen extends Activity {

	/**
	 * MediaStore row created just before the camera starts; the camera writes the photo there and
	 * doCameraTake reads it back, so it must survive recreation of this screen while the camera is
	 * open.
	 */
	private Uri imageUri;
	/**
	 * Lets anonymous listeners refer to this activity.
	 */
	private final EstablishmentDetailScreen eds = this;
	/**
	 * Set by showDialog; either web view's onPageFinished dismisses it, so the first page to
	 * finish loading after it is shown closes it.
	 */
	private ProgressDialog dialog;

	/**
	 * Request code sent with the camera intent and matched in onActivityResult.
	 */
	private static final int CAMERA_IMAGE = 1;

	/**
	 * Posted to the UI thread by the fetch thread when the business has no shared photos; the null
	 * check tolerates layouts without the message view.
	 */
	public Runnable paintSharesText = new Runnable() {
		public void run() {
			TextView emptyGallery = (TextView) findViewById(R.id.emptygallery);
			if (emptyGallery != null) {
				emptyGallery.setText("No photos to share... yet.\n\nGet your photo on!");
			}
		}
	};

	/**
	 * Posted when the first shared photo has a bitmap: hides the empty message and swaps in a
	 * fresh adapter. Clearing the old adapter before the collection request lets views holding old
	 * bitmaps be released before new ones are built.
	 */
	public Runnable showShares = new Runnable() {
		public void run() {
			TextView emptyGallery = (TextView) findViewById(R.id.emptygallery);
			emptyGallery.setVisibility(View.GONE);
			Gallery gallery = (Gallery) findViewById(R.id.gallery);
			gallery.setAdapter(null);
			System.gc();
			gallery.setAdapter(new ImageAdapter(EstablishmentDetailScreen.this));
		}
	};

	/**
	 * Rotates a bitmap; rotation is in degrees
	 */
	public Bitmap rotateBitmap(Bitmap bm, int rotation) {
		// Builds a new bitmap and leaves the source untouched; the caller must recycle both. With
		// a 90 degree rotation a 1280x960 source yields a 960x1280 result.
		Singleton.showMemory();
		int w = bm.getWidth();
		int h = bm.getHeight();

		Matrix mtx = new Matrix();
		mtx.postRotate(rotation);
		// The full source rectangle is used, so nothing is cropped; filter=true smooths the
		// rotated pixels.
		return Bitmap.createBitmap(bm, 0, 0, w, h, mtx, true);
	}

	/**
	 * Decodes in two passes: a bounds-only pass to read the size, then a full decode with a sample
	 * size chosen from the pixel count. Returns null if the URI cannot be opened or the decoder
	 * runs out of memory.
	 */
	public Bitmap readBitmap(Uri selectedImage) {
		Singleton.showMemory();
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		AssetFileDescriptor fileDescriptor = null;
		try {
			// A missing file is only logged; the descriptor stays null and the method returns
			// null.
			fileDescriptor = this.getContentResolver().openAssetFileDescriptor(
					selectedImage, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (fileDescriptor != null) {
			try {
				// With inJustDecodeBounds set, the decoder returns no bitmap but fills outWidth
				// and outHeight.
				options.inJustDecodeBounds = true;
				bm = BitmapFactory.decodeFileDescriptor(
						fileDescriptor.getFileDescriptor(), null, options);
				// Each later threshold overrides the earlier ones. For 1600x1200 (1,920,000
				// pixels) the first three checks pass and the fourth fails, giving 4, so about
				// 400x300 is decoded. BitmapFactory rounds a sample size down to a power of two,
				// so 3 and 5 act as 2 and 4.
				options.inSampleSize = 1;
				if (options.outWidth * options.outHeight > 1228800)
					options.inSampleSize = 2; // 1280x960
				if (options.outWidth * options.outHeight > 1536000)
					options.inSampleSize = 3; // 1600x960
				if (options.outWidth * options.outHeight > 1843200)
					options.inSampleSize = 4; // 1920x960
				if (options.outWidth * options.outHeight > 2150400)
					options.inSampleSize = 5; // 2240x960
				Log.w(getClass().getSimpleName(), "bitmap dimensions ("
						+ options.outWidth + ", " + options.outHeight
						+ "); sample size: " + options.inSampleSize);

				// The size fields are cleared before the real decode, which fills them again.
				options.outHeight = 0;
				options.outWidth = 0;
				options.inJustDecodeBounds = false;

				bm = BitmapFactory.decodeFileDescriptor(
						fileDescriptor.getFileDescriptor(), null, options);
				// Closed on success here and in the out-of-memory handler; a failing close is only
				// logged.
				fileDescriptor.close();
			} catch (OutOfMemoryError e) {
				// bm is still null here, because the bounds pass returns no bitmap, so callers
				// receive null.
				e.printStackTrace();
				try {
					fileDescriptor.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bm;
	}

	/**
	 * Reads the file path and stored orientation for imageUri, decodes the photo through
	 * readBitmap, rotates it when needed, compresses it to JPEG at quality 100 and stores the
	 * bytes in the Singleton. It then opens PostClaimScreen with the path and closes this screen.
	 */
	public void doCameraTake(Intent data) {

		Cursor cursor = null;
		try {
			// Column order matters: index 0 is read as the path and index 1 as the orientation.
			String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };
			cursor = getContentResolver().query(imageUri, proj, // Which columns to return
					null, // WHERE clause; which rows to return (all rows)
					null, // WHERE clause selection arguments (none)
					null); // Order-by clause (default)

			// An empty cursor does nothing and leaves this screen open.
			if (cursor.moveToFirst()) {
				Intent myIntent = new Intent(eds, PostClaimScreen.class);

				String path = cursor.getString(0);
				int orientation = cursor.getInt(1);

				myIntent.putExtra("capturedImageFile", path);
				// Marks the claim as coming from a photo, not a location check-in.
				myIntent.putExtra("geoCheckin", "no");

				Log.i(getClass().getSimpleName(), "path                : "
						+ path);
				Log.i(getClass().getSimpleName(), "orientation         : "
						+ orientation);
				Log.i(getClass().getSimpleName(), "orientation (device): "
						+ getResources().getConfiguration().orientation);

				Bitmap bm = readBitmap(imageUri);
				ByteArrayOutputStream bytes = null;
				// Orientation is in degrees, e.g. 90 rotates the decoded bitmap a quarter turn; 0
				// compresses it unchanged.
				if (orientation > 0) {
					Bitmap rotatedBitmap = rotateBitmap(bm, orientation);
					bytes = new ByteArrayOutputStream();
					rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
							bytes);
					// Both bitmaps are recycled once compressed, since only the JPEG bytes are
					// passed on.
					bm.recycle();
					rotatedBitmap.recycle();
					Singleton.gc();
				} else {
					bytes = new ByteArrayOutputStream();
					bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
					bm.recycle();
					Singleton.gc();
				}
				// The finally block opens PostClaimScreen and finishes this screen even if closing
				// the stream fails.
				try {
					Singleton.getInstance().setJPEG(bytes.toByteArray());
					bytes.close();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					startActivity(myIntent);
					finish();
				}
			}
		} catch (NullPointerException e) {
			if (e != null) {
				Log.e(getClass().getCanonicalName(), "NullPointerException: " + e.getMessage());
			}
			// Reached when the query returns a null cursor or readBitmap returns null, e.g. when
			// the photo is too large to decode.
			Toast.makeText(EstablishmentDetailScreen.this, "Oh no! Your photo could not be read. Please try again.", Toast.LENGTH_SHORT).show();
		} finally {
			// Closes the cursor on every path, including the error path.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Only camera results are handled; a cancelled or failed capture closes this screen as well,
	 * not just the camera.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Singleton.gc();

		if (requestCode == CAMERA_IMAGE) {
			if (resultCode == RESULT_OK) {
				doCameraTake(data);
			} else {
				eds.finish();
			}
		}
	}

	/**
	 * Keeps imageUri so doCameraTake can still find the photo if this screen is rebuilt while the
	 * camera is open.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("imageUri", imageUri);
	}

	/**
	 * Back requests a collection and closes the screen, returning true so the key is consumed;
	 * other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Singleton.gc();
			finish();
			bResult = true;
		} else {
			bResult = super.onKeyDown(keyCode, event);
		}

		return bResult;
	}

	/**
	 * Builds the screen from the Singleton's business; most steps check for a null business or a
	 * missing view so that parts absent from a layout are skipped.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView, and the custom
		// title layout can only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.establishment_detail_screen);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.app_title);

		Gallery gallery = (Gallery) findViewById(R.id.gallery);

		// The camera's media row outlives this screen if the system ends it while the camera is open.
		if (savedInstanceState != null) {
			imageUri = savedInstanceState.getParcelable("imageUri");
		}

		// Captured by the listeners below, so they all act on this business even if the Singleton
		// later holds another.
		final Business business = Singleton.getInstance().getBusinessParm();

		// The clicked position indexes bizPics directly, matching the adapter, which shows bizPics
		// in order.
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position,
					long id) {
				Intent myIntent = new Intent(EstablishmentDetailScreen.this,
						PicViewScreen.class);
				myIntent.putExtra("url", business.bizPics
						.get(position).url);
				startActivity(myIntent);
			}
		});

		String businessPermalink = null;
		try {
			if (business != null) {
				businessPermalink = business.permalink;
			}
		} catch (NullPointerException e) {
			if (e != null) {
				Log.e(getClass().getCanonicalName(), e.getMessage());
			}
		}

		// The photo-share fetch only starts for a business with a permalink.
		if (businessPermalink != null) {

			(new Thread(new Runnable() {
				public void run() {
					// Locks the business so the onDestroy recycling thread cannot clear bizPics
					// while it is being filled and inspected.
					synchronized (business) {
						Singleton.getInstance().getWeRewardAPI()
								.getPhotoShares(business);
						// No photos shows the empty message; a first photo with a bitmap shows the
						// gallery; a first photo without a bitmap changes nothing.
						if (business.bizPics.size() == 0) {
							runOnUiThread(paintSharesText);
						} else if (business.bizPics
								.get(0).bm != null) {
							runOnUiThread(showShares);
						}
					}
				}
			})).start();
		}

		final ImageButton claimButton = (ImageButton) findViewById(R.id.claim_button);
		claimButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Singleton.gc();
				// Describes the media row the camera will write into.
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, "wereward-photo.jpg");
				values.put(MediaStore.Images.Media.DESCRIPTION,
						"WeReward Image capture by camera");

				// On these two models the row is created with orientation 90, so unless that value
				// changes, doCameraTake rotates their photos by 90 degrees.
				if (Build.MODEL.equalsIgnoreCase("Droid")
						|| Build.MODEL.equalsIgnoreCase("DroidX")) {
					values.put(MediaStore.Images.Media.ORIENTATION, 90);
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				try {
					// Inserting into external storage fails without an SD card; the dialog's OK
					// closes this screen, and the return keeps the camera from starting.
					imageUri = getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				} catch (UnsupportedOperationException e) {
					Log.w(getClass().getCanonicalName(),
							"UnsupportedOperationException: " + e.getMessage());
					AlertDialog alertDialog = new AlertDialog.Builder(
							EstablishmentDetailScreen.this).create();
					alertDialog.setTitle("Missing SD Card");
					alertDialog.setMessage("You need to install an SD card before using the camera.");
					alertDialog.setButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
					alertDialog.setIcon(android.R.drawable.ic_menu_camera);
					alertDialog.show();
					return;
				}
				// EXTRA_OUTPUT makes the camera write the full-size image to imageUri instead of
				// returning a thumbnail in the result intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				// The result comes back through onActivityResult with CAMERA_IMAGE.
				startActivityForResult(intent, CAMERA_IMAGE);
			}
		});

		TextView bizName = (TextView) findViewById(R.id.biz_name);
		TextView distance = (TextView) findViewById(R.id.distance);
		TextView phone = (TextView) findViewById(R.id.phone);
		TextView pointsText = (TextView) findViewById(R.id.pointstext);

		final LinearLayout rewardBackground = (LinearLayout) findViewById(R.id.reward_background);

		final RelativeLayout rewardSeg = (RelativeLayout) findViewById(R.id.reward_segment);
		final LinearLayout peopleSeg = (LinearLayout) findViewById(R.id.people_segment);
		final LinearLayout aboutSeg = (LinearLayout) findViewById(R.id.about_segment);
		final LinearLayout sharesSeg = (LinearLayout) findViewById(R.id.shares_segment);
		// Only the reward segment starts visible; the four tab buttons below switch between
		// segments.
		if (peopleSeg != null) {
			peopleSeg.setVisibility(View.GONE);
		}
		if (aboutSeg != null) {
			aboutSeg.setVisibility(View.GONE);
		}
		if (sharesSeg != null) {
			sharesSeg.setVisibility(View.GONE);
		}

		ImageButton rewardButton = (ImageButton) findViewById(R.id.reward_button);
		ImageButton aboutButton = (ImageButton) findViewById(R.id.about_button);
		ImageButton peopleButton = (ImageButton) findViewById(R.id.people_button);
		ImageButton sharesButton = (ImageButton) findViewById(R.id.shares_button);

		WebView wv = (WebView) findViewById(R.id.webview);

		/**
		 * About screen
		 */
		if (wv != null) {
			wv.getSettings().setJavaScriptEnabled(true);
			wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			wv.getSettings().setUseWideViewPort(false);

			// The metrics are saved in the Singleton because the people view reads them from
			// there, so this block must run before that one.
			DisplayMetrics dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			Singleton.getInstance().setMetrics(dm);

			if (dm != null) {
				// Initial scale 100 at medium density (160 dpi) and 150 at high density (240 dpi)
				// follows the 1.0 and 1.5 density ratios; other densities keep the default scale.
				if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
					wv.setInitialScale(100);
				}
				if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH) {
					wv.setInitialScale(150);
				}
			}

			wv.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});

			// A business with a positive id whose publicId is "invalid" is described by numeric id
			// from the citygrid endpoint; any other business uses its publicId.
			if (business != null && business.id > 0
					&& business.publicId.equalsIgnoreCase("invalid")) {
				wv.loadUrl("https://api.checkin-app.example/citygrid?id=" + business.id
						+ "&type=visit");
			} else if (business != null) {
				wv.loadUrl("https://api.checkin-app.example/description?id="
						+ business.publicId + "&type=visit");
			}

		}

		WebView wvPeople = (WebView) findViewById(R.id.webview_people);

		/**
		 * People screen
		 */
		if (wvPeople != null) {
			wvPeople.getSettings().setJavaScriptEnabled(true);
			wvPeople.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			wvPeople.getSettings().setUseWideViewPort(false);

			DisplayMetrics dm = Singleton.getInstance().getMetrics();

			if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
				wvPeople.setInitialScale(100);
			}
			if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH) {
				wvPeople.setInitialScale(150);
			}

			wvPeople.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});

			// The progress dialog is shown only when the people page loads and is dismissed by
			// whichever page finishes next.
			if (business != null) {
				wvPeople.loadUrl("https://api.checkin-app.example/webview/people/"
						+ business.publicId + "?type=visit");
				new showDialog().execute();
			}
		}

		/**
		 * Wee_Enhanced display of images
		 */
		ImageView adBackground = (ImageView) findViewById(R.id.ad_back);
		// Sponsor images are used only when both image views exist and the business is flagged
		// wee_enhanced; the bitmaps are fetched during onCreate.
		ImageView adForeground = (ImageView) findViewById(R.id.ad_fore);

		if (adBackground != null && adForeground != null && business != null
				&& business.wee_enhanced) {
			adBackground.setVisibility(View.VISIBLE);
			BitmapFromUrl bfu = new BitmapFromUrl(
					business.wee_enhanced_profile_bg_image, 0, 0);
			adBackground.setImageBitmap(bfu.getMyBitmap());
			final TextView termsLabel = (TextView) findViewById(R.id.terms_label);
			final TextView termsText = (TextView) findViewById(R.id.terms_text);
			// A non-empty floater image replaces the terms text and opens the sponsor link when
			// tapped; without one, the terms are shown in the sponsor's text colour.
			if (business.wee_enhanced_profile_fg_floater_image != null
					&& !business.wee_enhanced_profile_fg_floater_image
							.equalsIgnoreCase("")) {
				if (termsLabel != null) {
					termsLabel.setVisibility(View.INVISIBLE);
				}
				if (termsText != null) {
					termsText.setVisibility(View.INVISIBLE);
				}
				adForeground.setVisibility(View.VISIBLE);
				bfu = new BitmapFromUrl(
						business.wee_enhanced_profile_fg_floater_image, 0, 0);
				adForeground.setImageBitmap(bfu.getMyBitmap());
				adForeground.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(business.wee_enhanced_profile_bg_link));
						startActivity(myIntent);
					}
				});
			} else {
				String hexColor = business.wee_enhanced_profile_text_color;
				// The first six characters are read as RRGGBB hex pairs, e.g. "FF8000" gives red
				// 255, green 128, blue 0.
				// A missing, short or malformed colour leaves the terms in their default colour.
				try {
					int red = Integer.parseInt(hexColor.substring(0, 2), 16);
					int green = Integer.parseInt(hexColor.substring(2, 4), 16);
					int blue = Integer.parseInt(hexColor.substring(4, 6), 16);
					if (termsLabel != null) {
						termsLabel.setTextColor(Color.rgb(red, green,
								blue));
						termsLabel.setVisibility(View.VISIBLE);
					}
					if (termsText != null) {
						termsText.setTextColor(Color.rgb(red, green,
								blue));
						termsText.setVisibility(View.VISIBLE);
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}

		}

		/**
		 * UI buttons
		 */
		rewardButton.setOnTouchListener(new View.OnTouchListener() {
			// Shows its own segment and hides the other three. It returns false so the button
			// still gets the event, and it runs for each touch event, not just taps.
			public boolean onTouch(View v, MotionEvent event) {
				if (rewardSeg != null) {
					rewardSeg.setVisibility(View.VISIBLE);
				}
				if (aboutSeg != null) {
					aboutSeg.setVisibility(View.GONE);
				}
				if (peopleSeg != null) {
					peopleSeg.setVisibility(View.GONE);
				}
				if (sharesSeg != null) {
					sharesSeg.setVisibility(View.GONE);
				}
				return false;
			}
		});

		aboutButton.setOnTouchListener(new View.OnTouchListener() {
			// Same switching as the reward tab, for the about segment.
			public boolean onTouch(View v, MotionEvent event) {
				if (aboutSeg != null) {
					aboutSeg.setVisibility(View.VISIBLE);
				}
				if (rewardSeg != null) {
					rewardSeg.setVisibility(View.GONE);
				}
				if (peopleSeg != null) {
					peopleSeg.setVisibility(View.GONE);
				}
				if (sharesSeg != null) {
					sharesSeg.setVisibility(View.GONE);
				}
				return false;
			}
		});

		peopleButton.setOnTouchListener(new View.OnTouchListener() {
			// Same switching, for the people segment.
			public boolean onTouch(View v, MotionEvent event) {
				if (rewardSeg != null) {
					rewardSeg.setVisibility(View.GONE);
				}
				if (aboutSeg != null) {
					aboutSeg.setVisibility(View.GONE);
				}
				if (sharesSeg != null) {
					sharesSeg.setVisibility(View.GONE);
				}
				if (peopleSeg != null) {
					peopleSeg.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});

		sharesButton.setOnTouchListener(new View.OnTouchListener() {
			// Besides switching to the shares segment, refreshes the gallery: a first photo with a
			// bitmap runs showShares, and an empty list rebuilds the adapter with no items; a
			// first photo without a bitmap leaves the gallery as it is.
			public boolean onTouch(View v, MotionEvent event) {
				if (sharesSeg != null) {
					sharesSeg.setVisibility(View.VISIBLE);
				}
				if (aboutSeg != null) {
					aboutSeg.setVisibility(View.GONE);
				}
				if (rewardSeg != null) {
					rewardSeg.setVisibility(View.GONE);
				}
				if (peopleSeg != null) {
					peopleSeg.setVisibility(View.GONE);
				}
				if (business == null) {
					return false;
				}

				if (business.bizPics.size() != 0) {
					if (business.bizPics
							.get(0).bm != null) {
						runOnUiThread(showShares);
					}
				} else {
					Gallery gallery = (Gallery) findViewById(R.id.gallery);
					gallery.setAdapter(null);
					Singleton.gc();
					gallery.setAdapter(new ImageAdapter(
							EstablishmentDetailScreen.this));
				}
				return false;
			}
		});

		TextView terms = (TextView) findViewById(R.id.terms_text);

		if (terms != null && business != null) {
			terms.setText(business.verificationMessage);
		}

		// Non-promotional businesses get the reward-amount background; otherwise the claim button
		// becomes a check-in button on the check-in-only background.
		if (rewardBackground != null && business != null
				&& business.promotional == false) {
			rewardBackground.setBackgroundResource(R.drawable.reward_amount_back);
		} else {
			claimButton.setImageBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.check_in_here_button));
			rewardBackground.setBackgroundResource(R.drawable.reward_checkin_only);

		}

		if (business != null && pointsText != null) {
			// Groups thousands, e.g. 12500 points shows as "12,500".
			NumberFormat nf = new DecimalFormat("#,###");
			pointsText.setText(nf.format(business.points));
		}

		if (business != null && bizName != null) {
			bizName.setText(business.businessName);
		}

		if (business != null && phone != null) {
			// Strips parentheses, dashes and spaces before formatting, e.g. "(555) 123-4567"
			// becomes "5551234567" and is then formatted by PhoneNumberUtils.
			String formattedNumber = PhoneNumberUtils
					.formatNumber(business.phone.replace("(", "")
							.replace(")", "").replace("-", "")
							.replace(" ", ""));
			phone.setText(formattedNumber);
			phone.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							EstablishmentDetailScreen.this).create();
					// Asks before dialling; Call opens a tel: URI built from the unformatted
					// stored number and closes this screen, and No only dismisses the dialog.
					alertDialog.setTitle("Dial " + business.businessName);
					alertDialog.setMessage("Do you really want to call "
							+ business.businessName + "?");
					alertDialog.setButton("Call",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent myIntent = new Intent(Intent.ACTION_VIEW,
											android.net.Uri
													.parse("tel://"
															+ business.phone));
									startActivity(myIntent);
									eds.finish();
								}
							});
					alertDialog.setButton2("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					alertDialog.setIcon(android.R.drawable.ic_menu_call);
					alertDialog.show();
				}
			});
		}

		if (business != null && distance != null) {
			// One decimal place with grouping, e.g. 1234.56 shows as "1,234.6 miles - ".
			NumberFormat f = new DecimalFormat("#,##0.0");

			distance.setText(f.format(business.distance) + " miles - ");
		}

		ImageView businessImage = (ImageView) findViewById(R.id.business_image);
		if (business != null && businessImage != null) {
			businessImage.setImageBitmap(business.photoBitmap);
		}
	}

	/**
	 * Serves gallery items from the Singleton's current business, not the business captured in
	 * onCreate.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context mContext;

		public ImageAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			Log.w(getClass().getSimpleName(), "gallery size: "
					+ Singleton.getInstance().getBusinessParm().bizPics
							.size());
			// Caps the gallery at 10 items, e.g. 14 shared photos shows the first 10.
			return Math.min(10, Singleton.getInstance().getBusinessParm()
					.bizPics.size());
		}

		/**
		 * Item and id are the position itself; the click listener uses the position to index
		 * bizPics.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new ImageView on every call and does not reuse convertView.
			ImageView i = new ImageView(mContext);
			try {
				Bitmap bm = Singleton.getInstance().getBusinessParm().bizPics
						.get(position).bm;
				// A photo whose bitmap is not loaded yet shows as an empty view with default
				// sizing.
				if (bm == null) {
					return (i);
				}

				// A bitmap already recycled by onDestroy is not drawn, but its size is still read
				// for the layout.
				if (!bm.isRecycled()) {
					try {
						i.setImageBitmap(bm);
					} catch (RuntimeException e) {
						Log.e(getClass().getName(), e.getMessage());
					}
				}
				// Shows each picture at three times its bitmap size, e.g. 80x60 becomes 240x180,
				// stretched by FIT_XY.
				i.setLayoutParams(new Gallery.LayoutParams(bm.getWidth() * 3,
						bm.getHeight() * 3));
				i.setScaleType(ImageView.ScaleType.FIT_XY);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return (i);
		}
	}

	/**
	 * Adds one menu item, with id 2, which onOptionsItemSelected handles.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 2, 0, "Logoff");
		menu.findItem(2).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bResult;

		switch (item.getItemId()) {
		// Returns true right away while the dialog is open; Logoff clears patron data through the
		// application object, opens LoginScreen and closes this screen, and No does nothing.
		case 2:
			bResult = true;

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Confirm Logoff");
			alertDialog.setMessage("Do you really want to logoff?");

			alertDialog.setButton("Logoff",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							WeRewardApplication wereward = (WeRewardApplication) EstablishmentDetailScreen.this
									.getApplicationContext();
							wereward.clearPatronData();
							Intent myIntent = new Intent(
									EstablishmentDetailScreen.this,
									LoginScreen.class);
							startActivity(myIntent);
							EstablishmentDetailScreen.this.finish();
						}
					});

			alertDialog.setButton2("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			alertDialog.setIcon(R.drawable.icon);

			alertDialog.show();
			break;

		default:
			// Unhandled menu items return false.
			bResult = false;
			break;
		}

		return bResult;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Recycling runs on a separate thread, and only when the screen is finishing: a screen
		// recreated, e.g. on rotation, shows the same business's pictures. The lists are cleared
		// after their bitmaps are recycled, so later screens do not hand recycled bitmaps to views,
		// and the fetch thread holds the business, so the two never change its lists at once.
		Thread recycleBitmaps = new Thread() {
			public void run() {
				if (Singleton.getInstance().getBusinessParm() != null) {
					synchronized (Singleton.getInstance().getBusinessParm()) {
						for (int i = 0; i < Singleton.getInstance()
								.getBusinessParm().bizPics.size(); i++) {
							Bitmap processBitmap = Singleton.getInstance()
									.getBusinessParm().bizPics.get(i).bm;
							if (processBitmap != null) {
								processBitmap.recycle();
							}
						}
						// topCustomers holds bitmaps directly, not entries with a bm field, but
						// they are recycled the same way.
						for (int i = 0; i < Singleton.getInstance()
								.getBusinessParm().topCustomers.size(); i++) {
							Bitmap processBitmap = Singleton.getInstance()
									.getBusinessParm().topCustomers.get(i);
							if (processBitmap != null) {
								processBitmap.recycle();
							}
						}

						Singleton.getInstance().getBusinessParm().bizPics.clear();
						Singleton.getInstance().getBusinessParm().topCustomers
								.clear();
						System.gc();
					}
				}
			}
		};

		if (isFinishing()) {
			recycleBitmaps.start();
		}
	}

	/**
	 * Only shows a non-cancelable progress dialog; doInBackground does no work, and the dialog is
	 * closed by the web views' onPageFinished.
	 */
	private class showDialog extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {
			dialog = ProgressDialog.show(EstablishmentDetailScreen.this,
					"WeReward", "Please wait...", true, false);
			dialog.setIcon(R.drawable.icon);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
	}

	/**
	 * Returning false means the search button opens nothing.
	 */
	@Override
	public boolean onSearchRequested() {
		// ignore the search button
		return false;
	}

}

/*
 * Shows one business's reward detail screen: name, points, terms and picture from the shared
 * Singleton business, two web panels, and four tab buttons that switch which segment is visible.
 * onCreate starts a background thread that fetches photo shares into the business's bizPics list
 * while holding a lock on that business, then posts either the empty-gallery text or a gallery
 * adapter to the UI thread. The claim button inserts a MediaStore row and launches the camera with
 * that row's URI. onActivityResult hands a successful capture to doCameraTake, which reads,
 * downsamples, rotates and JPEG-compresses the photo into the Singleton and opens the post-claim
 * screen. imageUri must survive recreation between launching the camera and receiving its result,
 * and onDestroy recycles and clears the shared bitmap lists only when the screen is finishing.
 */
package com.beltavia.wereward;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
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

public class ProductDetailScreen extends Activity {
	
	private final ProductDetailScreen pds = this;
	/**
	 * Request code passed to startActivityForResult for the camera and matched in
	 * onActivityResult; results with any other code are ignored there.
	 */
	private static final int CAMERA_IMAGE=1;
	/**
	 * MediaStore row the camera writes into. The claim handler sets it, doCameraTake reads it, and
	 * onSaveInstanceState saves it. It is null until an insert succeeds.
	 */
	private Uri imageUri;
	
	/**
	 * Posted to the UI thread by the fetch thread when the business has no photos. The null check
	 * lets it run on a layout that has no empty-gallery text.
	 */
	public Runnable paintSharesText = new Runnable()
	{
		public void run()
		{
			TextView emptyGallery = (TextView)findViewById(R.id.emptygallery);
			if(emptyGallery != null) {
				emptyGallery.setText("No photos to share... yet.\n\nGet your photo on!");
			}
		}
	};
		
	/**
	 * Hides the empty text and gives the gallery a new adapter, so the gallery rereads bizPics.
	 * Clearing the adapter first drops the old one before the new one is built. Both the fetch
	 * thread and the shares button run it.
	 */
	public Runnable showShares = new Runnable()
	{
		public void run()
		{	
			TextView emptyGallery = (TextView)findViewById(R.id.emptygallery);
			emptyGallery.setVisibility(View.GONE);
			Gallery g = (Gallery) findViewById(R.id.gallery);
			g.setAdapter(null);
			System.gc();
			g.setAdapter(new ImageAdapter(ProductDetailScreen.this));
		}
	};
	
	/**
	 * Returns a new bitmap holding all of bm turned by rotation degrees. createBitmap with the
	 * matrix sizes the result to the rotated bounds, so 90 on a 2048x1536 image gives 1536x2048.
	 * bm itself is left alone; doCameraTake recycles both bitmaps.
	 */
	public Bitmap rotateBitmap(Bitmap bm, int rotation) {
		
		Singleton.showMemory();
		
	    int w = bm.getWidth();
	    int h = bm.getHeight();

	    //Rotate by the given angle
	    Matrix mtx = new Matrix();
	    mtx.postRotate(rotation);
	    //Rotated bitmap
	    return Bitmap.createBitmap(bm, 0, 0, w, h, mtx, true);
	}

	/**
	 * Decodes in two passes on the same descriptor: the first reads only the size, and the second
	 * decodes pixels at a sample size chosen from that size.
	 */
	public Bitmap readBitmap(Uri selectedImage) {
		
		Singleton.showMemory();
		
	    Bitmap bm = null;

	    BitmapFactory.Options options = new BitmapFactory.Options();
	    
	    AssetFileDescriptor fileDescriptor = null;
	    try {
	        fileDescriptor = this.getContentResolver().openAssetFileDescriptor( selectedImage, "r");
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    }
	    // Nothing is decoded when the image could not be opened, and bm stays null.
	    if (fileDescriptor != null) {
	        try {
        		// Bounds-only mode fills outWidth and outHeight without allocating pixels, so this
        		// call leaves bm null.
        		options.inJustDecodeBounds = true;
        		bm = BitmapFactory.decodeFileDescriptor(
        		        fileDescriptor.getFileDescriptor(), null, options);
        		options.inSampleSize = 1;	
        		
        		// downsample larger images to limit memory use
        		if((options.outWidth * options.outHeight) > (1280 * 960)) {
        			options.inSampleSize = 2;
        		}
        		if((options.outWidth * options.outHeight) > (1600 * 960)) {
        			options.inSampleSize = 3;
        		}
        		if((options.outWidth * options.outHeight) > (1920 * 960)) {
        			options.inSampleSize = 4;
        		}
        		if((options.outWidth * options.outHeight) > (2240 * 960)) {
        			options.inSampleSize = 5;
        		}
        		Log.w(this.getClass().getSimpleName(), "bitmap dimensions (" + options.outWidth + ", " + options.outHeight + "); sample size: " + options.inSampleSize);
        		options.outWidth = options.outHeight = 0;
        		// With bounds-only mode off, this second decode allocates pixels at the chosen
        		// sample size.
        		options.inJustDecodeBounds = false;
        		bm = BitmapFactory.decodeFileDescriptor(
        		        fileDescriptor.getFileDescriptor(), null, options);    
    	        fileDescriptor.close();
        		
	        }
	        catch(OutOfMemoryError e) {
	        	e.printStackTrace();
	        	try {
	        		fileDescriptor.close();
	        	} catch (IOException io) {
	        		io.printStackTrace();
	        	}
	        }
	        catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    }

	    // This is null when the image cannot be opened, or when decoding fails with OutOfMemoryError
	    // or IOException, because those are caught above.
	    return bm;
	}

	public void doCameraTake(Intent data) {
		
		Cursor cursor = null;
	    try {
	        
	        // The column order fixes the indexes read below: 0 is the file path, 1 the orientation
	        // in degrees.
	        String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };

	        cursor = getContentResolver().query( imageUri, proj, null,
	                               null, null);

	        // An empty cursor skips all of the work, so the screen stays open without a message.
	        if (cursor.moveToFirst()) {
	        	
	        	Intent myIntent = new Intent(this, PostClaimScreen.class);
			
		        String filePath = cursor.getString(0);
		        int   imageRotation = cursor.getInt(1);
	        
		        myIntent.putExtra("capturedImageFile", filePath);
		        // geoCheckin is always "no" on this path.
		        myIntent.putExtra("geoCheckin", "no");
		        
		        Log.i(this.getClass().getSimpleName(), "path                : " + filePath);
		        Log.i(this.getClass().getSimpleName(), "orientation         : " + imageRotation);
		        Log.i(this.getClass().getSimpleName(), "orientation (device): " + getResources().getConfiguration().orientation);

		        // Decodes through imageUri, the same row the camera wrote, rather than through the
		        // file path.
		        Bitmap bitmap = readBitmap(imageUri);
		        ByteArrayOutputStream stream;
		        // An image that cannot be read is told, and this screen stays open for another photo.
		        if (bitmap == null) {
		        	Toast.makeText(ProductDetailScreen.this, "Oh no! Your photo could not be read. Please try again.", Toast.LENGTH_SHORT).show();
		        	return;
		        }
		        // Only a positive orientation is rotated; 0 compresses the decoded bitmap as it
		        // is. Both branches recycle every bitmap they made after compressing, because only
		        // the JPEG bytes are kept.
		        if(imageRotation > 0) {
		        	Bitmap rotatedBitmap = rotateBitmap(bitmap, imageRotation);
		        	stream = new ByteArrayOutputStream(); 
		        	rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		        	
		        	bitmap.recycle();
		            rotatedBitmap.recycle();
		            Singleton.gc();
		        }
		        else {
		        	stream = new ByteArrayOutputStream();  
		        	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		        	
		            bitmap.recycle();
		            Singleton.gc();
		        }
		            
	        	// The bytes are stored in the Singleton before the next screen starts.
	        	// startActivity and finish sit in finally, so the next screen opens even when
	        	// closing the stream throws.
	        	try {
	        		Singleton.getInstance().setJPEG(stream.toByteArray());
	        		stream.close();
	        	} catch (IOException e) {
					e.printStackTrace();
				} finally {
					startActivity(myIntent);
					this.finish();
				}
	        }
	        
	    } finally {
	        // Runs on every exit, including the early return for an unreadable photo.
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	} 
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Singleton.gc();
		
		switch(requestCode) {
		case (CAMERA_IMAGE) : {
			// A cancelled or failed capture closes this screen rather than returning to it.
			if (resultCode == Activity.RESULT_OK) {
				doCameraTake(data);
			}        
			else {
				pds.finish();
			}
			break;
		}
		}
	}
	
	/**
	 * Back is consumed here: finish is called directly and true is returned, so default handling
	 * doesn't also run. Other keys go to the default.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    boolean result = false;
	
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	Singleton.gc();
	        finish();
	        result = true;
	    }
	    else
	    {
	        result = super.onKeyDown(keyCode, event);
	    }
	
	    return result;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);		
		// The camera may run while this screen is recreated, so its image URI is kept across that.
		if (savedInstanceState != null) {
			imageUri = savedInstanceState.getParcelable("imageUri");
		}
		
		// The custom title must be requested before setContentView and its layout set after it,
		// because Android rejects window-feature requests once content is added.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.product_detail_screen);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

		final Gallery g = (Gallery) findViewById(R.id.gallery);
	    // Positions line up with bizPics indexes, because the adapter builds each view from the
	    // same index.
	    g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	        	Intent myIntent = new Intent(ProductDetailScreen.this, PicViewScreen.class);
	        	myIntent.putExtra("url", Singleton.getInstance().getBusinessParm().bizPics.get(position).url);
	        	startActivity(myIntent);
	        }
	    });

		// Holds the business's lock across the fetch and the size check, so onDestroy's clearing
		// thread cannot empty the lists in between. The results are posted with runOnUiThread
		// because views may only be changed on the main thread.
		final Thread tPhotoShares = new Thread(new Runnable() {
			public void run() {
				synchronized (Singleton.getInstance().getBusinessParm()) {
					Singleton.getInstance().getWeRewardAPI().getPhotoShares(Singleton.getInstance().getBusinessParm());
					if(Singleton.getInstance().getBusinessParm().bizPics.size() == 0) {
						ProductDetailScreen.this.runOnUiThread(paintSharesText);
					}
					else {
						ProductDetailScreen.this.runOnUiThread(showShares);			
			        }
				}
			}	
		});
		
		tPhotoShares.start();
			      
		ImageButton claimButton = (ImageButton)findViewById(R.id.claim_button);
		claimButton.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {

				Singleton.gc();
				
		        // Title and description label the new MediaStore row; the camera writes the image
		        // into that row through EXTRA_OUTPUT.
		        String path = "wereward-photo.jpg";
		        ContentValues values = new ContentValues();
		        values.put(MediaStore.Images.Media.TITLE, path);
		        values.put(MediaStore.Images.Media.DESCRIPTION, "WeReward Image capture by camera");
		        // For two listed device models the row is given orientation 90 up front, and
		        // doCameraTake reads that column to decide on rotation.
		        if(Build.MODEL.equalsIgnoreCase("Droid") || Build.MODEL.equalsIgnoreCase("DroidX")) {
		        	values.put(MediaStore.Images.ImageColumns.ORIENTATION, 90 );
		        }
			      
		        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			      
			    try {
			    	// The catch treats this exception as missing external storage: the camera is
			    	// not launched, and the dialog's OK closes the screen.
			    	imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			    }
			    catch(UnsupportedOperationException e) {
			    	Log.w(this.getClass().getCanonicalName(), "UnsupportedOperationException: " + e.getMessage());
			        AlertDialog alertDialog = new AlertDialog.Builder(ProductDetailScreen.this).create();
			        alertDialog.setTitle("Missing SD Card");
			        alertDialog.setMessage("You need to install an SD card before using the camera.");
			        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			              ProductDetailScreen.this.finish();
			           } 
			        });
			        alertDialog.setIcon(android.R.drawable.ic_menu_camera);
			        alertDialog.show(); 
			    	return;
			    }
			    
			    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			    intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			   
			    // The result returns to onActivityResult under CAMERA_IMAGE.
			    startActivityForResult(intent, CAMERA_IMAGE);
			}    
		});
		
		TextView bizName = (TextView) findViewById(R.id.biz_name);
		TextView shortDesc = (TextView) findViewById(R.id.short_description);
		TextView points = (TextView) findViewById(R.id.pointstext);
	    // Only the reward segment starts visible. Each tab button below shows its own segment and
	    // hides the other three, and every lookup is null-checked for layouts that lack a segment.
	    final RelativeLayout rewardSeg = (RelativeLayout) findViewById(R.id.reward_segment);
	    final LinearLayout peopleSeg = (LinearLayout) findViewById(R.id.people_segment);
	    final LinearLayout aboutSeg = (LinearLayout) findViewById(R.id.about_segment); 
	    final LinearLayout sharesSeg = (LinearLayout) findViewById(R.id.shares_segment);   
	    
	    if(peopleSeg != null) {
	    	peopleSeg.setVisibility(View.GONE);
	    }
	    if(aboutSeg != null) {
	    	aboutSeg.setVisibility(View.GONE);
	    }
	    if(sharesSeg != null) {
	    	sharesSeg.setVisibility(View.GONE);
	    }

	    ImageButton rewardButton = (ImageButton) findViewById(R.id.reward_button);
	    final ImageButton aboutButton = (ImageButton) findViewById(R.id.about_button);
	    final ImageButton peopleButton = (ImageButton) findViewById(R.id.people_button);
	    final ImageButton sharesButton = (ImageButton) findViewById(R.id.shares_button);
	    
	    WebView wv = (WebView) findViewById(R.id.webview);
	    if(wv != null) {
		    wv.getSettings().setJavaScriptEnabled(true);
		    wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		    
			// Initial scale is 100 at medium density and 150 at high density; other densities keep
			// the WebView default.
			DisplayMetrics metrics = Singleton.getInstance().getMetrics();
			if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
				wv.setInitialScale(100);
			}
			if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
				wv.setInitialScale(150);
			}
		    
		    wv.getSettings().setUseWideViewPort(false);
		    // Loads the description page for this business's publicId.
		    wv.loadUrl("https://api.photo-points.example/description?id=" + Singleton.getInstance().getBusinessParm().publicId + "&apikey=YOUR_API_KEY&app_version=1.5&type=product");
	    }

	    WebView wv2 = (WebView) findViewById(R.id.webview_people);
	    if(wv2 != null) {
		    wv2.getSettings().setJavaScriptEnabled(true);
		    wv2.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		    wv2.getSettings().setUseWideViewPort(false);

			DisplayMetrics metrics = Singleton.getInstance().getMetrics();
			if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
				wv2.setInitialScale(100);
			}
			if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
				wv2.setInitialScale(150);
			}
			
			
		    // Loads the people page for the same publicId.
		    wv2.loadUrl("https://api.photo-points.example/webview/people/" + Singleton.getInstance().getBusinessParm().publicId + "?type=product");
	    }

		// The listener returns false, so the touch is not consumed and the button keeps its normal
		// press handling. It runs on every touch event, and repeating the same visibility changes
		// does no harm.
		rewardButton.setOnTouchListener(new View.OnTouchListener() {  
			public boolean onTouch(View v, MotionEvent event) {
		    	if(rewardSeg != null) {
		    		rewardSeg.setVisibility(View.VISIBLE);
		    	}
		    	if(aboutSeg != null) {
		    		aboutSeg.setVisibility(View.GONE);
		    	}
		    	if(peopleSeg != null) {
		    		peopleSeg.setVisibility(View.GONE);
		    	}
		    	if(sharesSeg != null) {
		    		sharesSeg.setVisibility(View.GONE);
		    	}
		        return false;
			}
		});
	    
	    aboutButton.setOnTouchListener(new View.OnTouchListener() {  
	    	public boolean onTouch(View v, MotionEvent event) {
		    	if(aboutSeg != null) {
		    		aboutSeg.setVisibility(View.VISIBLE);
		    	}
		    	if(rewardSeg != null) {
		    		rewardSeg.setVisibility(View.GONE);
		    	}
		    	if(peopleSeg != null) {
		    		peopleSeg.setVisibility(View.GONE);
		    	}
		    	if(sharesSeg != null) {
		    		sharesSeg.setVisibility(View.GONE);
		    	}
		        return false;
		    }
	    });
	    
	    peopleButton.setOnTouchListener(new View.OnTouchListener() {  
	    	public boolean onTouch(View v, MotionEvent event) {
		    	if(peopleSeg != null) {
		    		peopleSeg.setVisibility(View.VISIBLE);
		    	}
		    	if(rewardSeg != null) {
		    		rewardSeg.setVisibility(View.GONE);
		    	}
		    	if(aboutSeg != null) {
		    		aboutSeg.setVisibility(View.GONE);
		    	}
		    	if(sharesSeg != null) {
		    		sharesSeg.setVisibility(View.GONE);
		    	}
		        return false;
		    }
	    });
	    
	    sharesButton.setOnTouchListener(new View.OnTouchListener() {  
	    	public boolean onTouch(View v, MotionEvent event) {
		    	if(sharesSeg != null) {
		    		sharesSeg.setVisibility(View.VISIBLE);
		    	}
		    	if(aboutSeg != null) {
		    		aboutSeg.setVisibility(View.GONE);
		    	}
		    	if(rewardSeg != null) {
		    		rewardSeg.setVisibility(View.GONE);
		    	}
		    	if(peopleSeg != null) {
		    		peopleSeg.setVisibility(View.GONE);
		    	}
		    	
		    	// With no photos, an adapter with count 0 is set. With photos, the gallery
		    	// refreshes only once the first picture's bitmap has arrived, since getView leaves
		    	// a view empty when its bitmap is missing.
		    	if(Singleton.getInstance().getBusinessParm().bizPics.size() == 0) {
		    		g.setAdapter(null);
		    		Singleton.gc();
		    		g.setAdapter(new ImageAdapter(ProductDetailScreen.this));
				}
		    	else {
					if(Singleton.getInstance().getBusinessParm().bizPics.get(0).bm != null) {			    		
				    	// have image bitmaps from server
						ProductDetailScreen.this.runOnUiThread(showShares);				
					}
		    	}
		    	
		        return false;
		    }
	    });
	    
	    TextView terms = (TextView)findViewById(R.id.terms_text);
	    if(terms != null) {
	    	terms.setText(Singleton.getInstance().getBusinessParm().verificationMessage);
	    }
	    
	    if(points != null) {
		    // The #,### pattern groups thousands with the default locale's separator, so 12500
		    // shows as 12,500.
		    NumberFormat formatter = new DecimalFormat("#,###");
		    String s = formatter.format(Singleton.getInstance().getBusinessParm().points);
		    points.setText(s);
		}
	    
	    if(bizName != null) {
	    	bizName.setText(Singleton.getInstance().getBusinessParm().businessName);
	    }
	    
	    if(shortDesc != null) {
	    	shortDesc.setText(Singleton.getInstance().getBusinessParm().shortDescription);
	    }
	    
	    ImageView bizImage = (ImageView) findViewById(R.id.business_image);
	    // The picture is shown only if it exists and has not been recycled, because a recycled
	    // bitmap cannot be drawn.
	    if( bizImage != null && Singleton.getInstance().getBusinessParm().photoBitmap != null && !Singleton.getInstance().getBusinessParm().photoBitmap.isRecycled() ) {
	    	try {
	    		bizImage.setImageBitmap(Singleton.getInstance().getBusinessParm().photoBitmap);
	    	}
			catch(RuntimeException e) {
				Log.e(this.getClass().getName(), e.getMessage());
			}
	    }
	}

	/**
	 * Keeps the camera target, so a recreated screen can still find the captured photo in
	 * onActivityResult.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("imageUri", imageUri);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 2 is the item that onOptionsItemSelected matches.
		menu.add(Menu.NONE, 2, Menu.NONE, "Logoff");
		menu.findItem(2).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}
	
	/**
	 * Returns true for Logoff and false for any other item, so the system can handle the rest.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		 
		switch (item.getItemId()) {
		
		case 2: {
	        AlertDialog alertDialog = new AlertDialog.Builder(ProductDetailScreen.this).create();
	        alertDialog.setTitle("Confirm Logoff");
	        alertDialog.setMessage("Do you really want to logoff?");
	        alertDialog.setButton("Logoff", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {

	          	 // Clears the application's patron data, then starts the login screen before
	          	 // finishing this one.
	          	 WeRewardApplication wereward = (WeRewardApplication)getApplicationContext();
	          	 wereward.clearPatronData();
	          	 
	          	 Intent myIntent = new Intent(ProductDetailScreen.this, LoginScreen.class);
	          	 startActivity(myIntent);
	          	 ProductDetailScreen.this.finish();
	           } 
	        });
	        // No only dismisses the dialog.
	        alertDialog.setButton2("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	           } 
	        });
	        alertDialog.setIcon(R.drawable.icon);
	        alertDialog.show(); 
	        break;
	    }
	    
	    default: {
	    	result = false;
	    }
	   
	    }
 
		return result;
	}
	
	protected void onDestroy() {
		super.onDestroy();

		// The shared lists are emptied on a background thread, and only when the screen is finishing:
		// a screen recreated, e.g. on rotation, shows the same pictures. Every bitmap is recycled
		// before the lists are cleared, so none is dropped still holding pixels, and the fetch thread
		// holds the business, so the two never change its lists at once.
		Thread t = new Thread() {
			public void run() {
				synchronized (Singleton.getInstance().getBusinessParm()) {
					for(int i=0; i<Singleton.getInstance().getBusinessParm().bizPics.size(); i++) {
						Bitmap bm = Singleton.getInstance().getBusinessParm().bizPics.get(i).bm;
						if(bm != null) {
							bm.recycle();
						}
					}
					for(int i=0; i<Singleton.getInstance().getBusinessParm().topCustomers.size(); i++) {
						Bitmap bm = Singleton.getInstance().getBusinessParm().topCustomers.get(i);
						if(bm != null) {
							bm.recycle();
						}
					}
					Singleton.getInstance().getBusinessParm().bizPics.clear();
					Singleton.getInstance().getBusinessParm().topCustomers.clear();
					System.gc();
				}
			}
		};
		if (isFinishing()) {
			t.start();
		}
	}
	
	//Disables the search button
	public boolean onSearchRequested() {
	    return false;
	}
	
	/**
	 * Builds gallery items straight from the shared bizPics list rather than a copy, so it
	 * reflects whatever that list holds when the gallery asks.
	 */
	public class ImageAdapter extends BaseAdapter {
	    private Context mContext;

	    public ImageAdapter(Context c) {
	        mContext = c;
	    }

	    public int getCount() {
	    	Log.w(this.getClass().getSimpleName(), "gallery size: " + Singleton.getInstance().getBusinessParm().bizPics.size());
	    	// Caps the gallery at 10 items: with 14 pictures only indexes 0 to 9 appear, and with
	    	// 3 pictures all 3 do.
	    	return Math.min(10, Singleton.getInstance().getBusinessParm().bizPics.size());
	    }

	    /**
	     * An item is just its position; the click listener reads bizPics itself.
	     */
	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        // convertView is not reused, so each call makes a new ImageView.
	        ImageView i = new ImageView(mContext);

	        try {
				final Bitmap bm = Singleton.getInstance().getBusinessParm().bizPics.get(position).bm;
		        if(bm != null) {
		        		        	
		        	if (!bm.isRecycled( ) ) {
		        		try {
		        			i.setImageBitmap(bm);		       		
		        		}
			        	catch(RuntimeException e) {
			        		Log.e(this.getClass().getName(), e.getMessage());
			        	}
		        	}
	        		
		        	// Each view is three times its bitmap's size, and FIT_XY stretches the image
		        	// to fill it; a 100x75 thumbnail takes 300x225 pixels. The size is set even
		        	// when the bitmap has been recycled, which leaves an empty view of that size.
		        	i.setLayoutParams(new Gallery.LayoutParams(bm.getWidth()*3, bm.getHeight()*3));
		        	i.setScaleType(ImageView.ScaleType.FIT_XY);		        	
		        }
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
	        
	        return i;

	    }
	}
}

/*
 * Shows the selected business's name and lets the patron photograph a claim, then hands the photo
 * to PostClaimScreen. A claim tap inserts an empty media row, keeps its URI in imageUri and starts
 * the camera with that row as output. A successful CAMERA_IMAGE result reaches doCameraTake.
 * doCameraTake reads the row's path and orientation, decodes a downsampled bitmap, rotates it and
 * puts the JPEG bytes into Singleton before starting PostClaimScreen. imageUri is saved and
 * restored across recreation, and the options menu offers logoff.
 */
package com.beltavia.wereward;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MapEstablishmentDetailScreen extends Activity
{
	/**
	 * Request code that ties the camera launch in the claim button listener to its result in
	 * onActivityResult.
	 */
	private static final int CAMERA_IMAGE = 1;
	/**
	 * Row the camera writes into; set on each claim tap, read by doCameraTake, kept across
	 * recreation.
	 */
	private Uri imageUri;
	
	/**
	 * Rotates the whole bitmap by the given degrees into a filtered bitmap; for example 90 turns a
	 * 640x480 image into 480x640.
	 */
	public Bitmap rotateBitmap(Bitmap bm, int orientation)
	{		
	    int w = bm.getWidth();
	    int h = bm.getHeight();
	    Matrix mtx = new Matrix();
	    mtx.postRotate(orientation);
	    return Bitmap.createBitmap(bm, 0, 0, w, h, mtx, true);
	}
	
	public Bitmap readBitmap(Uri selectedImage)
	{
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The decoder rounds a sample size down to a power of two, so 5 acts as 4: a 2048x1536
		// photo decodes to about 512x384, which keeps memory low.
		options.inSampleSize = 5; // picture samples, 1 means no sample,2 means 1/2....
		
	    AssetFileDescriptor fileDescriptor = null;
	    
        try 
        {
        	// If the row cannot be opened the descriptor stays null and the method returns null,
        	// which doCameraTake turns into a toast.
        	fileDescriptor = getContentResolver().openAssetFileDescriptor(selectedImage, "r");
        } 
        catch (FileNotFoundException e) 
        {
			e.printStackTrace();
		}
        if (fileDescriptor != null)
        {
	        try 
	        {
				// decodeFileDescriptor returns null when the data is not a readable image, which
				// also reaches the caller as null.
				bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
				fileDescriptor.close();
			} 
	        catch (IOException e) 
			{
				e.printStackTrace();
			}
        }
	    
	    return bm;
	}
	
	/**
	 * Reads the photo from the row at imageUri rather than from the returned intent: column 0 is
	 * the file path, column 1 the rotation in degrees.
	 */
	public void doCameraTake(Intent imageReturnedIntent) 
	{
		Cursor cursor = null;
		
		try
		{
		    String[] tags = { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION }; 
			cursor = getContentResolver().query(imageUri, tags, null, null, null);

			// With no row nothing is started, and the finally block still closes the cursor.
			if (cursor.moveToFirst())
			{
				Intent myIntent = new Intent(this, PostClaimScreen.class);
				
				String filePath = cursor.getString(0);
				int imageRotation = cursor.getInt(1);
				
				myIntent.putExtra("capturedImageFile", filePath);
				myIntent.putExtra("geoCheckin", "no");
				
				Log.i( getClass().getSimpleName(), "path                : " + filePath );
				Log.i( getClass().getSimpleName(), "orientation         : " + imageRotation );
				Log.i( getClass().getSimpleName(), "orientation (device): " + getResources().getConfiguration().orientation );
				
				// read bitmap
				
				Bitmap bm1 = readBitmap(imageUri);
				if (bm1 == null)
				{
					Toast.makeText(this, "Oh no! Your photo could not be read. Please try again.", Toast.LENGTH_SHORT).show();
					return;
				}
			    
			    // rotate bitmap
			    
			    Bitmap bm2 = rotateBitmap(bm1, imageRotation);
			    
			    // write to output stream
			    
				ByteArrayOutputStream jpegstr = new ByteArrayOutputStream();
			    // The bytes are copied into the stream here, so both bitmaps can be recycled next.
			    bm2.compress(Bitmap.CompressFormat.JPEG, 100, jpegstr);
			    
			    // free memory before switching screens
			    
			    bm1.recycle();
			    bm2.recycle();
			    Singleton.gc();
			    
			    // output stream to singleton
			    
			    Singleton.getInstance().setJPEG(jpegstr.toByteArray());
				
				startActivity(myIntent);			
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();		
		}
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
    	super.onActivityResult(requestCode, resultCode, intent);

    	Log.i(getClass().getSimpleName(), "requestCode: " + requestCode);
    	
    	// Only CAMERA_IMAGE is handled, and only with RESULT_OK; a cancelled capture leaves the
    	// screen as it was.
    	switch(requestCode) 
    	{
    	case CAMERA_IMAGE:
    		if (resultCode == RESULT_OK)
    			doCameraTake(intent);
    		break;
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	// Keeps the row URI so a result delivered after the system recreates this activity can
    	// still be read; onCreate restores it.
    	outState.putParcelable("imageUri", imageUri);
    }
    
	// KEYDOWN EVENT HANDLER
	
	public boolean onKeyDown(int keyCode, KeyEvent msg) 
	{ 
	   // Back calls Singleton.gc before finishing and returns true so the default back handling
	   // does not run as well.
	   if (keyCode==KeyEvent.KEYCODE_BACK)
	   {
		   Singleton.gc();
		   
		   finish();
		   return true;
	   }
	   return super.onKeyDown(keyCode, msg); 
	} 
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // The camera's media row outlives this screen if the system ends it while the camera is open.
        if (savedInstanceState != null)
        	imageUri = savedInstanceState.getParcelable("imageUri");
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.establishment_detail_screen);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        
        TextView desc = (TextView) findViewById(R.id.biz_name);
        // The business shown comes from Singleton, set for example by PinItemizedOverlay.onTap
        // before this screen opens.
        desc.setText(Singleton.getInstance().getBusinessParm().businessName);
        
        ImageButton claimButton = (ImageButton)findViewById(R.id.claim_button);
        
        if (null != claimButton)
        {
        	if (Singleton.getInstance().getBusinessParm().points == 0)
        	{
        		claimButton.setEnabled( false );
        	}
        }
        
        claimButton.setOnClickListener(new View.OnClickListener() 
        {       
            public void onClick(View v) 
            {
        		String CAPTURED_IMAGE_NAME = "wereward-photo.jpg";
            	
        		ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, CAPTURED_IMAGE_NAME);
                values.put(MediaStore.Images.Media.DESCRIPTION, "WeReward Image capture by camera");
                // On these two models the row is stored with ORIENTATION 90 up front, since
                // doCameraTake later reads ORIENTATION from this same row to rotate the image.
                if (Build.MODEL.equalsIgnoreCase("Droid") || Build.MODEL.equalsIgnoreCase("DroidX"))
                	values.put(MediaStore.Images.Media.ORIENTATION, 90);
                
			    // The returned URI replaces any earlier one, so only the most recent capture is
			    // handled in doCameraTake.
			    imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	
			    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT makes the camera write the full image to this row, which
                // doCameraTake then reads by URI.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);	        
                intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_SENSOR);	        	        	        
                startActivityForResult(intent, CAMERA_IMAGE);        	        	        	
            }
        });
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	menu.add(0, 2, 0, "Logoff");
    	menu.findItem(2).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    	
    	return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
        	case 2: // logoff
        	{
		    	// Logoff asks first: the positive button clears patron data, opens LoginScreen and
		    	// finishes this screen, while No only dismisses the dialog.
		    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("Confirm Logoff");
				alertDialog.setMessage("Do you really want to logoff?");
				alertDialog.setButton("Logoff", 
					       new DialogInterface.OnClickListener() { 
					           public void onClick(DialogInterface dialog, int which) {
					        		WeRewardApplication wereward = (WeRewardApplication)getApplicationContext();
					           		wereward.clearPatronData();

					           		Intent myIntent = new Intent(MapEstablishmentDetailScreen.this, LoginScreen.class);
					        		startActivity(myIntent);
					        		
					        		finish();
					        }
					    });

				alertDialog.setButton2("No", 
					       new DialogInterface.OnClickListener() { 
					           public void onClick(DialogInterface dialog, int which) {
					        	   // Do nothing on purpose
					           }
					    });
				
				alertDialog.setIcon(R.drawable.icon);
				alertDialog.show();
        		
        		return true;
	        }
        }
        
        return false;
    }
    
    public boolean onSearchRequested() 
    { 
    	return false;
    }

}

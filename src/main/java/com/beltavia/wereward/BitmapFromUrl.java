/*
 * Downloads an image over HTTP inside the constructor and decodes it into a Bitmap that
 * getMyBitmap returns afterwards. A null or empty URL is replaced by the placeholder image. A
 * non-200 answer for any other URL leads to one request for the placeholder. The response body is
 * buffered so it can be read twice: first a bounds-only decode to learn the size, then the real
 * decode with a sample size taken from the given limits, or from the pixel count when both limits
 * are zero. Every exception and out-of-memory error is caught and logged, leaving the bitmap null
 * when it happens before the final decode.
 */
package com.beltavia.wereward;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class BitmapFromUrl {

    // Image used when no URL is given or the request fails
    private final String PLACEHOLDER_IMAGE_URL = "https://api.rewards-service.example/images/placeholder_business_image_small.png";
    
    /**
     * Stays null when the placeholder itself answers with an error or when an error is caught
     * before the final decode.
     */
    private Bitmap myBitmap = null;

	public BitmapFromUrl(String myImageUrl, int MaxWidth, int MaxHeight)  {
		if(myImageUrl == null || myImageUrl.equalsIgnoreCase(""))  {
			myImageUrl = PLACEHOLDER_IMAGE_URL;
		}
		URL myFileUrl = null;
		try {
			try {
				myFileUrl = new URL(myImageUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			HttpGet r = null;
			try {
				r = new HttpGet(myFileUrl.toURI());
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
    		HttpClient client = new DefaultHttpClient();
    		HttpResponse response = client.execute(r);
    	    // A non-200 answer for the placeholder returns at once with no bitmap; for any other
    	    // URL the placeholder is requested once, and its response is used whatever its status.
    	    if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)  {
    	    	if(myImageUrl.equals(PLACEHOLDER_IMAGE_URL))  {
    	    		return;
    	    	}
    	    	// answered with error, try look up placeholder
    	    	r = new HttpGet(new URL(PLACEHOLDER_IMAGE_URL).toURI());
    	    	response = client.execute(r);
    	    }
            
    	    HttpEntity entity = response.getEntity();
            // Buffering keeps the whole body in memory, so getContent can return a fresh stream
            // for the second decode after the bounds pass has consumed the first.
            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
            InputStream instream = bufHttpEntity.getContent(); 
            
            // A nonzero limit in either dimension halves the image until it fits within the limits
            // (a zero limit leaves that side free).
            if((MaxWidth != 0 || MaxHeight != 0)) {
            	BitmapFactory.Options bOptions = new BitmapFactory.Options();
            	// A bounds-only decode fills outWidth and outHeight without building the pixels.
            	bOptions.inJustDecodeBounds = true;
            	BitmapFactory.decodeStream(instream, null, bOptions);
            	instream.close();
            	instream = bufHttpEntity.getContent();
            	bOptions.inSampleSize = 1;
            	// inSampleSize doubles while a limited side, divided by it in integer arithmetic,
            	// still exceeds its limit: a 1000x600 image with MaxWidth 300 and MaxHeight 0
            	// tests 1000, 500, then 250, and ends at 4, giving about 250x150.
            	while((MaxWidth != 0 && bOptions.outWidth / bOptions.inSampleSize > MaxWidth)
            			|| (MaxHeight != 0 && bOptions.outHeight / bOptions.inSampleSize > MaxHeight)) {
            		bOptions.inSampleSize *= 2;
            	}
            	bOptions.inJustDecodeBounds = false;
            	
            	myBitmap = BitmapFactory.decodeStream(instream, null, bOptions);
            }
            else  {
                BitmapFactory.Options bOptions = new BitmapFactory.Options();
            	bOptions.inJustDecodeBounds = true;
            	
                // Decode the image JUST to load the width and height
                myBitmap = BitmapFactory.decodeStream(instream, null, bOptions);
                instream.close();
                
                // Need to re-grab the input stream again because we consumed the first InputStream to get the height and width
                instream = bufHttpEntity.getContent(); 
               
                bOptions.inSampleSize = 1;

                // Downsample large images by pixel count
                if(bOptions.outWidth * bOptions.outHeight > (640 * 480)) {
                    bOptions.inSampleSize = 2;
                }
                if(bOptions.outWidth * bOptions.outHeight > (2 * 640 * 480)) {
                    bOptions.inSampleSize = 3;
                }
                if(bOptions.outWidth * bOptions.outHeight > (3 * 640 * 480)) {
                    bOptions.inSampleSize = 4;
                }
                if(bOptions.outWidth * bOptions.outHeight > (4 * 640 * 480)) {
                    bOptions.inSampleSize = 5;
                }
                if(bOptions.outWidth * bOptions.outHeight > (5 * 640 * 480)) {
                    bOptions.inSampleSize = 6;
                }
                if(bOptions.outWidth * bOptions.outHeight > (6 * 640 * 480)) {
                    bOptions.inSampleSize = 7;
                }
                if(bOptions.outWidth * bOptions.outHeight > (7 * 640 * 480)) {
                    bOptions.inSampleSize = 8;
                }
            	
            	
            	bOptions.outHeight = 0;
            	bOptions.outWidth = 0;
            	bOptions.inJustDecodeBounds = false;
            	
            	// Decode the image
            	myBitmap = BitmapFactory.decodeStream(instream, null, bOptions);
            }
            instream.close();
        } catch (java.lang.OutOfMemoryError om) {
			Log.e(this.getClass().getName(), "OutOfMemoryError: " + om.toString());
			Singleton.gc();
			Singleton.showMemory();
        } catch (IOException e) {
			Log.e(this.getClass().getName(), "IOException: " + e.toString());
        } catch (Exception e) {
			Log.e(this.getClass().getName(), "Exception: " + e.toString());
		}
	}

	public Bitmap getMyBitmap() {
		return myBitmap;
	}
}

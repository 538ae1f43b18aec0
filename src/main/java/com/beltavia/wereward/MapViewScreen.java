/*
 * Shows a map centered on a latitude and longitude passed as string extras, with pins for up to
 * twenty nearby businesses from Singleton and the user's own location. Non-promotional businesses
 * go on a green overlay and promotional ones on an orange overlay; both are PinItemizedOverlays,
 * whose taps open MapTapDialog. The location overlay tracks position and compass only while the
 * screen is in the foreground: it is enabled in onCreate and onResume and disabled in onPause.
 */
package com.beltavia.wereward;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class MapViewScreen extends MapActivity
{
	ZoomControls mZoom;
    PinItemizedOverlay redPinOverlay;
    PinItemizedOverlay greenPinOverlay;
    PinItemizedOverlay orangePinOverlay;
    PinItemizedOverlay meOverlay;
    MapView mapView;
    List<Overlay> mapOverlays;
    Drawable redPin;
    Drawable greenPin;
    Drawable orangePin;
    LinearLayout linearLayout;
    MyLocationOverlay whereAmI;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);        
        setContentView(R.layout.mapview_screen);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        
        linearLayout = (LinearLayout) findViewById(R.id.zoomview);
        mapView = (MapView) findViewById(R.id.mapview);
        mZoom = (ZoomControls) mapView.getZoomControls();
        
        mapOverlays = mapView.getOverlays();
        redPin = this.getResources().getDrawable(R.drawable.red_pin);
        greenPin = this.getResources().getDrawable(R.drawable.green_pin);
        orangePin = this.getResources().getDrawable(R.drawable.orange_pin);        
        redPinOverlay = new PinItemizedOverlay(redPin, this);
        greenPinOverlay = new PinItemizedOverlay(greenPin, this);
        orangePinOverlay = new PinItemizedOverlay(orangePin, this);
        
        whereAmI = new MyLocationOverlay(this, mapView);
        whereAmI.enableCompass();
    	whereAmI.enableMyLocation(); 
    	
        linearLayout.addView(mZoom);        
        
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
        	String latitudeString = extras.getString("latitude");
        	String longitudeString = extras.getString("longitude");

        	// Degrees become the integer microdegrees GeoPoint takes, e.g. "12.5" gives 12500000;
        	// both extras must be present, since Float.parseFloat throws on null.
        	int latInt = (int)(Float.parseFloat(latitudeString) * 1e6);
        	int lonInt = (int)(Float.parseFloat(longitudeString) * 1e6);

        	// center on home
            GeoPoint homePoint = new GeoPoint(latInt, lonInt);
            
            // go through business array list and add marker for each of the first 20
            
            ArrayList<Business> businesses = Singleton.getInstance().getNearbyBusinesses();
            // Only the first 20 businesses in list order get markers; a shorter list is used
            // whole.
            for (int i = 0; i < Math.min(businesses.size(),20); i++)
            {
            	Business b = businesses.get(i);
            	
            	int latitude = (int)(b.latitude * 1e6);
            	int longitude = (int)(b.longitude * 1e6);
            	
            	GeoPoint point = new GeoPoint(latitude, longitude);
                OverlayItem overlayitem = new OverlayItem(point, b.businessName, b.address1);	                
                
                // The two checks are complementary, so each business lands in exactly one overlay.
                if (!b.promotional)
                {
                    greenPinOverlay.addOverlay(overlayitem);
                }
                
                if (b.promotional)
                {
                	orangePinOverlay.addOverlay(overlayitem);
                }
            }
            
            // Empty overlays are left off the map.
            if (greenPinOverlay.size() > 0)
            	mapOverlays.add(greenPinOverlay);

            if (orangePinOverlay.size() > 0)
            	mapOverlays.add(orangePinOverlay);

            // Added after the pins, so the location marker is drawn over them.
            mapOverlays.add(whereAmI);
            
            MapController mc = mapView.getController();
            mc.animateTo(homePoint);
            // Zoom level 15 is set after the animation toward the home point is started.
            mc.setZoom(15);

            mapView.invalidate();
        }
    }
     
    /**
     * MapActivity requires this; no route is shown.
     */
    protected boolean isRouteDisplayed()
    { 
    	return false;
    }
    
    /**
     * Re-enabling here restores tracking that onPause turned off.
     */
    @Override
    protected void onResume() 
    {
         super.onResume();
         whereAmI.enableCompass();
         whereAmI.enableMyLocation();
    }
    
    @Override
    protected void onPause() 
    {
         super.onPause();
         // Stops compass and location updates while the screen is not visible.
         whereAmI.disableCompass();
         whereAmI.disableMyLocation();
    }
}

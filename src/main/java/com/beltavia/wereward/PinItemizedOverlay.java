/*
 * Map overlay drawing one marker image for its OverlayItems; a tap finds the matching business in
 * Singleton's nearby list, stores it as the current business and opens MapTapDialog with its name
 * and address.
 */
package com.beltavia.wereward;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class PinItemizedOverlay extends ItemizedOverlay
{
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	Context mContext;
	
	public PinItemizedOverlay(Drawable defaultMarker, Context context)
	{
	  // boundCenterBottom anchors the pin's bottom center on each item's point.
	  super(boundCenterBottom(defaultMarker));
	  
	  mContext = context;
	}
	
	public int size()
	{
	  return mOverlays.size();
	}
	
	public void addOverlay(OverlayItem overlay)
	{
	    mOverlays.add(overlay);
	    // populate must run after each add so ItemizedOverlay rereads size and createItem.
	    populate();
	}
	
	protected OverlayItem createItem(int i) 
	{
	  return mOverlays.get(i);
	}
	
	protected boolean onTap(int index)
	{
		Intent mapIntent = new Intent(mContext, MapTapDialog.class);
		
		// determine which pin was pushed
		ArrayList<Business> bizzes = Singleton.getInstance().getNearbyBusinesses();

		boolean bFound = false;
		
		// Matches title then snippet against name and address1, ignoring case; the first match
		// wins, and with no match the tap returns false and is not consumed.
		for (int i = 0; i < bizzes.size(); i++)
		{
			if (mOverlays.get(index).getTitle().equalsIgnoreCase( bizzes.get(i).businessName ))
			{
				if (mOverlays.get(index).getSnippet().equalsIgnoreCase( bizzes.get(i).address1 ))
				{
					bFound = true;
					Singleton.getInstance().setBusinessParm(bizzes.get(i));
					break;
				}
			}
		}
		
		if (!bFound)
			return false;
		
	    mapIntent.putExtra("businessName", mOverlays.get(index).getTitle());
	    mapIntent.putExtra("businessAddress", mOverlays.get(index).getSnippet());
	    
	    mContext.startActivity(mapIntent);
	    return true;
	}
}

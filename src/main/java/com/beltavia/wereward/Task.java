/*
 * Plain holder for one task's id, display fields, image and points.
 */
package com.beltavia.wereward;

import android.graphics.Bitmap;

public class Task {	
	String publicId;
	String name;
	String photoUrl;
	String photoUrlSmall;
	Bitmap photoBitmap;
	String tagline;
	int points;
}

/*
 * Holds one referral's display data: avatar, its bitmap, points earned, name and location.
 */
package com.beltavia.wereward;

import android.graphics.Bitmap;

public class Referral {
	String avatar;
	Bitmap avatarBitmap;
	long pointsEarned;
	String name;
	String location;
}

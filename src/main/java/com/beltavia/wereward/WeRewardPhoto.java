/*
 * Pairs an image URL with its loaded bitmap.
 */
package com.beltavia.wereward;

import android.graphics.Bitmap;

public class WeRewardPhoto {
	String url;
	Bitmap bm;
}

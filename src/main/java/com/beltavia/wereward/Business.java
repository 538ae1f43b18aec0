/*
 * Holds one business's listing data (address, coordinates, points, photo URLs, decoded bitmaps and
 * photo lists) in package-private fields that other code fills in after the empty constructor
 * runs.
 */
package com.beltavia.wereward;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Business {

	/**
	 * Apart from bCheckinWindowIsOpen, which starts false, the Boolean fields start null, and
	 * unboxing one before it is set throws NullPointerException.
	 */
	Boolean wee_enhanced;
	String wee_enhanced_profile_bg_image;
	String wee_enhanced_profile_bg_link;
	String wee_enhanced_profile_fg_floater_image;
	String wee_enhanced_profile_text_color;
	Boolean bCheckinWindowIsOpen = false;

	int id;
	String type;	//user submitted business category like "Coffee"
	String businessName;
	String publicId;
	String address1;
	String address2;
	String address3;
	String city;
	String stateCode;
	String countryCode;
	String zip;
	String phone;
	String url;
	ArrayList<String> categories = new ArrayList<String>();	// list of categories like "Restaurant"
	String shortDescription;
	float latitude;
	float longitude;
	int points;
	int simplePoints;
	float distance;
	Bitmap photoBitmap;	// a bitmap of the business' photo
	String photoUrl;
	ArrayList<Bitmap> topCustomers = new ArrayList<Bitmap>();
	ArrayList<WeRewardPhoto> bizPics = new ArrayList<WeRewardPhoto>();
	Boolean promotional;
	Boolean noPromo;
	String verificationMessage;
	String categoryString;
	long twitterId;
	Boolean twitterEnabled;
	String photoSmall;
	String photoMedium;
	String photoLarge;
	String permalink;

	Business() {
	}
}

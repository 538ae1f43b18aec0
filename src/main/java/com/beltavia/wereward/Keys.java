package com.beltavia.wereward;

/**
 * Class to hold the application keys needed for any Web API.
 * */
public class Keys {

	/**
	 * The Twitter Consumer Key.
	 * */
	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	
	/**
	 * The Twitter Consumer Secret
	 * */
	public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	
	/**
	 * The WeReward Key.
	 * */
	public static final String WEREWARD_API_KEY = "YOUR_WEREWARD_API_KEY";
	
	/**
	 * The Facebook application key.
	 * */
	public static final String FACEBOOK_APP_KEY = "YOUR_FACEBOOK_APP_KEY";
	
	/**
	 * The Facebook application secret.
	 * */
	public static final String FACEBOOK_APP_SECRET = "YOUR_FACEBOOK_APP_SECRET";
	
	
	/**
	 * Being static final String constants, these are inlined into every class that reads them, so
	 * changing a value needs those classes recompiled.
	 */
	public static final String FOURSQUARE_CONSUMER_KEY = "YOUR_FOURSQUARE_CONSUMER_KEY";
	public static final String FOURSQUARE_CONSUMER_SECRET	= "YOUR_FOURSQUARE_CONSUMER_SECRET";
	
	
}

/*
 * Holds a patron's identifiers and PayPal address, set once in the constructor; there are no
 * setters, so an instance never changes after construction.
 */
package com.beltavia.wereward;

public class Patron
{
	/**
	 * Any of these may be null if the caller passes null.
	 */
	private String id, 
				   twitterId,
				   facebookId,
				   foursquareId,
				   paypalEmailAddress;
	
	public Patron(String id, String twitterId, String facebookId, String foursquareId, String paypalEmailAddress)
	{
        this.id = id;
        this.twitterId = twitterId;
        this.facebookId = facebookId;
        this.foursquareId = foursquareId;
        this.paypalEmailAddress = paypalEmailAddress;
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getTwitterId()
	{
		return twitterId;
	}
	
	public String getFacebookId()
	{
		return facebookId;
	}
	
	public String getFoursquareId()
	{
		return foursquareId;
	}
	
	public String getPaypalEmailAddress()
	{
		return paypalEmailAddress;
	}
}

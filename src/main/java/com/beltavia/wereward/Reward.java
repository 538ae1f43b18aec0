/*
 * Holds one reward's fields: business, point value, type, photo, approval and rejection reasons,
 * promotional flag.
 */
package com.beltavia.wereward;

import java.util.Date;

public class Reward {
	String approved_reason;
	Date auto_approve_on;
	String public_id;
	int type;
	int point_value;
	String photo_url;
	Business business;
	Boolean bSimpleCheckIn;
	String reject_reason;
	Boolean promotional;
	
	String bizImage;
}

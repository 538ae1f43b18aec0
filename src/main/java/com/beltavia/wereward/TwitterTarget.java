/*
 * Holds one boxed Boolean, m_followedBy, which stays null until assigned.
 */
package com.beltavia.wereward;

public class TwitterTarget {
	Boolean m_followedBy;

};

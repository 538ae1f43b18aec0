/*
 * Holds one TwitterTarget, created in the constructor, so m_target starts non-null.
 */
package com.beltavia.wereward;

public class TwitterRelationship {
	TwitterTarget m_target;

	TwitterRelationship() {
		m_target = new TwitterTarget();
	}
};

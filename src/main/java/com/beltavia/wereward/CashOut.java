package com.beltavia.wereward;

/**
 * Amounts are whole cents; 1234 displays as $12.34.
 */
public class CashOut {
	long cashOutId;
	/**
	 * Amount of money cashed out in this CashOut
	 */
	int amount_in_cents;
}

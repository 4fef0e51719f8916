/*
 * Rounds sizes up to a power of two; any n up to 1 gives 1.
 */
package com.selrilin.library.firfilter;

class Utils {
	/**
	 * The smallest power of two not below n; e.g. 3675 gives 4096 and 544 gives 1024.
	 */
	static int getPower2(int n) {
		int power = 1;
		while (power < n)
			power <<= 1;
		return power;
	}
}

/*
 * Accumulates a sum: set starts it from a real value and add adds terms.
 */
package com.selrilin.library.firfilter;

/**
 * A complex value that a frequency response is summed into.
 */
class Complex {
	double re, im;

	void set(double r) {
		re = r;
		im = 0;
	}

	void add(double r, double i) {
		re += r;
		im += i;
	}
}

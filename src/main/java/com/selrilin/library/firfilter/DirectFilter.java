/*
 * Computes each output as the dot product of the taps with the newest inputs; useConvolve sends
 * sets of more than 64 taps to the FFT route.
 */
package com.selrilin.library.firfilter;

/**
 * An FIR filter with the taps in aList. It takes its history from the input ring itself, so it
 * keeps no state of its own.
 */
class DirectFilter extends Filter {
	/**
	 * Above this many taps the FFT convolution costs less than the direct sum.
	 */
	private static final int MAX_DIRECT_TAPS = 64;

	double[] aList;

	DirectFilter(double[] taps) {
		aList = taps;
	}

	@Override
	boolean useConvolve() {
		return aList.length > MAX_DIRECT_TAPS;
	}

	@Override
	void run(double[] in, double[] out, int bp, int mask, int count, double[] state) {
		for (int i = 0; i != count; i++, bp = (bp + 1) & mask) {
			double q = 0;
			for (int j = 0; j != aList.length; j++)
				q += aList[j] * in[(bp - j) & mask];
			out[bp] = q;
		}
	}
}

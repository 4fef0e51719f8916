/*
 * run is the direct path. The two hooks default to it with no per-channel state, and subclasses
 * override them to change either.
 */
package com.selrilin.library.firfilter;

/**
 * A filter that FilterEffect runs over its ring buffers.
 */
public abstract class Filter {

	/**
	 * Filters count samples of the ring in, from bp on, into the same positions of out. Both rings
	 * hold mask + 1 samples.
	 */
	abstract void run(double[] in, double[] out, int bp, int mask, int count, double[] state);

	/**
	 * True when FilterEffect should run the filter through its FFT convolution instead of run.
	 */
	boolean useConvolve() {
		return false;
	}

	/**
	 * Per-channel state handed back to run; none by default.
	 */
	double[] createState() {
		return null;
	}
}

/*
 * One cutoff, in radians per sample, shapes the taps that both the running filter and the computed
 * response come from.
 */
package com.selrilin.library.firfilter;

/**
 * Windowed-sinc low-pass below one cutoff; with invert set it is the matching high-pass.
 */
class SincLowPassFilter extends FilterType {
	boolean invert;
	double cutoff;

	@Override
	void setup(int sRate, int lcf, int nrZeros, FilterWindow wind) {
		sampleRate = sRate;
		cutoff = 2 * Math.PI * lcf / sRate;
		n = nrZeros;
		window = wind;
	}

	@Override
	double ideal(double x) {
		double lowPass = sinc(cutoff, x);
		// The high-pass is the full-band term at π minus the low-pass.
		return invert ? sinc(Math.PI, x) - lowPass : lowPass;
	}

	@Override
	Filter genFilter() {
		return new DirectFilter(taps());
	}

	@Override
	void getResponse(double w, Complex c) {
		response(taps(), w, c);
	}
}
